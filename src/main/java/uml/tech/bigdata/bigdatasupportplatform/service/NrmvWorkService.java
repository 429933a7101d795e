/*
 * MyBatis-Plus service for NrmvWork records, with one extra query that takes a list of dids and
 * returns HnTransferWorkStatistic rows.
 */
package uml.tech.bigdata.bigdatasupportplatform.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import uml.tech.bigdata.bigdatasupportplatform.pojo.mysql.HnTransferWorkStatistic;
import uml.tech.bigdata.bigdatasupportplatform.pojo.mysql.NrmvWork;

/**
 * <p>
 * 营配贯通-档案表 服务类
 * </p>
 */
public interface NrmvWorkService extends IService<NrmvWork> {
	List<HnTransferWorkStatistic> selectTransfer(List<String> dids);
}
