/*
 * Maps a row of bigdata_role: a string id, which MyBatis-Plus fills with a UUID when it is null on
 * insert, and a name.
 */
package uml.tech.bigdata.bigdatasupportplatform.pojo.mysql;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

/**
 * 角色
 */
@TableName("bigdata_role")
public class Role {
    @TableId(type = IdType.ASSIGN_UUID)
    private String id;
    private String name;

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
}
