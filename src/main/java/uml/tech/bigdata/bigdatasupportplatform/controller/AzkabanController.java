/*
 * Reads the Azkaban web UI's HTML pages for scheduled and running flows and turns their table rows
 * into DataTableResult records with column headers. A single HttpRequest object is reused for
 * every fetch. loginInit points it at the target page. If the page shows a login form, it posts
 * the credentials, takes the session cookie and repeats the GET. The two data endpoints are
 * synchronized because each call changes that shared request's URL, method, form and cookie. Cells
 * are picked by fixed positions in Azkaban's table rows, so a row with fewer cells makes the whole
 * request fail.
 */
package uml.tech.bigdata.bigdatasupportplatform.controller;

import static uml.tech.bigdata.bigdatasupportplatform.constant.AzkabanConstant.*;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.http.Method;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.ModelAndView;

import uml.tech.bigdata.bigdatasupportplatform.pojo.datatable.DataTableColumn;
import uml.tech.bigdata.bigdatasupportplatform.pojo.datatable.DataTableResult;

@RestController
@RequestMapping("/azkaban")
@CrossOrigin
public class AzkabanController {

    /**
     * Only letters, digits, underscore and hyphen may form a page name. Dots, slashes and other
     * characters never reach the view name built in azkaban_page.
     */
    private static final Pattern PAGE_NAME_PATTERN = Pattern.compile("[A-Za-z0-9_-]+");

    Log log = LogFactory.get();

    /**
     * The base URL, used without a trailing separator. "/index", "/schedule" and "/executor" are
     * appended to it directly, so a trailing slash would double up.
     */
    String azkabanUI;

    @Value("${azkaban.username}")
    String userName;

    @Value("${azkaban.password}")
    String passWord;

    /**
     * One request object, shared by all calls and changed in place by loginInit. Settings from one
     * fetch, including the session cookie set after login, stay on it for the next fetch.
     */
    HttpRequest azkabanRequest;

    ObjectMapper objectMapper;

    public AzkabanController(ObjectMapper objectMapper, @Value("${azkaban.ui}") String azkabanUI) {
        this.objectMapper = objectMapper;
        this.azkabanUI = azkabanUI;
        // Follows redirects and allows 10000 ms for reads. The /index URL set here is replaced by
        // loginInit before every fetch.
        this.azkabanRequest = HttpRequest.get(azkabanUI + "/index").setFollowRedirects(true).setReadTimeout(10000);
    }

    @GetMapping("/page/{path}")
    public ModelAndView azkaban_page(Model model, @PathVariable("path") String path) {
        // Any name outside the pattern is answered with 404 instead of being resolved as a view.
        if (path == null || !PAGE_NAME_PATTERN.matcher(path).matches()) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND);
        }

        // For example, /azkaban/page/status renders the view azkaban/status with the model's
        // attributes.
        return new ModelAndView("azkaban/" + path, model.asMap());
    }

    @PostMapping("/datatable/schedule")
    @ResponseBody
    public synchronized DataTableResult azkaban_status_schedule() {
        DataTableResult result = new DataTableResult();
        // Headers are set before the fetch, so the result carries its columns even when the page
        // returns 404 or the fetch throws.
        addScheduleTHead(result);
        result.setAutoSortColumns(false);

        try {
            HttpResponse azkabanResponse = loginInit(azkabanUI + "/schedule");
            // A 404 is only logged. The result goes back with headers, no data and an unchanged
            // status.
            if (azkabanResponse.getStatus() == 404) {
                log.error("{} Azkaban页面访问异常，访问状态码为：404", azkabanUI);
            } else {
                Document azkabanDoc = Jsoup.parse(azkabanResponse.body());
                // Each body row of the table with id scheduledFlowsTbl becomes one record. No rows
                // means nothing is scheduled, and data stays unset.
                Elements select = azkabanDoc.select("#scheduledFlowsTbl tbody tr");
                if (select.size() > 0) {
                    dealScheduleTableData(result, select);
                } else {
                    log.trace("无计划执行的 azkaban 任务");
                }
            }
        } catch (Exception e) {
            log.error(e);
            result.setStatus(1000);
            result.setMessage(e.getMessage());
        }

        return result;
    }

    @PostMapping("/datatable/status")
    @ResponseBody
    public synchronized DataTableResult azkaban_status_datas() {
        DataTableResult result = new DataTableResult();
        addStatusTHead(result);
        result.setAutoSortColumns(false);

        try {
            HttpResponse azkabanResponse = loginInit(azkabanUI + "/executor");
            if (azkabanResponse.getStatus() == 404) {
                log.error("{} Azkaban页面访问异常，访问状态码为：404", azkabanUI);
            } else {
                Document azkabanDoc = Jsoup.parse(azkabanResponse.body());
                Elements select = azkabanDoc.select("#executingJobs tbody tr");
                if (select.size() > 0) {
                    dealStatusTableData(result, select);
                } else {
                    log.trace("无正在运行的 azkaban 任务");
                }
            }
        } catch (Exception e) {
            log.error(e);
            result.setStatus(1000);
            result.setMessage(e.getMessage());
        }

        return result;
    }

    /**
     * Fetches url with the shared request and logs in at most once. The response comes back
     * without a login attempt when it is a 404 or when the body has no login-form text. Otherwise
     * the credentials are posted and the page is fetched again with the new session cookie. If
     * that second response still shows the login form, it is returned as it is.
     */
    private HttpResponse loginInit(String url) {
        HttpResponse azkabanResponse = azkabanRequest.setUrl(url).execute();
        if (azkabanResponse.getStatus() == 404) {

            log.error("{} Azkaban页面访问异常，访问状态码为：404", azkabanUI);

        } else if (azkabanResponse.body().contains("login-form")) {

            log.trace("azkaban页面未登录");

            azkabanRequest.form("action", "login");
            azkabanRequest.form("username", userName);
            azkabanRequest.form("password", passWord);
            // Posts the form to the requested page itself, not to a separate login path. Only the
            // azkaban.browser.session.id cookie from the reply is kept.
            HttpCookie cookie = azkabanRequest.setMethod(Method.POST).execute().getCookie("azkaban.browser.session.id");
            // 登入表单不随后续的 GET 请求发送
            azkabanRequest.form().clear();

            // The method must be set back to GET, because the shared request was switched to POST
            // for login and would otherwise stay POST for later fetches.
            azkabanResponse = azkabanRequest.setUrl(url).cookie(cookie).setMethod(Method.GET).execute();
        }
        return azkabanResponse;
    }

    /**
     * Reads cells 3, 5, 6 and 8 of each row as project, first run, next run and cron. It also adds
     * a manager link built from the project name, such as B/manager?project=p1 for base B.
     */
    private void dealScheduleTableData(DataTableResult result, Elements select) throws JsonProcessingException {
        List<Map<String, String>> datas = new ArrayList<>();
        for (Element element : select) {
            Map<String, String> data = new HashMap<>();
            String project = element.child(3).text();
            data.put(PROJECT, project);
            data.put(FIRST_SCHEDULED_TP_RUN, element.child(5).text());
            data.put(NEXT_SCHEDULED_TP_RUN, element.child(6).text());
            data.put(CRON, element.child(8).text());
            data.put(AZ_URL, StrUtil.format(MANAGER_URL_FORMAT, azkabanUI, project));
            log.trace("azkaban 任务名称:{},任务详情:{}", project, objectMapper.writeValueAsString(data));
            datas.add(data);
        }
        // Sorts by the cell text as strings, not as parsed times, so the order follows time order
        // only when the page's text format sorts that way.
        CollUtil.sort(datas, Comparator.comparing(o -> o.get(NEXT_SCHEDULED_TP_RUN)));
        log.debug("azkaban 计划执行任务爬取列表:{}", objectMapper.writeValueAsString(datas));
        result.setData(datas);
    }

    /**
     * Reads cells 0, 1, 3, 4, 5, 7 and 9 of each row. Rows keep the page's order, with no sorting.
     */
    private void dealStatusTableData(DataTableResult result, Elements select) throws JsonProcessingException {
        List<Map<String, String>> datas = new ArrayList<>();
        for (Element element : select) {
            Map<String, String> data = new HashMap<>();
            String executionId = element.child(1).text();
            data.put(EXECUTOR_ID, element.child(0).text());
            data.put(EXECUTION_ID, executionId);
            data.put(FLOW, element.child(3).text());
            data.put(PROJECT, element.child(4).text());
            data.put(USER, element.child(5).text());
            data.put(START_DATE, element.child(7).text());
            data.put(ELAPSED, element.child(9).text());
            data.put(AZ_URL, StrUtil.format(EXECUTOR_URL_FORMAT, azkabanUI, executionId));
            log.trace("azkaban 任务ID:{},任务详情:{}", executionId, objectMapper.writeValueAsString(data));
            datas.add(data);
        }
        log.debug("azkaban 正在运行任务状态爬取列表:{}", objectMapper.writeValueAsString(datas));
        result.setData(datas);
    }

    /**
     * Only these seven keys get a header, in this display order. The AzUrl value in each row has
     * no column of its own.
     */
    private void addStatusTHead(DataTableResult result) {
        List<DataTableColumn> columns = new ArrayList<>();
        columns.add(new DataTableColumn(PROJECT, "项目名称"));
        columns.add(new DataTableColumn(START_DATE, "开始时间"));
        columns.add(new DataTableColumn(ELAPSED, "执行时间"));
        columns.add(new DataTableColumn(EXECUTOR_ID, "执行次序"));
        columns.add(new DataTableColumn(EXECUTION_ID, "执行编号"));
        columns.add(new DataTableColumn(FLOW, "启动脚本"));
        columns.add(new DataTableColumn(USER, "用户名"));
        result.setColumns(columns);
    }

    /**
     * Four headers. Like the status table, the AzUrl value in each row has no header.
     */
    private void addScheduleTHead(DataTableResult result) {
        List<DataTableColumn> columns = new ArrayList<>();
        columns.add(new DataTableColumn(PROJECT, "项目名称"));
        columns.add(new DataTableColumn(FIRST_SCHEDULED_TP_RUN, "任务第一次执行时间"));
        columns.add(new DataTableColumn(NEXT_SCHEDULED_TP_RUN, "任务下一次执行时间"));
        columns.add(new DataTableColumn(CRON, "任务执行计划(cron)"));
        result.setColumns(columns);
    }
}
