/*
 * Holds the US_NOTIFY_JOB name and a helper that joins a did, the job start and end times, and a
 * serial number with colons.
 */
package uml.tech.bigdata.bigdatasupportplatform.constant;

import cn.hutool.core.util.StrUtil;

public class KafkaConstant {

    public static final String US_NOTIFY_JOB = "US_NOTIFY_JOB";

    private static final String CALCULATION_MSG_TEMPLATE = "{}:{}:{}:{}";

    /**
     * For example, ("d1", "s", "e", "7") gives d1:s:e:7.
     */
    public static String formatCalculationMsg(String did, String jobStartTime, String jobEndTime, String serialNumber) {
        return StrUtil.format(CALCULATION_MSG_TEMPLATE, did, jobStartTime, jobEndTime, serialNumber);
    }
}
