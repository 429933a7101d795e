/*
 * Maps a row of bigdata_user holding a name, email, password and disabled flag, plus roleNames,
 * which MyBatis-Plus leaves out of its SQL.
 */
package uml.tech.bigdata.bigdatasupportplatform.pojo.mysql;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

/**
 * 用户
 */
@TableName("bigdata_user")
public class User {
    /**
     * When the id is null before an insert, MyBatis-Plus fills it with a UUID string.
     */
    @TableId(type = IdType.ASSIGN_UUID)
    private String id;
    private String name;
    private String email;
    private String password;
    /**
     * 0：未禁用，1：禁用
     */
    private String disabled;
    /**
     * Not a column: rows read through MyBatis-Plus leave it null unless code sets it, and inserts
     * and updates ignore it.
     */
    @TableField(exist = false)
    private String roleNames;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDisabled() {
        return disabled;
    }

    public void setDisabled(String disabled) {
        this.disabled = disabled;
    }

    public String getRoleNames() {
        return roleNames;
    }

    public void setRoleNames(String roleNames) {
        this.roleNames = roleNames;
    }
}
