/*
 * Gathers the HBase table names, column family names, column qualifiers and query templates for
 * two businesses, ne and nrmv. Each ..._QL string names its source as table#family. A concrete
 * query is made by filling its {} placeholders, in argument order, with StrUtil.format.
 * formatRowKey builds the did_gpsTime shape used by the startRowKey bound. NE and NRMV also serve
 * as the business values that ApiController compares its path segment against.
 */
package uml.tech.bigdata.bigdatasupportplatform.constant;

import cn.hutool.core.util.StrUtil;

public class HbaseConstant {

    /**
     * Three possible values of a did encoding choice, kept as plain lowercase strings.
     */
    public static final String DID_ENCODE_MD5 = "md5";

    public static final String DID_ENCODE_REVERSE = "reverse";

    public static final String DID_ENCODE_NONE = "none";

    /**
     * Sort direction words, in lowercase.
     */
    public static final String ASC = "asc";

    public static final String DESC = "desc";

    /**
     * 新能源车点表CAN数据表名
     */
    public static final String NE_CAN_TABLE_NAME = "can_ne";

    /**
     * 农机具有can的协议数据表名
     */
    public static final String NRMV_CAN_TABLE_NAME = "farm_can";

    public static final String JOURNEY_TABLE_NAME = "journey";

    public static final String JOURNEY_TABLE_FAMILY = "ne";

    /**
     * 新能源车点表CAN数据column family名
     */
    public static final String NE_CAN_TABLE_FAMILY = "can";

    /**
     * Compared with String.equals in ApiController.realtime, so only these exact lowercase values
     * are accepted.
     */
    public static final String NE = "ne";
    public static final String NRMV = "nrmv";

    /**
     * 新能源车点表GPS所在协议表
     */
    public static final String NE_GATEWAY_TABLE_NAME = "gateway";

    /**
     * 农机具有GPS所在协议表
     */
    public static final String NRMV_GATEWAY_TABLE_NAME = "farm_gateway";

    public static final String GATEWAY_TABLE_FAMILY = "log";

    /**
     * The same qualifier string appears in the select list of NRMV_CALCULATION_QL.
     */
    public static final String GPS_TIME = "3014";

    public static final String DEVICE_LOG_TABLE_NAME = "device_log";

    public static final String DEVICE_LOG_TABLE_FAMILY = "log";

    public static final String CALCULATION_LOG_TABLE_NAME = "calculation_log";

    public static final String CALCULATION_LOG_TABLE_FAMILY = "f";

    public static final String CALCULATION_LOG_TABLE_TYPE = "type";

    public static final String CALCULATION_LOG_TABLE_MSG = "msg";

    public static final String CALCULATION_LOG_TABLE_DID = "did";

    public static final String CALCULATION_LOG_TABLE_PROCESSING_TIME = "processingTime";

    /**
     * Column qualifiers named only by their number. Several of them appear in the select lists and
     * filters of the templates below.
     */
    public static final String K3202 = "3202";
    public static final String K3203 = "3203";
    public static final String K2202 = "2202";
    public static final String K3040 = "3040";
    public static final String K2204 = "2204";
    public static final String K2601 = "2601";
    public static final String K2602 = "2602";
    public static final String K2603 = "2603";
    public static final String K4031 = "4031";

    public static final String TIME = "TIME";

    /**
     * Each template from here through NRMV_LON_LAT_QL takes three values: startRowKey '{}_{}',
     * then stopRowKey '{}_'. Each ends with order by rowKey desc limit 1, so it keeps at most one
     * row, the first in descending row-key order. Its result is the 1002 column, the same string
     * as RedisConstant.ICCID.
     */
    public static final String NE_ICCID_QL = "select 1002 from can_ne#can where startRowKey = '{}_{}' and stopRowKey = '{}_' order by rowKey desc limit 1";

    /**
     * The 2601 = 0 condition is an extra column filter on top of the row-key range. NE_LON_LAT_QL
     * and NRMV_LON_LAT_QL carry the same condition.
     */
    public static final String NE_REAL_TIME_QL = "select * from can_ne#can where 2601 = 0 and startRowKey = '{}_{}' and stopRowKey = '{}_' order by rowKey desc limit 1";

    public static final String NE_LON_LAT_QL = "select 2602,2603 from can_ne#can where 2601 = 0 and startRowKey = '{}_{}' and stopRowKey = '{}_' order by rowKey desc limit 1";

    public static final String NE_LOCK_QL = "select 3202,3203 from can_ne#can where startRowKey = '{}_{}' and stopRowKey = '{}_' order by rowKey desc limit 1";

    public static final String NE_CHARGE_QL = "select 2202 from can_ne#can where startRowKey = '{}_{}' and stopRowKey = '{}_' order by rowKey desc limit 1";

    /**
     * A row qualifies only if 3040 or 2204 is above zero. Rows where both are zero or below are
     * skipped before the limit applies.
     */
    public static final String NE_RUN_QL = "select 3040,2204 from can_ne#can where startRowKey = '{}_{}' and stopRowKey = '{}_' and ( 3040 > 0 or 2204 > 0 ) order by rowKey desc limit 1";

    /**
     * Selects the column named by the TIME constant.
     */
    public static final String NE_SESSION_QL = "select TIME from can_ne#can where startRowKey = '{}_{}' and stopRowKey = '{}_' order by rowKey desc limit 1";

    /**
     * Unlike the ne version, this one has no 2601 = 0 filter.
     */
    public static final String NRMV_REAL_TIME_QL = "select * from farm_can#can where startRowKey = '{}_{}' and stopRowKey = '{}_' order by rowKey desc limit 1";

    public static final String NRMV_LON_LAT_QL = "select 2602,2603 from farm_can#can where 2601 = 0 and startRowKey = '{}_{}' and stopRowKey = '{}_' order by rowKey desc limit 1";

    /**
     * Takes only two values, the start and stop keys, and has no order or limit, so every row in
     * the range is returned.
     */
    public static final String NRMV_CALCULATION_QL = "select TIME,3014,4031 from farm_can#can where startRowKey = '{}' and stopRowKey = '{}'";

    private static final String ROW_KEY_TEMPLATE = "{}_{}";

    /**
     * For example, formatRowKey("abc", "100") gives abc_100, which matches the startRowKey shape
     * in the templates above.
     */
    public static String formatRowKey(String did, String gpsTime) {
        return StrUtil.format(ROW_KEY_TEMPLATE, did, gpsTime);
    }
}
