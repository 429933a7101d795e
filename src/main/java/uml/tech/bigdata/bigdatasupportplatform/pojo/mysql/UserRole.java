/*
 * Maps one link row of bigdata_user_role that pairs a user id with a role id. The two-argument
 * constructor sets both ids at once. The empty one leaves both null until the setters run.
 */
package uml.tech.bigdata.bigdatasupportplatform.pojo.mysql;

import com.baomidou.mybatisplus.annotation.TableName;

/**
 * 用户角色关联
 */
@TableName("bigdata_user_role")
public class UserRole {
    private String userId;
    private String roleId;

    public UserRole() {
    }

    public UserRole(String userId, String roleId) {
        this.userId = userId;
        this.roleId = roleId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }
}
