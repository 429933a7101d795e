package uml.tech.bigdata.bigdatasupportplatform.service;

import com.baomidou.mybatisplus.extension.service.IService;

import uml.tech.bigdata.bigdatasupportplatform.pojo.mysql.UserRole;

/**
 * <p>
 * 用户角色表_多对多 增删改查
 * </p>
 */
public interface UserRoleService extends IService<UserRole> {

}
