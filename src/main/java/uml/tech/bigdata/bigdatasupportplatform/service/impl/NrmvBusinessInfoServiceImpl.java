package uml.tech.bigdata.bigdatasupportplatform.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.springframework.stereotype.Service;

import uml.tech.bigdata.bigdatasupportplatform.mapper.NrmvBusinessInfoMapper;
import uml.tech.bigdata.bigdatasupportplatform.pojo.mysql.NrmvBusinessInfo;
import uml.tech.bigdata.bigdatasupportplatform.service.NrmvBusinessInfoService;

/**
 * <p>
 * 服务实现类
 * </p>
 *
 */
@Service
public class NrmvBusinessInfoServiceImpl extends ServiceImpl<NrmvBusinessInfoMapper, NrmvBusinessInfo> implements NrmvBusinessInfoService {

}
