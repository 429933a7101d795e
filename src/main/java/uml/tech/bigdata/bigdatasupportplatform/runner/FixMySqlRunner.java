/*
 * At startup, creates any missing user, role, resource and link tables, then rewrites the seed
 * data. The seed data is an administrator user and an "SA" role, both with id "0", the full
 * resource list from menu.json, and links giving that role every resource. It then loads each
 * resource's path-to-name pair into the shared cache and, when a shiro_subject table exists, runs
 * two import inserts. Table creation comes first because the seeding writes into those tables.
 */
package uml.tech.bigdata.bigdatasupportplatform.runner;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.resource.ResourceUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

import uml.tech.bigdata.bigdatasupportplatform.mapper.SqlMapper;
import uml.tech.bigdata.bigdatasupportplatform.pojo.mysql.Resource;
import uml.tech.bigdata.bigdatasupportplatform.pojo.mysql.Role;
import uml.tech.bigdata.bigdatasupportplatform.pojo.mysql.RoleResource;
import uml.tech.bigdata.bigdatasupportplatform.pojo.mysql.User;
import uml.tech.bigdata.bigdatasupportplatform.pojo.mysql.UserRole;
import uml.tech.bigdata.bigdatasupportplatform.service.ResourceService;
import uml.tech.bigdata.bigdatasupportplatform.service.RoleResourceService;
import uml.tech.bigdata.bigdatasupportplatform.service.RoleService;
import uml.tech.bigdata.bigdatasupportplatform.service.UserRoleService;
import uml.tech.bigdata.bigdatasupportplatform.service.UserService;
import uml.tech.bigdata.bigdatasupportplatform.util.CacheInfoUtil;

/**
 * MySQL：库表修复、可重入
 */
@Component
public class FixMySqlRunner implements CommandLineRunner {
	/**
	 * Shared cache whose resourcesCache map receives path-to-name entries once the resources are
	 * saved.
	 */
	final CacheInfoUtil cacheInfoUtil;
	final SqlMapper sqlMapper;
	final UserService userService;
	final RoleService roleService;
	final ResourceService resourceService;
	final UserRoleService userRoleService;
	final RoleResourceService roleResourceService;
	final ObjectMapper objectMapper;
	Log log = LogFactory.get();

	public FixMySqlRunner(SqlMapper sqlMapper, UserService userService, RoleService roleService, UserRoleService userRoleService, RoleResourceService roleResourceService, ObjectMapper objectMapper, ResourceService resourceService, CacheInfoUtil cacheInfoUtil) {
		this.sqlMapper = sqlMapper;

		this.userService = userService;
		this.roleService = roleService;

		this.userRoleService = userRoleService;
		this.roleResourceService = roleResourceService;

		this.objectMapper = objectMapper;
		this.resourceService = resourceService;
		this.cacheInfoUtil = cacheInfoUtil;
	}

	/**
	 * Administrator details come from the sa.user.* properties and overwrite the stored user with
	 * id "0" on every start.
	 */
	@Value("${sa.user.name}")
	String name;

	@Value("${sa.user.email}")
	String email;

	@Value("${sa.user.password}")
	String password;

	/**
	 * 修复表结构：表不存在则创建表
	 */
	@Override
	public void run(String... args) throws Exception {
		// 修复表：bigdata_user
		if (sqlMapper.countTableBigdataUser() == 0) {
			log.info("创建bigdata_user表");
			sqlMapper.createTableBigdataUser();
		}

		// 修复表：bigdata_role
		if (sqlMapper.countTableBigdataRole() == 0) {
			log.info("创建bigdata_role表");
			sqlMapper.createTableBigdataRole();
		}

		// 修复表：bigdata_resource
		if (sqlMapper.countTableBigdataResource() == 0) {
			log.info("创建bigdata_resource表");
			sqlMapper.createTableBigdataResource();
		}

		// 修复表：bigdata_user_role
		if (sqlMapper.countTableBigdataUserRole() == 0) {
			log.info("创建bigdata_user_role表");
			sqlMapper.createTableBigdataUserRole();
		}

		// 修复表：bigdata_role_resource
		if (sqlMapper.countTableBigdataRoleResource() == 0) {
			log.info("创建bigdata_role_resource表");
			sqlMapper.createTableBigdataRoleResource();
		}

		// 初始化元数据
		User user = new User();
		user.setId("0");
		user.setName(name);
		user.setEmail(email);
		user.setPassword(password);
		user.setDisabled("0");
		// saveOrUpdate with a fixed id keeps one administrator row across restarts instead of
		// inserting a new one each time.
		userService.saveOrUpdate(user);

		Role role = new Role();
		role.setId("0");
		role.setName("SA");
		roleService.saveOrUpdate(role);

		// Deletes every resource row that has an id before reloading menu.json, so resources
		// dropped from the file also leave the table.
		resourceService.remove(Wrappers.<Resource>lambdaQuery().isNotNull(Resource::getId));
		List<Resource> menu = objectMapper.readValue(ResourceUtil.readUtf8Str("menu.json"), new TypeReference<List<Resource>>() {
		});
		List<Resource> menuList = new ArrayList<>();
		// The tree is flattened before the batch save so nested children are written as rows of
		// their own.
		transform(menu, menuList);
		resourceService.saveBatch(menuList);

		// Old role links of this user are removed before the single user-to-SA link is inserted,
		// so restarts do not duplicate it.
		userRoleService.remove(Wrappers.<UserRole>lambdaQuery().eq(UserRole::getUserId, user.getId()));
		userRoleService.save(new UserRole(user.getId(), role.getId()));

		roleResourceService.remove(Wrappers.<RoleResource>lambdaQuery().eq(RoleResource::getRoleId, role.getId()));
		Collection<RoleResource> roleResourceList = new ArrayList<>();
		// Links the SA role to every flattened resource, nested children included, using the ids
		// held by menuList after saveBatch.
		for (Resource resource : menuList) {
			roleResourceList.add(new RoleResource(role.getId(), resource.getId()));
		}
		roleResourceService.saveBatch(roleResourceList);

		// 缓存
		for (Resource resource : resourceService.list()) {
			// Filled from the table after the inserts and keyed by path; if two resources share a
			// path, the one listed later wins.
			cacheInfoUtil.resourcesCache.put(resource.getPath(), resource.getName());
		}

		// shiro_subject 表存在时导入用户及角色
		if (sqlMapper.countTableShiroSubject() == 1) {
			// Runs only when the count is exactly 1; user rows are inserted before the user-role
			// links.
			sqlMapper.insertBigdataUser();
			sqlMapper.insertUserRole();
		}
	}

	/**
	 * 无限解除 树->list
	 *
	 * @param menu     树
	 * @param menuList 数据
	 */
	private void transform(List<Resource> menu, List<Resource> menuList) {
		// Post-order walk that adds children before their parent. For parent A with children B and
		// C, the list becomes B, C, A, and A keeps its child list.
		for (Resource bean : menu) {
			List<Resource> child = bean.getChild();
			// A null or empty child list ends the recursion for that branch.
			if (CollUtil.isNotEmpty(child)) {
				transform(child, menuList);
			}
			menuList.add(bean);
		}
	}
}
