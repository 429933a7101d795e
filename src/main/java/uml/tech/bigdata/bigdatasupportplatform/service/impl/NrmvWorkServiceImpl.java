/*
 * Spring service for NrmvWork records that inherits the generic MyBatis-Plus CRUD operations and
 * adds one statistics query, which passes a list of ids straight to the mapper.
 */
package uml.tech.bigdata.bigdatasupportplatform.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.springframework.stereotype.Service;

import uml.tech.bigdata.bigdatasupportplatform.mapper.NrmvWorkMapper;
import uml.tech.bigdata.bigdatasupportplatform.pojo.mysql.HnTransferWorkStatistic;
import uml.tech.bigdata.bigdatasupportplatform.pojo.mysql.NrmvWork;
import uml.tech.bigdata.bigdatasupportplatform.service.NrmvWorkService;

/**
 * <p>
 * 服务实现类
 * </p>
 *
 */
@Service
public class NrmvWorkServiceImpl extends ServiceImpl<NrmvWorkMapper, NrmvWork> implements NrmvWorkService {

    @Override
    public List<HnTransferWorkStatistic> selectTransfer(List<String> dids) {
        // baseMapper is the NrmvWorkMapper supplied by ServiceImpl; the list is passed on
        // unchanged, so null or empty handling rests with the mapper query.
        return this.baseMapper.selectTransfer(dids);
    }
}
