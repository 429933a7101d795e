/*
 * MyBatis-Plus service for Role records, adding a cascading delete by id, and saves and edits that
 * take resource ids as one String.
 */
package uml.tech.bigdata.bigdatasupportplatform.service;

import com.baomidou.mybatisplus.extension.service.IService;

import uml.tech.bigdata.bigdatasupportplatform.pojo.mysql.Role;

/**
 * <p>
 * 角色-实体 增删改查
 * </p>
 */
public interface RoleService extends IService<Role> {
	void delCascadeById(String id);

	void saveCascadeResource(Role role, String resourceIds);

	void editCascadeResource(Role role, String resourceIds);
}
