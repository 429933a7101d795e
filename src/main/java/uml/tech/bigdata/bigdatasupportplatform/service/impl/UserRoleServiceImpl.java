package uml.tech.bigdata.bigdatasupportplatform.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.springframework.stereotype.Service;

import uml.tech.bigdata.bigdatasupportplatform.mapper.UserRoleMapper;
import uml.tech.bigdata.bigdatasupportplatform.pojo.mysql.UserRole;
import uml.tech.bigdata.bigdatasupportplatform.service.UserRoleService;

/**
 * <p>
 * 用户角色中间表 服务实现类
 * </p>
 *
 */
@Service
public class UserRoleServiceImpl extends ServiceImpl<UserRoleMapper, UserRole> implements UserRoleService {

}
