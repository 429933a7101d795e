package uml.tech.bigdata.bigdatasupportplatform.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.springframework.stereotype.Service;

import uml.tech.bigdata.bigdatasupportplatform.mapper.RoleResourceMapper;
import uml.tech.bigdata.bigdatasupportplatform.pojo.mysql.RoleResource;
import uml.tech.bigdata.bigdatasupportplatform.service.RoleResourceService;

/**
 * <p>
 * 角色资源关联表 服务实现类
 * </p>
 *
 */
@Service
public class RoleResourceServiceImpl extends ServiceImpl<RoleResourceMapper, RoleResource> implements RoleResourceService {

}
