/*
 * Collects plain string constants with no logic. Most are camelCase names of Spark application
 * attributes, such as applicationId, memory and appUrl, or of batch timing attributes, such as
 * windowPeriod, schedulingDelay and totalDelay. The last two are the lowercase status words dead
 * and failed.
 */
package uml.tech.bigdata.bigdatasupportplatform.constant;

public class SparkConstant {

    public static final String APPLICATION_ID = "applicationId";

    public static final String APPLICATION_NAME = "applicationName";

    public static final String START_DATE_TIME = "startDateTime";

    public static final String CPU = "cpu";

    public static final String CONTAINERS = "containers";

    public static final String MEMORY = "memory";

    public static final String APP_URL = "appUrl";

    public static final String ATTEMPT_NUMBER = "attemptNumber";

    public static final String WINDOW_PERIOD = "windowPeriod";

    public static final String INPUT = "input";

    public static final String SCHEDULING_DELAY = "schedulingDelay";

    public static final String PROCESSING_TIME = "processingTime";

    public static final String TOTAL_DELAY = "totalDelay";

    /**
     * Unlike the camelCase attribute keys above, these two are single lowercase status words.
     */
    public static final String DEAD = "dead";

    public static final String FAILED = "failed";
}
