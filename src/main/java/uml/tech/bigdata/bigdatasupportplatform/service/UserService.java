/*
 * MyBatis-Plus service for User records, adding a cascading delete by id, and saves and edits that
 * take a role id.
 */
package uml.tech.bigdata.bigdatasupportplatform.service;

import com.baomidou.mybatisplus.extension.service.IService;

import uml.tech.bigdata.bigdatasupportplatform.pojo.mysql.User;

/**
 * <p>
 * 用户实体 增删改查
 * </p>
 */
public interface UserService extends IService<User> {
	void saveCascadeRole(User user, String roleId);

	void delCascadeById(String id);

	void editCascadeRole(User user, String roleId);
}
