/*
 * Manages User rows together with their UserRole links and the shared per-user resource cache.
 * Each write method runs in one transaction rolled back on any exception, so the user row and its
 * role link change together or not at all. Passwords are stored as the MD5 hash of the submitted
 * value. Delete and edit then drop that user's entry from userResourcesCache.
 */
package uml.tech.bigdata.bigdatasupportplatform.service.impl;

import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.SecureUtil;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import uml.tech.bigdata.bigdatasupportplatform.mapper.UserMapper;
import uml.tech.bigdata.bigdatasupportplatform.pojo.mysql.User;
import uml.tech.bigdata.bigdatasupportplatform.pojo.mysql.UserRole;
import uml.tech.bigdata.bigdatasupportplatform.service.UserRoleService;
import uml.tech.bigdata.bigdatasupportplatform.service.UserService;
import uml.tech.bigdata.bigdatasupportplatform.util.CacheInfoUtil;

/**
 * <p>
 * 用户表 服务实现类
 * </p>
 *
 */
@Service
public class UserServiceImpl extends ServiceImpl<UserMapper, User> implements UserService {

    final UserRoleService userRoleService;
    final CacheInfoUtil cacheInfoUtil;

    public UserServiceImpl(UserRoleService userRoleService, CacheInfoUtil cacheInfoUtil) {
        this.userRoleService = userRoleService;
        this.cacheInfoUtil = cacheInfoUtil;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void saveCascadeRole(User user, String roleId) {
        // The plain password is replaced by its hash before insert, so the caller's User object
        // holds the hash afterwards.
        user.setPassword(SecureUtil.md5(user.getPassword()));
        save(user);
        // The link reads user.getId() after save, relying on the insert having set the id on the
        // entity.
        userRoleService.save(new UserRole(user.getId(), roleId));
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void delCascadeById(String id) {
        // Role links are removed before the user row inside the same transaction; a failure in
        // either rolls both back.
        userRoleService.remove(Wrappers.<UserRole>lambdaQuery().eq(UserRole::getUserId, id));
        removeById(id);
        // The cache is not transactional, so it is cleared last, after both deletes have
        // succeeded.
        cacheInfoUtil.userResourcesCache.remove(id);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void editCascadeRole(User user, String roleId) {
        // All existing links for this user are removed and one new link is saved below, leaving
        // only roleId.
        userRoleService.remove(Wrappers.<UserRole>lambdaQuery().eq(UserRole::getUserId, user.getId()));
        // A blank or null password keeps the stored hash by copying it from the current row; a
        // non-blank one is hashed as in saveCascadeRole.
        if (StrUtil.isNotBlank(user.getPassword())) {
            user.setPassword(SecureUtil.md5(user.getPassword()));
        } else {
            user.setPassword(this.getById(user.getId()).getPassword());
        }
        update(user, Wrappers.<User>lambdaQuery().eq(User::getId, user.getId()));

        userRoleService.save(new UserRole(user.getId(), roleId));
        // The role changed, so the cached resources for this user are dropped.
        cacheInfoUtil.userResourcesCache.remove(user.getId());
    }
}
