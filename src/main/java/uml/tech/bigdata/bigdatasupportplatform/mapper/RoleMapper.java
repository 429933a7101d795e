/*
 * MyBatis-Plus mapper for Role on the bigdata source, plus a lookup of the resources linked to a
 * role.
 */
package uml.tech.bigdata.bigdatasupportplatform.mapper;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

import uml.tech.bigdata.bigdatasupportplatform.pojo.mysql.Resource;
import uml.tech.bigdata.bigdatasupportplatform.pojo.mysql.Role;

@Repository
@DS("bigdata")
public interface RoleMapper extends BaseMapper<Role> {

    /**
     * Returns each resource linked to the role through bigdata_role_resource. The role filter sits
     * in the first inner JOIN condition, which narrows rows just as a WHERE clause would. A role
     * with no links gives an empty list.
     */
    @Select({
            "SELECT",
            " r.* ",
            "FROM",
            " bigdata_role role",
            " JOIN bigdata_role_resource rr ON role.id = rr.role_id ",
            " AND role.id = #{roleId}",
            " JOIN bigdata_resource r ON rr.resource_id = r.id"
    })
    List<Resource> getResources(@Param("roleId") String roleId);

}
