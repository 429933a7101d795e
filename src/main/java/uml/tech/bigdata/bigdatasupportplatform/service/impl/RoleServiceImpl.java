package uml.tech.bigdata.bigdatasupportplatform.service.impl;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import uml.tech.bigdata.bigdatasupportplatform.mapper.RoleMapper;
import uml.tech.bigdata.bigdatasupportplatform.mapper.RoleResourceMapper;
import uml.tech.bigdata.bigdatasupportplatform.mapper.UserRoleMapper;
import uml.tech.bigdata.bigdatasupportplatform.pojo.mysql.Role;
import uml.tech.bigdata.bigdatasupportplatform.pojo.mysql.RoleResource;
import uml.tech.bigdata.bigdatasupportplatform.pojo.mysql.UserRole;
import uml.tech.bigdata.bigdatasupportplatform.service.RoleResourceService;
import uml.tech.bigdata.bigdatasupportplatform.service.RoleService;
import uml.tech.bigdata.bigdatasupportplatform.util.CacheInfoUtil;

/**
 * <p>
 * 角色表 服务实现类
 * </p>
 *
 */
@Service
public class RoleServiceImpl extends ServiceImpl<RoleMapper, Role> implements RoleService {


    final UserRoleMapper userRoleMapper;
    final RoleResourceMapper roleResourceMapper;
    final RoleResourceService roleResourceService;
    final CacheInfoUtil cacheInfoUtil;

    public RoleServiceImpl(UserRoleMapper userRoleMapper, RoleResourceMapper roleResourceMapper, RoleResourceService roleResourceService, CacheInfoUtil cacheInfoUtil) {
        this.userRoleMapper = userRoleMapper;
        this.roleResourceMapper = roleResourceMapper;
        this.roleResourceService = roleResourceService;
        this.cacheInfoUtil = cacheInfoUtil;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void delCascadeById(String id) {
        // The whole user permission cache is cleared after the deletes, because any user who held
        // this role may have its resources cached.
        userRoleMapper.delete(Wrappers.<UserRole>lambdaQuery().eq(UserRole::getRoleId, id));
        roleResourceMapper.delete(Wrappers.<RoleResource>lambdaQuery().eq(RoleResource::getRoleId, id));
        removeById(id);
        //清空用户权限缓存
        cacheInfoUtil.userResourcesCache.clear();
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void saveCascadeResource(Role role, String resourceIds) {
        save(role);
        if (StrUtil.isNotBlank(resourceIds)) {
            String[] resourceIdArray = resourceIds.split(",");
            for (String resourceId : resourceIdArray) {
                // role.getId() is read after save(role), which fills in the generated id, so the
                // role must be saved first.
                roleResourceService.save(new RoleResource(role.getId(), resourceId));
            }
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void editCascadeResource(Role role, String resourceIds) {
        updateById(role);
        // The role's old resource links are all dropped and the given list is written fresh. A
        // blank resourceIds therefore leaves the role with no resources.
        roleResourceService.remove(Wrappers.<RoleResource>lambdaQuery().eq(RoleResource::getRoleId, role.getId()));
        if (StrUtil.isNotBlank(resourceIds)) {
            String[] resourceIdArray = resourceIds.split(",");
            for (String resourceId : resourceIdArray) {
                roleResourceService.save(new RoleResource(role.getId(), resourceId));
            }
        }
        //清空用户权限缓存
        cacheInfoUtil.userResourcesCache.clear();
    }

}
