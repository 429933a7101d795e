/*
 * MyBatis-Plus mapper for BusinessInfo; all CRUD comes from BaseMapper, and @DS routes every call
 * to the bigdata data source.
 */
package uml.tech.bigdata.bigdatasupportplatform.mapper;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.springframework.stereotype.Repository;

import uml.tech.bigdata.bigdatasupportplatform.pojo.mysql.BusinessInfo;

@Repository
@DS("bigdata")
public interface BusinessInfoMapper extends BaseMapper<BusinessInfo> {
}
