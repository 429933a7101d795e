/*
 * MyBatis-Plus mapper for UserRole link rows; CRUD is inherited, and @DS routes calls to the
 * bigdata source.
 */
package uml.tech.bigdata.bigdatasupportplatform.mapper;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.springframework.stereotype.Repository;

import uml.tech.bigdata.bigdatasupportplatform.pojo.mysql.UserRole;

@Repository
@DS("bigdata")
public interface UserRoleMapper extends BaseMapper<UserRole> {
}
