/*
 * Defines Redis key names and key templates for the ne and nrmv businesses. Fixed keys are used as
 * they are. Templates with one {} become per-device or per-hour keys through the format helpers,
 * which call StrUtil.format. ApiController reads real-time records through formatNeRealTimeKey and
 * formatNrmvRealTimeKey.
 */
package uml.tech.bigdata.bigdatasupportplatform.constant;

import cn.hutool.core.util.StrUtil;

public class RedisConstant {

    public static final String HN_PROVINCE = "nrmv:hunan:transfer";

    public static final String HN_XIANGSHU = "nrmv:hunanxiangshu:transfer";

    public static final String HN_XIANGSHU_INCR = "nrmv:hunanxiangshu:incr";

    public static final String HN_HUIDA = "nrmv:hunanhuida:transfer";

    public static final String HN_PAIDE = "nrmv:hunanpaide:transfer";

    public static final String NE_REALTIME_KEY = "ne:realtime:{}";

    /**
     * The same string as the column selected by HbaseConstant.NE_ICCID_QL.
     */
    public static final String ICCID = "1002";

    public static final String LOCK_KEY = "ne:lock";

    public static final String NE_CHARGE_PRE = "ne:charge:{}";

    public static final String NE_CHARGE_KEY = "ne:charge";

    public static final String NE_RUN_PRE = "ne:run:{}";

    public static final String NE_HEARTBEAT_PRE = "ne:heartbeat:{}";

    public static final String NE_SESSION_KEY = "ne:session";

    /**
     * Takes three values and has no helper in this class, so callers must fill all three with
     * StrUtil.format themselves.
     */
    public static final String NE_ALARM_KEY = "ne:alarm:{}:{}:{}";

    public static final String NE_LOCATION = "ne:location";

    public static final String NRMV_LOCATION = "nrmv:location";

    /**
     * The nrmv real-time and session keys use the farm: prefix, not nrmv:. For example,
     * formatNrmvRealTimeKey("abc") gives farm:realtime:abc.
     */
    public static final String NRMV_REALTIME_KEY = "farm:realtime:{}";

    public static final String NRMV_SESSION_KEY = "farm:session";

    public static final String NRMV_CALCULATE_DEVICE = "nrmv:calculate:device";

    public static final String NRMV_ALARM_KEY = "farm:alarm:{}:{}:{}";


    private static final String LOCATION_TEMPLATE = "{}_{}_{}";

    public static String formatNeRealTimeKey(String did) {
        return StrUtil.format(NE_REALTIME_KEY, did);
    }

    public static String formatNeHeartbeatKey(String did) {
        return StrUtil.format(NE_HEARTBEAT_PRE, did);
    }

    /**
     * Fills the single placeholder with the hour string, so "08" gives ne:charge:08.
     * formatNeRunKey does the same with ne:run:.
     */
    public static String formatNeChargeKey(String hour) {
        return StrUtil.format(NE_CHARGE_PRE, hour);
    }

    public static String formatNeRunKey(String hour) {
        return StrUtil.format(NE_RUN_PRE, hour);
    }

    public static String formatNrmvRealTimeKey(String did) {
        return StrUtil.format(NRMV_REALTIME_KEY, did);
    }

    /**
     * Joins the parts with underscores, so ("1700", "112.9", "28.2") gives 1700_112.9_28.2. A part
     * that itself contains an underscore makes the value impossible to split back reliably.
     */
    public static String formatLocationValue(String gpsTime, String lon, String lat) {
        return StrUtil.format(LOCATION_TEMPLATE, gpsTime, lon, lat);
    }

}
