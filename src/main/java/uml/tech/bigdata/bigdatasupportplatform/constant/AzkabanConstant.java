/*
 * Holds the map keys and URL templates for scraped Azkaban data. The capitalised keys name the
 * fields of running-flow rows, and the camelCase keys name the fields of scheduled-flow rows.
 */
package uml.tech.bigdata.bigdatasupportplatform.constant;

public class AzkabanConstant {

    public static final String EXECUTION_ID = "ExecutionId";

    public static final String EXECUTOR_ID = "ExecutorId";

    public static final String FLOW = "Flow";

    public static final String PROJECT = "Project";

    public static final String USER = "User";

    public static final String START_DATE = "StartDate";

    public static final String ELAPSED = "Elapsed";

    public static final String AZ_URL = "AzUrl";

    public static final String FIRST_SCHEDULED_TP_RUN = "firstScheduledTpRun";

    public static final String NEXT_SCHEDULED_TP_RUN = "nextScheduledTpRun";

    public static final String CRON = "cron";

    /**
     * Filled by StrUtil.format with the Azkaban UI base URL first, then a project name. For
     * example, base B and project p1 give B/manager?project=p1.
     */
    public static final String MANAGER_URL_FORMAT = "{}/manager?project={}";

    /**
     * Takes the base URL, then an execution id. For example, B and 42 give
     * B/executor?execid=42#jobslist, which opens the job list of that run.
     */
    public static final String EXECUTOR_URL_FORMAT = "{}/executor?execid={}#jobslist";
}
