/*
 * Maps one link row of bigdata_role_resource that pairs a role id with a resource id. The
 * two-argument constructor builds a complete link in one call. The empty one lets a mapper create
 * the object and fill it through the setters.
 */
package uml.tech.bigdata.bigdatasupportplatform.pojo.mysql;

import com.baomidou.mybatisplus.annotation.TableName;

/**
 * 角色资源关联
 */
@TableName("bigdata_role_resource")
public class RoleResource {
    private String roleId;
    private String resourceId;

    public RoleResource() {
    }

    public RoleResource(String roleId, String resourceId) {
        this.roleId = roleId;
        this.resourceId = resourceId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }
}
