package uml.tech.bigdata.bigdatasupportplatform.service;

import com.baomidou.mybatisplus.extension.service.IService;

import uml.tech.bigdata.bigdatasupportplatform.pojo.mysql.Resource;

/**
 * <p>
 * 增删改查
 * </p>
 */
public interface ResourceService extends IService<Resource> {

}
