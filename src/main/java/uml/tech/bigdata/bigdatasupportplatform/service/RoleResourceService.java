package uml.tech.bigdata.bigdatasupportplatform.service;

import com.baomidou.mybatisplus.extension.service.IService;

import uml.tech.bigdata.bigdatasupportplatform.pojo.mysql.RoleResource;

/**
 * <p>
 * 角色资源关联表 多对多 增删改查
 * </p>
 */
public interface RoleResourceService extends IService<RoleResource> {

}
