/*
 * MyBatis-Plus mapper for users on the bigdata source, with two join queries from user to role and
 * on to resource.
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
import uml.tech.bigdata.bigdatasupportplatform.pojo.mysql.User;

@Repository
@DS("bigdata")
public interface UserMapper extends BaseMapper<User> {

    /**
     * Lists resources reachable through the user's roles. When id is null the filter is left out,
     * and resources for all users with roles are returned. A resource reached through two roles
     * appears twice because there is no DISTINCT.
     */
    @Select({
            "<script>",
            "SELECT",
            " r.* ",
            "FROM",
            " bigdata_user u",
            " JOIN bigdata_user_role ur ON u.id = ur.user_id ",
            "<if test='id != null'>",
            " AND u.id = #{id}",
            "</if>",
            " JOIN bigdata_role_resource rr ON ur.role_id = rr.role_id",
            " JOIN bigdata_resource r ON rr.resource_id = r.id",
            "</script>"
    })
    List<Resource> getResources(@Param("id") String userId);

    /**
     * Lists the roles held by the user; with a null id it lists every assignment across users, so
     * a role repeats once per holder.
     */
    @Select({
            "<script>",
            "SELECT",
            " r.* ",
            "FROM",
            " bigdata_user u",
            " JOIN bigdata_user_role ur ON u.id = ur.user_id ",
            "<if test='id != null'>",
            " AND u.id = #{id}",
            "</if>",
            " JOIN bigdata_role r ON ur.role_id = r.id",
            "</script>"
    })
    List<Role> getRoles(String id);
}
