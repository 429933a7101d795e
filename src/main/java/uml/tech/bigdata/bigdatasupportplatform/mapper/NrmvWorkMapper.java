/*
 * MyBatis-Plus mapper for NrmvWork on the farm data source, adding one aggregate query over
 * farm_work.
 */
package uml.tech.bigdata.bigdatasupportplatform.mapper;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

import uml.tech.bigdata.bigdatasupportplatform.pojo.mysql.HnTransferWorkStatistic;
import uml.tech.bigdata.bigdatasupportplatform.pojo.mysql.NrmvWork;

@Repository
@DS("farm")
public interface NrmvWorkMapper extends BaseMapper<NrmvWork> {

    /**
     * Sums jobArea for each jobType and jobEquipment pair over rows whose did is in dids. The
     * foreach expands the list into IN (?, ?, ...) with one bound parameter per id, so callers
     * must pass a non-empty list.
     */
    @Select({
            "<script>",
            "SELECT sum(jobArea) as jobArea, jobType, jobEquipment",
            " FROM farm_work ",
            " WHERE did IN ",
            "  <foreach collection='dids' item='item' open='(' separator=',' close=')'>",
            "   #{item}",
            " </foreach>",
            " GROUP BY jobType,jobEquipment",
            "</script>"

    })
    List<HnTransferWorkStatistic> selectTransfer(@Param("dids") List<String> dids);

}
