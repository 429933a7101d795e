/*
 * Serves a page and a data-table endpoint that list running streaming applications by scraping web
 * UIs over HTTP. streaming_status_datas tries each configured base URL until one returns the
 * running-apps page. getRunningPage pulls the embedded JSON row array from that page, and
 * parseNode fetches three more pages per application to build one map of display values. Each map
 * uses the same constants as keys that addTHead uses for column ids, so rows line up with the
 * header. The data handler is synchronized, so concurrent callers run one at a time.
 */
package uml.tech.bigdata.bigdatasupportplatform.controller;

import static uml.tech.bigdata.bigdatasupportplatform.constant.SparkConstant.*;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.util.ReUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpStatus;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

import uml.tech.bigdata.bigdatasupportplatform.pojo.datatable.DataTableColumn;
import uml.tech.bigdata.bigdatasupportplatform.pojo.datatable.DataTableResult;

@RestController
@RequestMapping("/spark")
@CrossOrigin
public class SparkController {

    /**
     * Errors caught in the request path are logged here rather than rethrown.
     */
    Log log = LogFactory.get();

    /**
     * Comma-separated base URLs, tried left to right; paths such as /cluster/apps/RUNNING are
     * appended by plain string concatenation.
     */
    @Value("${spark.ui}")
    String sparkUI;
    /**
     * Used both to read the apps JSON array and to serialize each row for trace logging.
     */
    ObjectMapper objectMapper;

    /**
     * Spring supplies the shared ObjectMapper through this constructor.
     */
    public SparkController(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @GetMapping("/page/streaming_status")
    public ModelAndView streaming_status_page(Model model) {
        return new ModelAndView("spark/streaming_status", model.asMap());
    }

    @PostMapping("/datatable/streaming_status")
    @ResponseBody
    public synchronized DataTableResult streaming_status_datas() {
        DataTableResult result = new DataTableResult();
        addTHead(result);
        result.setAutoSortColumns(false);
        for (String url : sparkUI.split(",")) {
            HttpRequest request = HttpRequest.get(url + "/cluster/apps/RUNNING")
                    .setFollowRedirects(true)
                    .timeout(7000);
            HttpResponse response;
            try {
                response = request.execute();
            } catch (Exception e) {
                log.error(e);
                continue;
            }
            if (response.isOk()) {
                result.setData(getRunningPage(response, url));
                // The loop stops at the first reachable UI even if its page yields no rows, so
                // later URLs only stand in for unreachable ones.
                break;
            } else {
                log.error("{} YarnUI页面访问异常，访问状态码为：{}", url, response.getStatus());
            }
        }
        return result;
    }

    /**
     * The page embeds its rows as a script assignment inside #apps. Cutting off the var
     * appsTableData= prefix leaves a JSON array of arrays, one per application. A parse failure is
     * logged and returns whatever rows were collected before it.
     */
    private List<Map<String, String>> getRunningPage(HttpResponse response, String url) {
        List<Map<String, String>> datas = new ArrayList<>();
        Document runningDoc = Jsoup.parse(response.body());
        String html = runningDoc.select("#apps script").html().substring("var appsTableData=".length());
        try {
            JsonNode jsonNode = objectMapper.readTree(html);
            for (JsonNode node : jsonNode) {
                parseNode(url, datas, node);
            }
        } catch (Exception e) {
            log.error(e);
        }
        if (datas.size() > 0) {
            // Start times use the fixed-width pattern yyyy-MM-dd HH:mm:ss, so plain string
            // comparison orders them by time; comparing o2 to o1 puts the newest application
            // first. Every added row has this key set.
            datas.sort((o1, o2) -> {
                return o2.get(START_DATE_TIME).compareTo(o1.get(START_DATE_TIME));
            });
        }

        return datas;
    }

    /**
     * Appends a row only when the app page, the executors page and the streaming page all answer
     * 200; otherwise the application is left out. Any exception is caught and drops just this row,
     * so the loop in getRunningPage goes on with the next node.
     */
    private void parseNode(String url, List<Map<String, String>> datas, JsonNode node) {
        Map<String, String> data = new HashMap<>();
        try {
            // Cell 0 holds an anchor; the regex captures its href, for example /cluster/app/X, and
            // removing the /cluster/app/ prefix leaves X, which is used in the proxy paths.
            String appUrl = ReUtil.findAllGroup1("<a href='(.*)'>", node.get(0).asText()).get(0);
            String applicationId = appUrl.substring("/cluster/app/".length());
            // Each request follows redirects and has a 7000 ms timeout; the three run one after
            // another, so slow UIs multiply the wait per row.
            HttpResponse appClusterResponse = HttpRequest.get(url + appUrl).setFollowRedirects(true).timeout(7000).execute();
            HttpResponse executorsResponse = HttpRequest.get(url + "/proxy/" + applicationId + "/executors/").setFollowRedirects(true).timeout(7000).execute();
            HttpResponse streamingResponse = HttpRequest.get(url + "/proxy/" + applicationId + "/streaming/").setFollowRedirects(true).timeout(7000).execute();
            if (appClusterResponse.getStatus() == HttpStatus.HTTP_OK && executorsResponse.getStatus() == HttpStatus.HTTP_OK && streamingResponse.getStatus() == HttpStatus.HTTP_OK) {
                // 2 任务名称
                data.put(APPLICATION_NAME, node.get(2).asText());
                // 0 任务id
                data.put(APPLICATION_ID, applicationId);
                // 5 任务开始时间
                data.put(START_DATE_TIME, new DateTime(node.get(5).asLong()).toString("yyyy-MM-dd HH:mm:ss"));
                // 9 分配的容器
                data.put(CONTAINERS, node.get(9).asText());
                // 10 分配的CPU
                data.put(CPU, node.get(10).asText());
                // 11 分配的内存
                data.put(MEMORY, node.get(11).asText());
                // app 详情 URL
                data.put(APP_URL, url + appUrl);
                // Row count of the #app table body minus 3, e.g. 4 rows give 1; fewer than 3 rows
                // give a negative number.
                int size = Jsoup.parse(appClusterResponse.body()).select("#app tbody tr").size() - 3;
                // 任务重尝试次数
                data.put(ATTEMPT_NUMBER, String.valueOf(size));
                // Only the first table on the executors page is read. Jsoup :eq indexes are
                // zero-based, so tr:eq(1) is the second body row.
                Element summaryTable = Jsoup.parse(executorsResponse.body()).select("table").get(0);
                // 错误情况
                if (summaryTable.childrenSize() > 0) {
                    String dead = summaryTable.select("tbody tr:eq(1) td:eq(0)").text();
                    // Drops the first five characters and the last one, so text shaped like
                    // Dead(2) becomes 2; text shorter than six characters throws, and the row is
                    // dropped.
                    data.put(DEAD, dead.substring(5, dead.length() - 1));
                    // 失败
                    data.put(FAILED, summaryTable.select("tbody tr:eq(2) td:eq(6)").text());
                }
                Elements statTable = Jsoup.parse(streamingResponse.body()).select("#stat-table");
                // Without #stat-table the window and rate keys are absent from the map. The window
                // text comes from the element three siblings before the table. Each metric is read
                // from rows 1 to 4, and only the Avg: prefix is cut, so Avg: 12 ms becomes " 12
                // ms" with its leading space.
                if (statTable.size() > 0) {
                    // 窗口时间(Window Duration)
                    data.put(WINDOW_PERIOD, statTable.prev().prev().prev().select("strong:eq(0)").text());
                    // 输入速率（Inputrate）
                    data.put(INPUT, statTable.select("tbody tr:eq(1) td:eq(0) div:eq(0) div:eq(1)").text().substring("Avg:".length()));
                    // 调度延迟（Scheduling delay）
                    data.put(SCHEDULING_DELAY, statTable.select("tbody tr:eq(2) td:eq(0) div:eq(0) div:eq(1)").text().substring("Avg:".length()));
                    // 处理时间（Processing Time）
                    data.put(PROCESSING_TIME, statTable.select("tbody tr:eq(3) td:eq(0) div:eq(0) div:eq(1)").text().substring("Avg:".length()));
                    // 总延迟（Total Delay）
                    data.put(TOTAL_DELAY, statTable.select("tbody tr:eq(4) td:eq(0) div:eq(0) div:eq(1)").text().substring("Avg:".length()));
                }

                // Serialization can throw, and because it runs before add, such a failure also
                // leaves the row out.
                log.trace("任务 ID:{},查询任务详情:{}", applicationId, objectMapper.writeValueAsString(data));
                datas.add(data);
            }

        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * Column ids are the same constants as the row map keys; list order is display order.
     */
    private void addTHead(DataTableResult result) {
        List<DataTableColumn> columns = new ArrayList<>();
        columns.add(new DataTableColumn(APPLICATION_NAME, "任务名称"));
        columns.add(new DataTableColumn(ATTEMPT_NUMBER, "任务重试"));
        columns.add(new DataTableColumn(PROCESSING_TIME, "每批次执行时间"));
        columns.add(new DataTableColumn(SCHEDULING_DELAY, "当前延迟"));
        columns.add(new DataTableColumn(TOTAL_DELAY, "总延迟"));
        columns.add(new DataTableColumn(INPUT, "每秒数据量"));
        columns.add(new DataTableColumn(START_DATE_TIME, "任务开始时间"));
        columns.add(new DataTableColumn(WINDOW_PERIOD, "执行周期"));
        columns.add(new DataTableColumn(DEAD, "回收进程"));
        columns.add(new DataTableColumn(FAILED, "任务失败"));
        columns.add(new DataTableColumn(CONTAINERS, "分配的容器"));
        columns.add(new DataTableColumn(CPU, "分配的CPU"));
        columns.add(new DataTableColumn(MEMORY, "分配的内存"));
        columns.add(new DataTableColumn(APPLICATION_ID, "任务ID"));
        result.setColumns(columns);
    }

}
