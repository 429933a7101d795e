package uml.tech.bigdata.bigdatasupportplatform.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.springframework.stereotype.Service;

import uml.tech.bigdata.bigdatasupportplatform.mapper.BusinessInfoMapper;
import uml.tech.bigdata.bigdatasupportplatform.pojo.mysql.BusinessInfo;
import uml.tech.bigdata.bigdatasupportplatform.service.BusinessInfoService;

/**
 * <p>
 * 服务实现类
 * </p>
 *
 */
@Service
public class BusinessInfoServiceImpl extends ServiceImpl<BusinessInfoMapper, BusinessInfo> implements BusinessInfoService {

}
