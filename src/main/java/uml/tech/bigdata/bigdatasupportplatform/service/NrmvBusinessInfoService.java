package uml.tech.bigdata.bigdatasupportplatform.service;

import com.baomidou.mybatisplus.extension.service.IService;

import uml.tech.bigdata.bigdatasupportplatform.pojo.mysql.NrmvBusinessInfo;

/**
 * <p>
 * 营配贯通统计-业务单详情表 服务类
 * </p>
 */
public interface NrmvBusinessInfoService extends IService<NrmvBusinessInfo> {

}
