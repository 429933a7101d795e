/*
 * Reads the stored totalData of a batch of device ids from the data source named farm, giving one
 * DidTotalData for each matching row.
 */
package uml.tech.bigdata.bigdatasupportplatform.mapper;

import com.baomidou.dynamic.datasource.annotation.DS;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Repository;

import uml.tech.bigdata.bigdatasupportplatform.pojo.mysql.DidTotalData;

@Repository
@DS("farm")
public interface NrmvSubsidyMapper {

    /**
     * The script form lets foreach expand the list into IN (?, ?, ...). Ids with no row are simply
     * absent from the result, and an id listed twice still matches its row only once.
     */
    @Select({
            "<script>",
            "SELECT did, totalData",
            " FROM farm_did_total_data ",
            " WHERE did IN ",
            "  <foreach collection='dids' item='item' open='(' separator=',' close=')'>",
            "   #{item}",
            " </foreach>",
            "</script>"
    })
    List<DidTotalData> selectTotalDataByDids(@Param("dids") List<String> dids);
}
