package uml.tech.bigdata.bigdatasupportplatform.service;

import com.baomidou.mybatisplus.extension.service.IService;

import uml.tech.bigdata.bigdatasupportplatform.pojo.mysql.BusinessInfo;

/**
 * <p>
 * 业扩出件表 服务类
 * </p>
 */
public interface BusinessInfoService extends IService<BusinessInfo> {

}
