/*
 * Serves an HBase browsing UI. The GET /hbase/page/... handlers copy query parameters into the
 * model and render an hbase/ template. The POST datatable and data handlers build a query string,
 * run it through hbaseTool and return table rows or chart series. Most datatable handlers turn a
 * device id, dates or other fields into a startRowKey/stopRowKey pair ordered for asc or desc.
 * They then either call getQl and fillResult to return one page, or call exportExcel, which scans
 * the whole range on a background thread and emails Excel batches through sendMail. A separate
 * path, dealPlatformCalculate, rebuilds work segments from row flags, publishes each one to Kafka
 * and logs successful sends back into HBase.
 */
package uml.tech.bigdata.bigdatasupportplatform.controller;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DatePattern;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.exceptions.ExceptionUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.core.util.BooleanUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.liaochong.myexcel.core.DefaultExcelBuilder;
import com.github.liaochong.myexcel.utils.FileExportUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kafka.producer.org.springframework.kafka.support.SendResult;
import kafka.producer.org.springframework.util.concurrent.ListenableFutureCallback;

import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

import sunyu.toolkit.hbase.util.HbaseTool;
import sunyu.toolkit.jts.CoordTransformTool;
import sunyu.toolkit.jts.JtsTool;
import sunyu.toolkit.kafka.producer.KafkaProducerTool;

import uml.tech.bigdata.bigdatasupportplatform.constant.HbaseConstant;
import uml.tech.bigdata.bigdatasupportplatform.constant.KafkaConstant;
import uml.tech.bigdata.bigdatasupportplatform.constant.RedisConstant;
import uml.tech.bigdata.bigdatasupportplatform.pojo.datatable.DataTableColumn;
import uml.tech.bigdata.bigdatasupportplatform.pojo.datatable.DataTableResult;
import uml.tech.bigdata.bigdatasupportplatform.pojo.mysql.User;
import uml.tech.bigdata.bigdatasupportplatform.pojo.result.Result;
import uml.tech.bigdata.bigdatasupportplatform.util.JwtUtil;
import uml.tech.bigdata.sdkconfig.ProtocolSdk;
import uml.tech.bigdata.sdkmail.MailSdk;
import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

@Controller
@RequestMapping(value = "/hbase")
@CrossOrigin
public class HbaseController {
    /**
     * Runs every HBase select and count in this controller, and writes the calculation log rows in
     * sendMsg.
     */
    final HbaseTool hbaseTool;
    /**
     * Supplies a display name per column key through getCn, and converts raw row values through
     * parseValue. Both the on-screen tables and the Excel export use it.
     */
    final ProtocolSdk protocolSdk;
    /**
     * Sends each exported workbook as an attachment in sendMail.
     */
    final MailSdk mailSdk;
    /**
     * Parses the JSON held in the journey and journeyInfo columns, and serializes playback points
     * for the template.
     */
    final ObjectMapper objectMapper;
    final JtsTool jtsTool;
    /**
     * Converts journey playback coordinates with wgs2BD09 before they reach the page.
     */
    final CoordTransformTool coordTransformTool;
    /**
     * Resolves the jws request header to the User whose email address receives exports.
     */
    final JwtUtil jwtUtil;
    /**
     * Publishes finished work segments in sendMsg; the send callback is where the log row gets
     * written.
     */
    final KafkaProducerTool kafkaProducerTool;
    /**
     * Redis access. dealPlatformCalculate proceeds only for devices that are members of the
     * RedisConstant.NRMV_CALCULATE_DEVICE set.
     */
    final StringRedisTemplateExt cluster;
    Log log = LogFactory.get();
    /**
     * Endpoint for device_log_command. Its literal {business} placeholder is replaced with the
     * request's business value before posting.
     */
    @Value("${get.device.log}")
    String getDeviceLogUrl;
    /**
     * Rows per emailed workbook during an export. The background scan sends a file each time the
     * collected row count equals this value exactly.
     */
    @Value("${export.batch}")
    Integer exportBatch;

    /**
     * Spring constructor injection; all collaborators are final and set once here.
     */
    public HbaseController(HbaseTool hbaseTool, ProtocolSdk protocolSdk, MailSdk mailSdk, ObjectMapper objectMapper, JtsTool jtsTool, CoordTransformTool coordTransformTool,
                           JwtUtil jwtUtil, KafkaProducerTool kafkaProducerTool,
                           StringRedisTemplateExt stringRedisTemplateExt) {
        this.hbaseTool = hbaseTool;
        this.protocolSdk = protocolSdk;
        this.mailSdk = mailSdk;
        this.objectMapper = objectMapper;
        this.jtsTool = jtsTool;
        this.coordTransformTool = coordTransformTool;
        this.jwtUtil = jwtUtil;
        this.kafkaProducerTool = kafkaProducerTool;
        this.cluster = stringRedisTemplateExt;
    }

    //region hbase 页面返回操作
    //region hbase 1 can 数据
    @GetMapping(value = "/page/{path}")
    public ModelAndView page(@PathVariable("path") String path, Model model,
                             @RequestParam(defaultValue = "10") Integer limit,
                             @RequestParam(defaultValue = "desc") String order,
                             String selectColumns, String offsetRowKey, @RequestParam(defaultValue = "true") Boolean includeOffsetRowKey,
                             String did, String startDateTime, String stopDateTime) {
        // Echoes every filter into the model so the rendered template receives the current query
        // state. includeOffsetRowKey is stored as a string rather than a Boolean.
        model.addAttribute("limit", limit);
        model.addAttribute("order", order);
        model.addAttribute("selectColumns", selectColumns);
        model.addAttribute("offsetRowKey", offsetRowKey);
        model.addAttribute("includeOffsetRowKey", includeOffsetRowKey.toString());
        model.addAttribute("did", did);
        model.addAttribute("startDateTime", startDateTime);
        model.addAttribute("stopDateTime", stopDateTime);
        // The view name is hbase/ plus the raw path segment, so /page/x renders template hbase/x.
        // Requests such as /page/foo_error_hex reach the more specific mappings below instead,
        // because Spring prefers the pattern with more literal text.
        return new ModelAndView("hbase/" + path, model.asMap());
    }

    /**
     * Generic table query over keys of the form prefix_time. When did is given, the prefix is
     * derived from it by rowKeyPreEncodeType (MD5, reversed, or unchanged) and the dates bound the
     * time part. Without did no key range is set, and the table is read in rowKey order up to
     * limit. With export=true the handler hands off to an emailed background export instead of
     * returning rows.
     */
    @PostMapping(value = "/datatable/{path}")
    @ResponseBody
    public DataTableResult datatable(@RequestParam(required = true) String tableName,
                                     @RequestParam(required = true) String tableFamily,
                                     @RequestParam(defaultValue = "10") Integer limit,
                                     @RequestParam(defaultValue = "desc") String order,
                                     @RequestParam(defaultValue = "*") String selectColumns,
                                     String offsetRowKey, @RequestParam(defaultValue = "true") Boolean includeOffsetRowKey,
                                     String did,
                                     @RequestParam(required = true) String rowKeyPreEncodeType, String startDateTime, String stopDateTime,
                                     @RequestParam(defaultValue = "false") Boolean export, @RequestHeader("jws") String jws, String exportName) {
        DataTableResult result = new DataTableResult();
        List<String> conditionList = new ArrayList<>();
        String startRowKey = null;
        String stopRowKey = null;
        if (StrUtil.isNotBlank(did)) {
            String rowKeyPre = null;
            if (rowKeyPreEncodeType.equals(HbaseConstant.DID_ENCODE_MD5)) {
                rowKeyPre = SecureUtil.md5(did);
            } else if (rowKeyPreEncodeType.equals(HbaseConstant.DID_ENCODE_REVERSE)) {
                rowKeyPre = StrUtil.reverse(did);
            } else if (rowKeyPreEncodeType.equals(HbaseConstant.DID_ENCODE_NONE)) {
                rowKeyPre = did;
            }
            // Both keys start as prefix plus an underscore, and the time parts are appended below.
            // Example: did abc with the reverse encoding gives prefix cba, so both keys begin
            // cba_.
            startRowKey = StrUtil.format("{}_", rowKeyPre);
            stopRowKey = StrUtil.format("{}_", rowKeyPre);
            if (StrUtil.isNotBlank(startDateTime)) {
                // Strings longer than 10 characters (the length of yyyy-MM-dd) are taken as
                // date-times and become 14-digit yyyyMMddHHmmss. Shorter ones become 8-digit
                // yyyyMMdd, which is a prefix of every 14-digit key of that day and so sorts
                // before all of them.
                if (startDateTime.length() > 10) {
                    startRowKey = StrUtil.format("{}{}", startRowKey, DateUtil.parse(startDateTime).toString(DatePattern.PURE_DATETIME_FORMAT));
                } else {
                    startRowKey = StrUtil.format("{}{}", startRowKey, DateUtil.parse(startDateTime).toString(DatePattern.PURE_DATE_FORMAT));
                }
            } else {
                // Without a start time the bound is '!'. It sorts below every digit, so the range
                // opens below the device's first timed key.
                startRowKey = StrUtil.format("{}{}", startRowKey, "!");
            }
            if (StrUtil.isNotBlank(stopDateTime)) {
                if (stopDateTime.length() > 10) {
                    stopRowKey = StrUtil.format("{}{}", stopRowKey, DateUtil.parse(stopDateTime).toString(DatePattern.PURE_DATETIME_FORMAT));
                } else {
                    stopRowKey = StrUtil.format("{}{}", stopRowKey, DateUtil.parse(stopDateTime).toString(DatePattern.PURE_DATE_FORMAT));
                }
            } else {
                // '~' sorts above digits and letters, so an open stop bound lies past the device's
                // last timed key.
                stopRowKey = stopRowKey + "~";
            }
            // Swaps the bounds so the start key is the lower one for asc and the higher one for
            // desc. Example: with both times blank the keys are P_! and P_~. For desc, P_! is less
            // than P_~, so they swap and the query goes from P_~ down to P_!.
            if (order.equals(HbaseConstant.ASC)) {
                if (startRowKey.compareTo(stopRowKey) > 0) {
                    String tmp = startRowKey;
                    startRowKey = stopRowKey;
                    stopRowKey = tmp;
                }
            } else {
                if (startRowKey.compareTo(stopRowKey) < 0) {
                    String tmp = startRowKey;
                    startRowKey = stopRowKey;
                    stopRowKey = tmp;
                }
            }
        }
        // Export ignores limit and the offset; exportExcel builds its own query over the full key
        // range.
        if (export) {
            exportExcel(tableName, tableFamily, order, selectColumns, jws, exportName, result, conditionList, startRowKey, stopRowKey);
        } else {
            // getQl appends the key bounds to conditionList and adds order and limit; fillResult
            // runs the query and fills both columns and rows.
            String ql = getQl(tableName, tableFamily, limit, order, selectColumns, offsetRowKey, includeOffsetRowKey, conditionList, startRowKey, stopRowKey);
            fillResult(result, ql, null);
        }
        return result;
    }

    /**
     * Starts an emailed export and returns at once. The query and the user are resolved
     * synchronously, and the caller's DataTableResult only receives a message, or status 10000
     * with the error text. The scan itself runs on a ThreadUtil worker.
     */
    private void exportExcel(@RequestParam(required = true) String tableName,
                             @RequestParam(required = true) String tableFamily,
                             @RequestParam(defaultValue = "desc") String order,
                             @RequestParam(defaultValue = "*") String selectColumns,
                             @RequestHeader("jws") String jws, String exportName,
                             DataTableResult result,
                             List<String> conditionList,
                             String startRowKey,
                             String stopRowKey) {
        try {
            // limit is null, which getQl turns into Integer.MAX_VALUE, and both offset arguments
            // are null. The query therefore covers the whole span between startRowKey and
            // stopRowKey.
            String ql = getQl(tableName, tableFamily,
                    null, order, selectColumns, null, null,
                    conditionList, startRowKey, stopRowKey);
            // Exceptions up to scheduling the task, such as a quote rejected by qlValue inside
            // getQl, reach the catch below. Exceptions thrown later inside the background task do
            // not.
            User user = jwtUtil.getUser(jws);
            result.setMessage(StrUtil.format("数据正在后台导出，准备发送至[{}]，请稍后查收Email！", user.getEmail()));
            // The scan continues on its own thread independently of the request; titles and datas
            // are local to this task.
            ThreadUtil.execute(() -> {
                // The TreeMap keeps columns sorted by key, which fixes the column order of each
                // workbook. Each key maps to a header of the form key(display name).
                TreeMap<String, String> titles = new TreeMap<>();
                List<Map<String, String>> datas = new ArrayList<>();
                hbaseTool.select(ql, null, row -> {
                    row.forEach((k, v) -> {
                        if (StrUtil.isNotBlank(k)) {
                            titles.put(k, StrUtil.format("{}({})", k, protocolSdk.getCn(k)));
                        }
                    });
                    // Stores the parseValue copy of the row, just as fillResult does for the
                    // on-screen table.
                    datas.add(protocolSdk.parseValue(row));
                    // Sends a full batch in the middle of the scan. sendMail clears both titles
                    // and datas afterwards, so the next batch starts empty and only carries the
                    // columns seen in its own rows. Example: exportBatch 1000 and 2500 rows
                    // produce mails with 1000, 1000 and 500 rows.
                    if (datas.size() == exportBatch) {
                        sendMail(user, titles, datas, exportName);
                    }
                });
                // Sends the remainder. Nothing is sent when no rows were read, or when the row
                // count was an exact multiple of exportBatch, because the last in-scan send
                // already emptied datas.
                if (CollUtil.isNotEmpty(datas)) {
                    sendMail(user, titles, datas, exportName);
                }
            });
        } catch (Exception e) {
            // Marks the failure for the client; no background task was started when this branch
            // runs.
            result.setStatus(10000);
            result.setMessage(e.getMessage());
        }
    }

    /**
     * Writes one batch to a uniquely named .xlsx file in the working directory and mails it with
     * the export time in the body. In the finally block it clears the shared title and row
     * collections and deletes the file, even when sending throws.
     */
    private void sendMail(User user, TreeMap<String, String> titles, List<Map<String, String>> datas, String exportName) {
        // A blank exportName falls back to a fixed default, which is used both as the mail subject
        // and as the file name prefix.
        if (StrUtil.isBlank(exportName)) {
            exportName = "数据导出";
        }
        // The title values become the header row and the title keys the field order, so each
        // header lines up with the map key it labels. The raw List cast lets a list of String maps
        // feed the builder typed for Map.
        Workbook workbook = DefaultExcelBuilder.of(Map.class)
                .sheetName("sheet1")
                .titles(new ArrayList<>(titles.values()))
                .fieldDisplayOrder(new ArrayList<>(titles.keySet()))
                .build((List) datas);
        // The UUID suffix keeps concurrent exports with the same name from writing to the same
        // file.
        File file = new File(StrUtil.format("{}_{}.xlsx", exportName, IdUtil.fastSimpleUUID()));
        try {
            // A write failure is logged, and execution continues to the mail step.
            FileExportUtil.export(workbook, file);
        } catch (IOException e) {
            log.error(e);
        }
        try {
            mailSdk.sendMail(user.getEmail(),
                    exportName,
                    StrUtil.format("导出时间：{}", new DateTime().toString(DatePattern.NORM_DATETIME_FORMAT)),
                    true,
                    file);
        } finally {
            // Clearing here is what lets exportExcel reuse the same collections for its next
            // batch.
            titles.clear();
            datas.clear();
            FileUtil.del(file);
        }
    }
    //endregion

    //region hbase 2 error_hex 数据
    @GetMapping(value = "/page/{business}_error_hex")
    public ModelAndView page_error_hex(@PathVariable("business") String business, Model model,
                                       @RequestParam(defaultValue = "10") Integer limit,
                                       @RequestParam(defaultValue = "desc") String order,
                                       String selectColumns, String offsetRowKey, @RequestParam(defaultValue = "true") Boolean includeOffsetRowKey,
                                       String did, String startDateTime, String stopDateTime, String ip, String errType) {
        // Echoes the filters, including ip and errType, into the model for the template.
        model.addAttribute("limit", limit);
        model.addAttribute("order", order);
        model.addAttribute("selectColumns", selectColumns);
        model.addAttribute("offsetRowKey", offsetRowKey);
        model.addAttribute("includeOffsetRowKey", includeOffsetRowKey.toString());
        model.addAttribute("did", did);
        model.addAttribute("startDateTime", startDateTime);
        model.addAttribute("stopDateTime", stopDateTime);
        model.addAttribute("ip", ip);
        model.addAttribute("errType", errType);
        // Renders hbase/<business>_error_hex, so each business needs its own template.
        return new ModelAndView("hbase/" + business + "_error_hex", model.asMap());
    }

    /**
     * Keys here start with a 14-digit yyyyMMddHHmmss time followed by an underscore. Because of
     * that, did, ip and errType cannot narrow the key range and go in as column conditions
     * instead. A key range is set only when both start and stop times are given.
     */
    @PostMapping(value = "/datatable/{business}_error_hex")
    @ResponseBody
    public DataTableResult datatable_error_hex(@PathVariable("business") String business, @RequestParam(required = true) String tableName,
                                               @RequestParam(required = true) String tableFamily,
                                               @RequestParam(defaultValue = "10") Integer limit,
                                               @RequestParam(defaultValue = "desc") String order,
                                               @RequestParam(defaultValue = "*") String selectColumns,
                                               String offsetRowKey, @RequestParam(defaultValue = "true") Boolean includeOffsetRowKey,
                                               String did, String startDateTime, String stopDateTime, String ip, String errType,
                                               @RequestParam(defaultValue = "false") Boolean export,
                                               @RequestHeader("jws") String jws, String exportName) {
        DataTableResult result = new DataTableResult();
        List<String> conditionList = new ArrayList<>();
        String startRowKey = null;
        String stopRowKey = null;
        if (StrUtil.isNotBlank(did)) {
            // qlValue rejects a value containing a single quote before it is placed inside the
            // quoted condition.
            conditionList.add(StrUtil.format("did = '{}'", qlValue(did)));
        }
        if (StrUtil.isNotBlank(ip)) {
            conditionList.add(StrUtil.format("ip = '{}'", qlValue(ip)));
        }
        if (StrUtil.isNotBlank(errType)) {
            conditionList.add(StrUtil.format("errType = '{}'", qlValue(errType)));
        }
        // When only one time is given, no key range is used, and the result depends on the column
        // conditions and limit alone.
        if (StrUtil.isNotBlank(startDateTime) && StrUtil.isNotBlank(stopDateTime)) {
            // Example: times at 08:00:00 and 09:30:00 on one day give keys ending in 080000_ and
            // 093000_ after the date digits. For desc these two keys are swapped below.
            startRowKey = StrUtil.format("{}_", DateUtil.parse(startDateTime).toString(DatePattern.PURE_DATETIME_FORMAT));
            stopRowKey = StrUtil.format("{}_", DateUtil.parse(stopDateTime).toString(DatePattern.PURE_DATETIME_FORMAT));
            if (order.equals(HbaseConstant.ASC)) {
                if (startRowKey.compareTo(stopRowKey) > 0) {
                    String tmp = startRowKey;
                    startRowKey = stopRowKey;
                    stopRowKey = tmp;
                }
            } else {
                if (startRowKey.compareTo(stopRowKey) < 0) {
                    String tmp = startRowKey;
                    startRowKey = stopRowKey;
                    stopRowKey = tmp;
                }
            }
        }
        if (export) {
            exportExcel(tableName, tableFamily, order, selectColumns, jws, exportName, result, conditionList, startRowKey, stopRowKey);
        } else {
            String ql = getQl(tableName, tableFamily, limit, order, selectColumns, offsetRowKey, includeOffsetRowKey, conditionList, startRowKey, stopRowKey);
            fillResult(result, ql, null);
        }
        return result;
    }
    //endregion

    //region hbase 3 重复数据
    @GetMapping(value = "/page/{business}_error_repeat")
    public ModelAndView page_error_repeat(@PathVariable("business") String business, Model model,
                                          @RequestParam(defaultValue = "10") Integer limit,
                                          @RequestParam(defaultValue = "desc") String order,
                                          String selectColumns, String offsetRowKey, @RequestParam(defaultValue = "true") Boolean includeOffsetRowKey,
                                          String did, String startDateTime, String stopDateTime, String type) {
        // Echoes the filters, including type, into the model for the template.
        model.addAttribute("limit", limit);
        model.addAttribute("order", order);
        model.addAttribute("selectColumns", selectColumns);
        model.addAttribute("offsetRowKey", offsetRowKey);
        model.addAttribute("includeOffsetRowKey", includeOffsetRowKey.toString());
        model.addAttribute("did", did);
        model.addAttribute("startDateTime", startDateTime);
        model.addAttribute("stopDateTime", stopDateTime);
        model.addAttribute("type", type);
        return new ModelAndView("hbase/" + business + "_error_repeat", model.asMap());
    }

    /**
     * Uses the same time-first key scheme as error_hex, but applies each time bound on its own. A
     * single start or stop time therefore still limits the scan from one side, and the swap below
     * runs only when both bounds exist.
     */
    @PostMapping(value = "/datatable/{business}_error_repeat")
    @ResponseBody
    public DataTableResult datatable_error_repeat(@PathVariable("business") String business, @RequestParam(required = true) String tableName,
                                                  @RequestParam(required = true) String tableFamily,
                                                  @RequestParam(defaultValue = "10") Integer limit,
                                                  @RequestParam(defaultValue = "desc") String order,
                                                  @RequestParam(defaultValue = "*") String selectColumns,
                                                  String offsetRowKey, @RequestParam(defaultValue = "true") Boolean includeOffsetRowKey,
                                                  String did, String startDateTime, String stopDateTime, String type,
                                                  @RequestParam(defaultValue = "false") Boolean export,
                                                  @RequestHeader("jws") String jws, String exportName) {
        DataTableResult result = new DataTableResult();
        List<String> conditionList = new ArrayList<>();
        String startRowKey = null;
        String stopRowKey = null;
        if (StrUtil.isNotBlank(did)) {
            // Column conditions; qlValue refuses any value that contains a single quote.
            conditionList.add(StrUtil.format("did = '{}'", qlValue(did)));
        }
        if (StrUtil.isNotBlank(type)) {
            conditionList.add(StrUtil.format("type = '{}'", qlValue(type)));
        }
        if (StrUtil.isNotBlank(startDateTime)) {
            startRowKey = StrUtil.format("{}_", DateUtil.parse(startDateTime).toString(DatePattern.PURE_DATETIME_FORMAT));
        }
        if (StrUtil.isNotBlank(stopDateTime)) {
            stopRowKey = StrUtil.format("{}_", DateUtil.parse(stopDateTime).toString(DatePattern.PURE_DATETIME_FORMAT));
        }
        if (StrUtil.isNotBlank(startRowKey) && StrUtil.isNotBlank(stopRowKey)) {
            if (order.equals(HbaseConstant.ASC)) {
                if (startRowKey.compareTo(stopRowKey) > 0) {
                    String tmp = startRowKey;
                    startRowKey = stopRowKey;
                    stopRowKey = tmp;
                }
            } else {
                if (startRowKey.compareTo(stopRowKey) < 0) {
                    String tmp = startRowKey;
                    startRowKey = stopRowKey;
                    stopRowKey = tmp;
                }
            }
        }
        if (export) {
            exportExcel(tableName, tableFamily, order, selectColumns, jws, exportName, result, conditionList, startRowKey, stopRowKey);
        } else {
            String ql = getQl(tableName, tableFamily, limit, order, selectColumns, offsetRowKey, includeOffsetRowKey, conditionList, startRowKey, stopRowKey);
            fillResult(result, ql, null);
        }
        return result;
    }
    //endregion

    //region hbase 4 数据包散点图
    @GetMapping(value = "/page/{business}_package_count")
    public ModelAndView page_package_count(@PathVariable("business") String business, Model model,
                                           String did,
                                           String startDateTime, String stopDateTime) {
        // Only did and the two times are passed on; the chart data comes from data_package_count.
        model.addAttribute("did", did);
        model.addAttribute("startDateTime", startDateTime);
        model.addAttribute("stopDateTime", stopDateTime);
        return new ModelAndView("hbase/" + business + "_package_count", model.asMap());
    }

    /**
     * Returns hourly record counts for one device as chart series: title holds one label per
     * bucket and data holds the matching count. Nothing is queried unless did, start and stop are
     * all non-blank, in which case the response carries empty lists.
     */
    @PostMapping(value = "/data/{business}_package_count")
    @ResponseBody
    public Result data_package_count(@PathVariable("business") String business, @RequestParam(required = true) String tableName,
                                     @RequestParam(required = true) String tableFamily,
                                     @RequestParam(required = true) String rowKeyPreEncodeType,
                                     String did, String startDateTime, String stopDateTime) {
        Result result = new Result();
        List<String> title = new ArrayList<>();
        List<Object> data = new ArrayList<>();
        if (StrUtil.isNotBlank(did) && StrUtil.isNotBlank(startDateTime) && StrUtil.isNotBlank(stopDateTime)) {
            try {
                // The comparison is on the raw strings before parsing, so the same instant written
                // in two different formats is not caught here.
                if (startDateTime.equals(stopDateTime)) {
                    log.trace("查询设备:{},开始时间:{},查询结束时间:{},为同一时间,不进行查询", did, startDateTime, stopDateTime);
                    result.setStatus(1001);
                    result.setMessage(StrUtil.format("查询设备:{},开始时间:{},查询结束时间:{},为同一时间,不进行查询", did, startDateTime, stopDateTime));
                } else {
                    String rowKeyPre = null;
                    if (rowKeyPreEncodeType.equals(HbaseConstant.DID_ENCODE_MD5)) {
                        rowKeyPre = SecureUtil.md5(did);
                    } else if (rowKeyPreEncodeType.equals(HbaseConstant.DID_ENCODE_REVERSE)) {
                        rowKeyPre = StrUtil.reverse(did);
                    } else if (rowKeyPreEncodeType.equals(HbaseConstant.DID_ENCODE_NONE)) {
                        rowKeyPre = did;
                    }
                    // This swap compares the input strings lexically, so it orders them correctly
                    // only when both use the same zero-padded format.
                    if (startDateTime.compareTo(stopDateTime) > 0) {
                        String temp = startDateTime;
                        startDateTime = stopDateTime;
                        stopDateTime = temp;
                    }
                    DateTime startDate = DateUtil.parse(startDateTime);
                    DateTime stopDate = DateUtil.parse(stopDateTime);
                    // The first bucket starts at the exact start time; every later bucket starts
                    // on a full hour.
                    String tempStartDate = startDate.toString();
                    String startRowKey = rowKeyPre + "_" + startDate.toString(DatePattern.PURE_DATETIME_FORMAT);
                    // Truncates to the hour. Hutool's DateTime is mutable, so setField here and
                    // offset in the loop move startDate itself.
                    startDate.setField(DateField.SECOND, 0);
                    startDate.setField(DateField.MINUTE, 0);
                    String tempEndDate;
                    String stopRowKey;
                    boolean isBefore;
                    // Example: start 10:20:30 and stop 12:05:00 on one day. Pass 1 counts 10:20:30
                    // to 10:59:59, and pass 2 counts 11:00:00 to 11:59:59. In pass 3 startDate
                    // becomes 13:00, which is not before the stop, so that bucket ends at 12:05:00
                    // and the loop exits. A stop exactly on the hour, such as 12:00:00, ends in
                    // pass 2 with a bucket of 11:00:00 to 12:00:00.
                    do {
                        // The hour-end label and key use :59:59 and the literal 5959 suffix on
                        // yyyyMMddHH.
                        tempEndDate = startDate.toString("yyyy-MM-dd HH") + ":59:59";
                        stopRowKey = rowKeyPre + "_" + startDate.toString("yyyyMMddHH") + "5959";
                        startDate.offset(DateField.HOUR_OF_DAY, 1);
                        isBefore = startDate.isBefore(stopDate);
                        // The last bucket is cut off at the real stop time instead of the end of
                        // its hour.
                        if (!isBefore) {
                            stopRowKey = rowKeyPre + "_" + stopDate.toString(DatePattern.PURE_DATETIME_FORMAT);
                            tempEndDate = stopDate.toString();
                        }
                        title.add(tempStartDate + "至" + tempEndDate);
                        // Each bucket is a separate count query over its own key range, so a long
                        // span issues one query per hour.
                        String sql = StrUtil.format("select count(*) from {}#{} where startRowKey = '{}' and stopRowKey = '{}'", tableName, tableFamily, qlValue(startRowKey), qlValue(stopRowKey));
                        long count = hbaseTool.count(sql);
                        data.add(count);
                        // The next bucket begins at the full hour that startDate was just moved
                        // to.
                        tempStartDate = startDate.toString();
                        startRowKey = rowKeyPre + "_" + startDate.toString(DatePattern.PURE_DATETIME_FORMAT);
                    } while (isBefore);
                }
            } catch (Exception e) {
                log.error(e);
                // A parse or query failure returns status 1001 with the message and stack trace.
                // Buckets counted before the failure stay in the lists and are still returned.
                result.setStatus(1001);
                result.setMessage(e.getMessage());
                result.setTrace(ExceptionUtil.stacktraceToString(e));
            }
        }
        // Double-brace HashMap subclass. The map is set on every path, including validation
        // failures and errors.
        result.setData(new HashMap<String, List>(4) {{
            put("title", title);
            put("data", data);
        }});
        return result;
    }
    //endregion

    //region hbase 5 数据包散点图
    @PostMapping(value = "/data/{business}_package_interval")
    @ResponseBody
    public Result data_package_interval(@PathVariable("business") String business, @RequestParam(required = true) String tableName,
                                        @RequestParam(required = true) String tableFamily,
                                        @RequestParam(required = true) String rowKeyPreEncodeType,
                                        String did, String startDateTime, String stopDateTime) {
        // Builds a histogram of the gaps, in seconds, between consecutive GPS times of one
        // device's rows in the order the query returns them. title holds each distinct gap and
        // data holds how often it occurred, in ascending gap order because dataMap is a TreeMap.
        Result result = new Result();
        List<String> title = new ArrayList<>();
        List<Object> data = new ArrayList<>();
        if (StrUtil.isNotBlank(did) && StrUtil.isNotBlank(startDateTime) && StrUtil.isNotBlank(stopDateTime)) {
            try {
                String rowKeyPre = null;
                if (rowKeyPreEncodeType.equals(HbaseConstant.DID_ENCODE_MD5)) {
                    rowKeyPre = SecureUtil.md5(did);
                } else if (rowKeyPreEncodeType.equals(HbaseConstant.DID_ENCODE_REVERSE)) {
                    rowKeyPre = StrUtil.reverse(did);
                } else if (rowKeyPreEncodeType.equals(HbaseConstant.DID_ENCODE_NONE)) {
                    rowKeyPre = did;
                }
                // As in data_package_count, equal raw strings stop the request with status 1001.
                if (startDateTime.equals(stopDateTime)) {
                    log.trace("查询设备:{},开始时间:{},查询结束时间:{},为同一时间,不进行查询", did, startDateTime, stopDateTime);
                    result.setStatus(1001);
                    result.setMessage(StrUtil.format("查询设备:{},开始时间:{},查询结束时间:{},为同一时间,不进行查询", did, startDateTime, stopDateTime));
                } else {
                    if (startDateTime.compareTo(stopDateTime) > 0) {
                        String temp = startDateTime;
                        startDateTime = stopDateTime;
                        stopDateTime = temp;
                    }
                    // Full keys of the form prefix_yyyyMMddHHmmss, built after the lexical swap of
                    // the input strings.
                    String startRowKey = rowKeyPre + "_" + DateUtil.parse(startDateTime).toString(DatePattern.PURE_DATETIME_FORMAT);
                    String stopRowKey = rowKeyPre + "_" + DateUtil.parse(stopDateTime).toString(DatePattern.PURE_DATETIME_FORMAT);
                    String sql = StrUtil.format("select 3014 from {}#{} where startRowKey = '{}' and stopRowKey = '{}'", tableName, tableFamily, qlValue(startRowKey), qlValue(stopRowKey));
                    // key 0 holds the previous gps time; other keys count the intervals in seconds
                    Map<Long, Long> dataMap = new TreeMap<>();
                    hbaseTool.select(sql, null, row -> {
                        // GPS_TIME is parsed as yyyyMMddHHmmss and divided by 1000, so gaps are
                        // whole seconds.
                        long gpsTime = DateUtil.parse(row.get(HbaseConstant.GPS_TIME), DatePattern.PURE_DATETIME_FORMAT).getTime() / 1000;
                        // The first row only seeds key 0, and each later row adds one to the count
                        // for its gap. Example: GPS times t, t+10, t+20 and t+25 leave {0: t+25,
                        // 5: 1, 10: 2}, which is reported as 5→1 and 10→2.
                        if (dataMap.containsKey(0L)) {
                            Long preGpsTime = dataMap.get(0L);
                            long key = gpsTime - preGpsTime;
                            Long value = dataMap.getOrDefault(key, 0L);
                            dataMap.put(key, value + 1);
                        }
                        dataMap.put(0L, gpsTime);
                    });
                    // One entry or none means only the seed or nothing was stored, so no gap can
                    // be reported and status 1001 is returned.
                    if (dataMap.size() > 1) {
                        // Removes the seed so it is not reported as a gap.
                        dataMap.remove(0L);
                        for (Map.Entry<Long, Long> entry : dataMap.entrySet()) {
                            title.add(String.valueOf(entry.getKey()));
                            data.add(entry.getValue());
                        }
                    } else {
                        log.error("{}该设备,开始时间:{},结束时间:{},查询无can有效数据", did, startDateTime, stopDateTime);
                        result.setStatus(1001);
                        result.setMessage(StrUtil.format("{}该设备,开始时间:{},结束时间:{},查询无can有效数据", did, startDateTime, stopDateTime));
                    }
                }
            } catch (Exception e) {
                log.error(e);
                result.setStatus(1001);
                result.setMessage(e.getMessage());
                result.setTrace(ExceptionUtil.stacktraceToString(e));
            }
        }
        result.setData(new HashMap<String, List>(4) {{
            put("title", title);
            put("data", data);
        }});
        return result;
    }
    //endregion

    //region hbase 6 行程段
    @PostMapping(value = "/datatable/ne_journey_info")
    @ResponseBody
    public DataTableResult datatable_ne_journey_info(@RequestParam(required = true) String tableName,
                                                     @RequestParam(required = true) String tableFamily,
                                                     @RequestParam(defaultValue = "10") Integer limit,
                                                     @RequestParam(defaultValue = "desc") String order,
                                                     @RequestParam(defaultValue = "*") String selectColumns,
                                                     String offsetRowKey, @RequestParam(defaultValue = "true") Boolean includeOffsetRowKey,
                                                     String did,
                                                     @RequestParam(required = true) String rowKeyPreEncodeType, String startDateTime, String stopDateTime,
                                                     @RequestParam(defaultValue = "false") Boolean export, @RequestHeader("jws") String jws, String exportName) {
        // Flattens journey rows. Each source row's journey column holds a JSON array of objects,
        // and every object becomes one table row with no, startTime, endTime and pointCount plus
        // the source rowKey.
        DataTableResult result = new DataTableResult();
        // Reuses datatable for key building, paging and export. With export=true datatable fills
        // no rows, so this returns a result with neither columns nor data while the export runs.
        DataTableResult sourceData = datatable(tableName, tableFamily, limit, order, selectColumns, offsetRowKey, includeOffsetRowKey, did, rowKeyPreEncodeType, startDateTime, stopDateTime, export, jws, exportName);
        if (sourceData != null && sourceData.getData() != null) {
            // Unchecked cast; fillResult stores a list of TreeMap, which fits this view.
            List<Map<String, String>> datas = (List<Map<String, String>>) sourceData.getData();
            if (CollUtil.isNotEmpty(datas)) {
                // These fixed columns replace the per-field columns that datatable collected.
                result.getColumns().add(new DataTableColumn("no", "行程段编号"));
                result.getColumns().add(new DataTableColumn("startTime", "行程开始时间"));
                result.getColumns().add(new DataTableColumn("endTime", "行程结束时间"));
                result.getColumns().add(new DataTableColumn("pointCount", "行程段有效定位点数目"));
                result.getColumns().add(new DataTableColumn("rowKey", "rowKey"));
                List<Map<String, String>> l = new ArrayList<>();
                for (Map<String, String> data : datas) {
                    List<Map<String, String>> journeyList = null;
                    try {
                        // A row whose journey value cannot be parsed is logged and adds nothing to
                        // the table.
                        journeyList = objectMapper.readValue(data.get("journey"), new TypeReference<List<Map<String, String>>>() {
                        });
                    } catch (JsonProcessingException e) {
                        log.error(e);
                    }
                    if (CollUtil.isNotEmpty(journeyList)) {
                        for (Map<String, String> journey : journeyList) {
                            l.add(new HashMap<String, String>() {{
                                put("rowKey", data.get("rowKey"));
                                put("no", journey.get("no"));
                                put("startTime", journey.get("startTime"));
                                put("endTime", journey.get("endTime"));
                                put("pointCount", journey.get("pointCount"));
                            }});
                        }
                    }
                }
                // When no journey entries were found, data stays unset on the new result.
                if (CollUtil.isNotEmpty(l)) {
                    result.setData(l);
                }
            }
        }
        return result;
    }
    //endregion

    //region hbase 7 行程段回放
    @GetMapping(value = "/page/journey_playback")
    public ModelAndView page_journey_playback(Model model,
                                              @RequestParam(required = true) String tableName,
                                              @RequestParam(required = true) String tableFamily,
                                              String rowKey, Integer no) {
        // Loads one journey's points for the map page. rowKey selects a single row, and no picks
        // the journey within that row's journeyInfo array.
        List<Map<String, String>> results = new ArrayList<>();
        // Start and stop are both set to rowKey, and only the first returned row is read.
        List<Map<String, String>> journey = hbaseTool.select(StrUtil.format("select journeyInfo from {}#{} where {}='{}' and {}='{}'",
                tableName, tableFamily,
                "startRowKey", qlValue(rowKey),
                "stopRowKey", qlValue(rowKey)));
        if (CollUtil.isNotEmpty(journey)) {
            try {
                List<List<Map<String, String>>> infoList = objectMapper.readValue(journey.get(0).get("journeyInfo"), new TypeReference<List<List<Map<String, String>>>>() {
                });
                // no is 1-based, so no=1 takes the first inner list. It must be non-null and
                // between 1 and the number of journeys.
                results = infoList.get(no - 1);
            } catch (JsonProcessingException e) {
                log.error(e);
            }
        }
        if (CollUtil.isNotEmpty(results)) {
            results.forEach(o -> {
                // wgs2BD09 receives the K2603 and then the K2602 value parsed as doubles, so every
                // point needs both. Index 0 of its result is stored as lat and index 1 as lon.
                double[] latLon = coordTransformTool.wgs2BD09(Double.parseDouble(o.get(HbaseConstant.K2603)), Double.parseDouble(o.get(HbaseConstant.K2602)));
                o.put("lon", String.valueOf(latLon[1]));
                o.put("lat", String.valueOf(latLon[0]));
            });
            try {
                // Points reach the template as a JSON string under result; when there are no
                // points the attribute is absent.
                model.addAttribute("result", objectMapper.writeValueAsString(results));
            } catch (JsonProcessingException e) {
                log.error(e);
            }
        }
        return new ModelAndView("hbase/journey_playback", model.asMap());
    }
    //endregion

    //region hbase 8 ne_journey_calendar
    @PostMapping(value = "/data/ne_journey_calendar")
    @ResponseBody
    public Result data_ne_journey_calendar(@RequestParam(required = true) String did,
                                           @RequestParam(required = true) String date) {
        // Reports the journey rows of did for the month containing date. Rows are read from
        // did_<first day> to did_<last day>, with days formatted as yyyyMMdd.
        Result result = new Result();
        if (StrUtil.isNotBlank(date)) {
            String start = DateUtil.beginOfMonth(DateUtil.parseDate(date)).toString(DatePattern.PURE_DATE_FORMAT);
            String stop = DateUtil.endOfMonth(DateUtil.parseDate(date)).toString(DatePattern.PURE_DATE_FORMAT);
            // Example: for a date in a 30-day month the bounds are did_yyyyMM01 and did_yyyyMM30,
            // with the year and month of that date.
            String ql = StrUtil.format("select journey from {}#{} where startRowKey='{}_{}' and stopRowKey='{}_{}'", HbaseConstant.JOURNEY_TABLE_NAME, HbaseConstant.JOURNEY_TABLE_FAMILY, qlValue(did), start, qlValue(did), stop);
            List<Map<String, String>> l = hbaseTool.select(ql);
            if (CollUtil.isNotEmpty(l)) {
                result.setData(l);
            } else {
                // When the month has no rows, this scans backward from the month start toward
                // did_! and takes the newest earlier key, if any.
                ql = StrUtil.format("select rowKey from {}#{} where startRowKey='{}_{}' and stopRowKey='{}_{}' order by rowKey desc limit 1", HbaseConstant.JOURNEY_TABLE_NAME, HbaseConstant.JOURNEY_TABLE_FAMILY, qlValue(did), start, qlValue(did), "!");
                l = hbaseTool.select(ql);
                if (CollUtil.isNotEmpty(l)) {
                    result.setStatus(10001);
                    String rowKey = l.get(0).get("rowKey");
                    // The part after the first underscore of that key is returned as the message,
                    // with status 10001.
                    String yyyyMMdd = rowKey.split("_")[1];
                    result.setMessage(yyyyMMdd);
                } else {
                    // Status 10000 means the device has no journey row in or before this month.
                    result.setStatus(10000);
                    result.setMessage(StrUtil.format("{} {} 无行程段信息", DateUtil.parseDate(date).toString("yyyy年MM月"), did));
                }
            }
        }
        return result;
    }
    //endregion

    //region hbase 9
    @GetMapping(value = "/page/nrmv_command")
    public ModelAndView page_nrmv_command(Model model,
                                          @RequestParam(defaultValue = "10") Integer limit,
                                          @RequestParam(defaultValue = "desc") String order,
                                          String selectColumns, String offsetRowKey, @RequestParam(defaultValue = "true") Boolean includeOffsetRowKey,
                                          String did, String startDateTime, String stopDateTime, String type) {
        // Echoes the filters, including type, into the model for the template.
        model.addAttribute("limit", limit);
        model.addAttribute("order", order);
        model.addAttribute("selectColumns", selectColumns);
        model.addAttribute("offsetRowKey", offsetRowKey);
        model.addAttribute("includeOffsetRowKey", includeOffsetRowKey.toString());
        model.addAttribute("did", did);
        model.addAttribute("startDateTime", startDateTime);
        model.addAttribute("stopDateTime", stopDateTime);
        model.addAttribute("type", type);
        return new ModelAndView("hbase/nrmv_command", model.asMap());
    }

    /**
     * Keys here have the form type_did_yyyyMMddHHmmss_. The range narrows only when type is given,
     * further by did, and the times apply only when did is also set. did is additionally always
     * sent as a column condition.
     */
    @PostMapping(value = "/datatable/nrmv_command")
    @ResponseBody
    public DataTableResult datatable_nrmv_command(@RequestParam(required = true) String tableName,
                                                  @RequestParam(required = true) String tableFamily,
                                                  @RequestParam(defaultValue = "10") Integer limit,
                                                  @RequestParam(defaultValue = "desc") String order,
                                                  @RequestParam(defaultValue = "*") String selectColumns,
                                                  String offsetRowKey, @RequestParam(defaultValue = "true") Boolean includeOffsetRowKey,
                                                  String did, String startDateTime, String stopDateTime, String type,
                                                  @RequestParam(defaultValue = "false") Boolean export,
                                                  @RequestHeader("jws") String jws, String exportName) {
        DataTableResult result = new DataTableResult();
        List<String> conditionList = new ArrayList<>();
        String startRowKey = null;
        String stopRowKey = null;
        if (StrUtil.isNotBlank(did)) {
            conditionList.add(StrUtil.format("did = '{}'", qlValue(did)));
        }
        if (StrUtil.isNotBlank(type)) {
            // With type alone the range is type_ to type_~, which covers every key with that type
            // prefix.
            startRowKey = StrUtil.format("{}_", type);
            stopRowKey = startRowKey + "~";
            if (StrUtil.isNotBlank(did)) {
                // Example: type A and did D give start A_D_ and stop A_D_~. A start time appends
                // the 14-digit time and an underscore to the start key, and a stop time rebuilds
                // the stop key as A_D_<time>_. getQl then passes both keys through qlValue.
                startRowKey = StrUtil.format("{}{}_", startRowKey, did);
                stopRowKey = startRowKey + "~";
                if (StrUtil.isNotBlank(startDateTime)) {
                    startRowKey = StrUtil.format("{}{}_", startRowKey, DateUtil.parse(startDateTime).toString(DatePattern.PURE_DATETIME_FORMAT));
                }
                if (StrUtil.isNotBlank(stopDateTime)) {
                    stopRowKey = StrUtil.format("{}_{}_{}_", type, did, DateUtil.parse(stopDateTime).toString(DatePattern.PURE_DATETIME_FORMAT));
                }
            }
        }
        if (StrUtil.isNotBlank(startRowKey) && StrUtil.isNotBlank(stopRowKey)) {
            if (order.equals(HbaseConstant.ASC)) {
                if (startRowKey.compareTo(stopRowKey) > 0) {
                    String tmp = startRowKey;
                    startRowKey = stopRowKey;
                    stopRowKey = tmp;
                }
            } else {
                if (startRowKey.compareTo(stopRowKey) < 0) {
                    String tmp = startRowKey;
                    startRowKey = stopRowKey;
                    stopRowKey = tmp;
                }
            }
        }
        if (export) {
            exportExcel(tableName, tableFamily, order, selectColumns, jws, exportName, result, conditionList, startRowKey, stopRowKey);
        } else {
            String ql = getQl(tableName, tableFamily, limit, order, selectColumns, offsetRowKey, includeOffsetRowKey, conditionList, startRowKey, stopRowKey);
            fillResult(result, ql, null);
        }
        return result;
    }
    //endregion

    //region hbase 10
    @GetMapping(value = "/page/nrmv_calculation_log")
    public ModelAndView page_nrmv_calculation_log(Model model,
                                                  @RequestParam(defaultValue = "10") Integer limit,
                                                  @RequestParam(defaultValue = "desc") String order,
                                                  String offsetRowKey, @RequestParam(defaultValue = "true") Boolean includeOffsetRowKey,
                                                  String did, String num) {
        // Echoes paging, did and num into the model for the template.
        model.addAttribute("limit", limit);
        model.addAttribute("order", order);
        model.addAttribute("offsetRowKey", offsetRowKey);
        model.addAttribute("includeOffsetRowKey", includeOffsetRowKey.toString());
        model.addAttribute("did", did);
        model.addAttribute("num", num);
        return new ModelAndView("hbase/nrmv_calculation_log", model.asMap());
    }

    /**
     * Keys have the form prefix_num_... When did is given the range runs from prefix_[num_]! to
     * prefix_[num_]~. Without did no range is set.
     */
    @PostMapping(value = "/datatable/nrmv_calculation_log")
    @ResponseBody
    public DataTableResult datatable_nrmv_calculation_log(@RequestParam(required = true) String tableName,
                                                          @RequestParam(required = true) String tableFamily,
                                                          @RequestParam(defaultValue = "10") Integer limit,
                                                          @RequestParam(defaultValue = "desc") String order,
                                                          @RequestParam(defaultValue = "*") String selectColumns,
                                                          String offsetRowKey, @RequestParam(defaultValue = "true") Boolean includeOffsetRowKey,
                                                          String did,
                                                          @RequestParam(required = true) String rowKeyPreEncodeType, String num,
                                                          @RequestParam(defaultValue = "false") Boolean export, @RequestHeader("jws") String jws, String exportName) {
        DataTableResult result = new DataTableResult();
        List<String> conditionList = new ArrayList<>();
        String startRowKey = null;
        String stopRowKey = null;
        if (StrUtil.isNotBlank(did)) {
            String rowKeyPre = null;
            if (rowKeyPreEncodeType.equals(HbaseConstant.DID_ENCODE_MD5)) {
                rowKeyPre = SecureUtil.md5(did);
            } else if (rowKeyPreEncodeType.equals(HbaseConstant.DID_ENCODE_REVERSE)) {
                rowKeyPre = StrUtil.reverse(did);
            } else if (rowKeyPreEncodeType.equals(HbaseConstant.DID_ENCODE_NONE)) {
                rowKeyPre = did;
            }
            startRowKey = StrUtil.format("{}_", rowKeyPre);
            stopRowKey = StrUtil.format("{}_", rowKeyPre);
            if (StrUtil.isNotBlank(num)) {
                startRowKey = startRowKey + num + "_";
                stopRowKey = stopRowKey + num + "_";
            }
            // '!' sorts before and '~' after digits and letters, so these bounds enclose every key
            // under the prefix, and for desc they swap below.
            startRowKey = startRowKey + "!";
            stopRowKey = stopRowKey + "~";
            if (order.equals(HbaseConstant.ASC)) {
                if (startRowKey.compareTo(stopRowKey) > 0) {
                    String tmp = startRowKey;
                    startRowKey = stopRowKey;
                    stopRowKey = tmp;
                }
            } else {
                if (startRowKey.compareTo(stopRowKey) < 0) {
                    String tmp = startRowKey;
                    startRowKey = stopRowKey;
                    stopRowKey = tmp;
                }
            }
        }
        if (export) {
            exportExcel(tableName, tableFamily, order, selectColumns, jws, exportName, result, conditionList, startRowKey, stopRowKey);
        } else {
            String ql = getQl(tableName, tableFamily, limit, order, selectColumns, offsetRowKey, includeOffsetRowKey, conditionList, startRowKey, stopRowKey);
            fillResult(result, ql, null);
        }
        return result;
    }
    //endregion

    //region hbase 11
    @GetMapping(value = "/page/interface_log")
    public ModelAndView page_interface_log(Model model,
                                           @RequestParam(defaultValue = "10") Integer limit,
                                           @RequestParam(defaultValue = "desc") String order,
                                           String selectColumns, String offsetRowKey, @RequestParam(defaultValue = "true") Boolean includeOffsetRowKey,
                                           String token,
                                           String startDateTime, String stopDateTime) {
        // Echoes paging, token and times into the model for the template.
        model.addAttribute("limit", limit);
        model.addAttribute("order", order);
        model.addAttribute("selectColumns", selectColumns);
        model.addAttribute("offsetRowKey", offsetRowKey);
        model.addAttribute("includeOffsetRowKey", includeOffsetRowKey.toString());
        model.addAttribute("token", token);
        model.addAttribute("startDateTime", startDateTime);
        model.addAttribute("stopDateTime", stopDateTime);
        return new ModelAndView("hbase/interface_log", model.asMap());
    }

    /**
     * Keys have the form token_<epoch milliseconds>. The times go through getTime instead of a
     * date pattern, so the key part is a plain millisecond count.
     */
    @PostMapping(value = "/datatable/interface_log")
    @ResponseBody
    public DataTableResult datatable_interface_log(@RequestParam(required = true) String tableName,
                                                   @RequestParam(required = true) String tableFamily,
                                                   @RequestParam(defaultValue = "10") Integer limit,
                                                   @RequestParam(defaultValue = "desc") String order,
                                                   @RequestParam(defaultValue = "*") String selectColumns,
                                                   String offsetRowKey, @RequestParam(defaultValue = "true") Boolean includeOffsetRowKey,
                                                   String token,
                                                   String startDateTime, String stopDateTime,
                                                   @RequestParam(defaultValue = "false") Boolean export, @RequestHeader("jws") String jws, String exportName) {
        DataTableResult result = new DataTableResult();
        List<String> conditionList = new ArrayList<>();
        String startRowKey = null;
        String stopRowKey = null;
        if (StrUtil.isNotBlank(token)) {
            startRowKey = StrUtil.format("{}_", token);
            if (StrUtil.isNotBlank(startDateTime)) {
                // Without a start time the key stays token_. It is a prefix of every key for that
                // token and so sorts first.
                startRowKey = StrUtil.format("{}{}", startRowKey, DateUtil.parse(startDateTime).getTime());
            }
            if (StrUtil.isNotBlank(stopDateTime)) {
                stopRowKey = StrUtil.format("{}_{}", token, DateUtil.parse(stopDateTime).getTime());
            } else {
                // Without a stop time '~' is used, which sorts above every digit.
                stopRowKey = StrUtil.format("{}_{}", token, "~");
            }
            // Example: desc with start token_ and stop token_~ swaps them, so the query runs from
            // token_~ downward.
            if (order.equals(HbaseConstant.ASC)) {
                if (startRowKey.compareTo(stopRowKey) > 0) {
                    String tmp = startRowKey;
                    startRowKey = stopRowKey;
                    stopRowKey = tmp;
                }
            } else {
                if (startRowKey.compareTo(stopRowKey) < 0) {
                    String tmp = startRowKey;
                    startRowKey = stopRowKey;
                    stopRowKey = tmp;
                }
            }
        }
        if (export) {
            exportExcel(tableName, tableFamily, order, selectColumns, jws, exportName, result, conditionList, startRowKey, stopRowKey);
        } else {
            String ql = getQl(tableName, tableFamily, limit, order, selectColumns, offsetRowKey, includeOffsetRowKey, conditionList, startRowKey, stopRowKey);
            fillResult(result, ql, null);
        }
        return result;
    }
    //endregion

    //region hbase ql 其他hbaseql查询语句
    @GetMapping(value = "/page/ql")
    public ModelAndView page_ql(Model model,
                                @RequestParam(defaultValue = "10") Integer limit,
                                @RequestParam(defaultValue = "asc") String order,
                                @RequestParam(defaultValue = "false") Boolean returnColumnTimestamp,
                                String offsetRowKey, @RequestParam(defaultValue = "true") Boolean includeOffsetRowKey,
                                String ql) {
        // Echoes the query text and paging state into the model; order defaults to asc here.
        model.addAttribute("limit", limit);
        model.addAttribute("order", order);
        model.addAttribute("returnColumnTimestamp", returnColumnTimestamp);
        model.addAttribute("offsetRowKey", offsetRowKey);
        model.addAttribute("includeOffsetRowKey", includeOffsetRowKey.toString());
        model.addAttribute("ql", ql);
        return new ModelAndView("hbase/ql", model.asMap());
    }

    /**
     * Runs a free-form query typed by the user but takes over paging and ordering. Any order by
     * and limit in the text are cut off, and the offset becomes a startRowKey condition. The key
     * bounds are swapped to suit order, and order by rowKey <order> limit <limit> is appended.
     */
    @PostMapping(value = "/datatable/ql")
    @ResponseBody
    public DataTableResult datatable_ql(@RequestParam(defaultValue = "10") Integer limit,
                                        @RequestParam(defaultValue = "asc") String order,
                                        @RequestParam(defaultValue = "false") Boolean returnColumnTimestamp,
                                        String offsetRowKey, @RequestParam(defaultValue = "true") Boolean includeOffsetRowKey,
                                        String ql) {
        DataTableResult result = new DataTableResult();
        if (StrUtil.isNotBlank(ql)) {
            // The pattern needs a space before order and is case-sensitive. Everything from the
            // first match to the end of the text is dropped, including anything written after the
            // order by clause.
            String orderBy = ReUtil.get("[ ]order[ ]+by[ ]+", ql, 0);
            if (StrUtil.isNotBlank(orderBy)) {
                ql = ql.substring(0, ql.indexOf(orderBy));
            }
            // Cut the same way as order by. The match needs a space before limit and digits after
            // it.
            String limitN = ReUtil.get("[ ]limit[ ]+[0-9]+", ql, 0);
            if (StrUtil.isNotBlank(limitN)) {
                ql = ql.substring(0, ql.indexOf(limitN));
            }
            if (StrUtil.isNotBlank(offsetRowKey)) {
                // An excluded offset is shifted with lastCharAsciiAddOne for asc or
                // lastCharAsciiSubOne for desc, the same way getQl does it.
                if (!includeOffsetRowKey) {
                    if (order.equals(HbaseConstant.ASC)) {
                        offsetRowKey = HbaseTool.lastCharAsciiAddOne(offsetRowKey);
                    } else {
                        offsetRowKey = HbaseTool.lastCharAsciiSubOne(offsetRowKey);
                    }
                }
                // Only quoted values made of letters, digits and underscores are recognized. An
                // existing startRowKey condition is replaced by the offset; otherwise the
                // condition is appended after and, or after a new where when none is found.
                String startRowKey = ReUtil.get("[ ]startRowKey[ ]*=[ ]*['][a-zA-Z0-9_]+[']", ql, 0);
                if (StrUtil.isNotBlank(startRowKey)) {
                    ql = ql.replace(startRowKey, StrUtil.format(" startRowKey = '{}'", offsetRowKey));
                } else {
                    String where = ReUtil.get("[ ]where[ ]", ql, 0);
                    if (StrUtil.isNotBlank(where)) {
                        ql = ql + StrUtil.format(" and startRowKey = '{}'", offsetRowKey);
                    } else {
                        ql = ql + StrUtil.format(" where startRowKey = '{}'", offsetRowKey);
                    }
                }
            }
            // Read again after the offset step, so the swap sees the current start key.
            String startRowKey = ReUtil.get("[ ]startRowKey[ ]*=[ ]*['][a-zA-Z0-9_]+[']", ql, 0);
            String stopRowKey = ReUtil.get("[ ]stopRowKey[ ]*=[ ]*['][a-zA-Z0-9_]+[']", ql, 0);
            if (StrUtil.isNotBlank(startRowKey) && StrUtil.isNotBlank(stopRowKey)) {
                // The extracted values keep their quotes, so the unquoted placeholders below still
                // yield quoted conditions. Example: asc with startRowKey = 'b' and stopRowKey =
                // 'a' becomes startRowKey = 'a' and stopRowKey = 'b'.
                String startRowKeyValue = ReUtil.get("['][a-zA-Z0-9_]+[']", startRowKey, 0);
                String stopRowKeyValue = ReUtil.get("['][a-zA-Z0-9_]+[']", stopRowKey, 0);
                if (order.equals(HbaseConstant.ASC)) {
                    if (startRowKeyValue.compareTo(stopRowKeyValue) > 0) {
                        String newStartRowKey = StrUtil.format(" startRowKey = {}", stopRowKeyValue);
                        String newStopRowKey = StrUtil.format(" stopRowKey = {}", startRowKeyValue);
                        ql = ql.replace(startRowKey, newStartRowKey);
                        ql = ql.replace(stopRowKey, newStopRowKey);
                    }
                } else {
                    if (startRowKeyValue.compareTo(stopRowKeyValue) < 0) {
                        String newStartRowKey = StrUtil.format(" startRowKey = {}", stopRowKeyValue);
                        String newStopRowKey = StrUtil.format(" stopRowKey = {}", startRowKeyValue);
                        ql = ql.replace(startRowKey, newStartRowKey);
                        ql = ql.replace(stopRowKey, newStopRowKey);
                    }
                }
            }
            // returnColumnTimestamp is handed through to hbaseTool.select inside fillResult.
            fillResult(result, StrUtil.format("{} order by {} {} limit {}", ql, "rowKey", order, limit), returnColumnTimestamp);
        }
        return result;
    }
    //endregion

    //region 附带方法
    private String getQl(String tableName, String tableFamily, Integer limit, String order,
                         String selectColumns, String offsetRowKey, Boolean includeOffsetRowKey, List<String> conditionList,
                         String startRowKey, String stopRowKey) {
        // Builds a query of the form select <columns> from table#family [where ...] order by
        // rowKey <order> limit <n>. It appends the key conditions to the caller's conditionList. A
        // null limit becomes Integer.MAX_VALUE, which is the case for exports.
        if (limit == null) {
            limit = Integer.MAX_VALUE;
        }
        // A non-blank offset replaces startRowKey but keeps stopRowKey, so the next page continues
        // from the last key shown up to the same end bound. An excluded offset is shifted with
        // lastCharAsciiAddOne for asc or lastCharAsciiSubOne for desc. includeOffsetRowKey must be
        // non-null whenever an offset is given.
        if (StrUtil.isNotBlank(offsetRowKey)) {
            if (includeOffsetRowKey) {
                startRowKey = offsetRowKey;
            } else {
                if (order.equals(HbaseConstant.ASC)) {
                    startRowKey = HbaseTool.lastCharAsciiAddOne(offsetRowKey);
                } else {
                    startRowKey = HbaseTool.lastCharAsciiSubOne(offsetRowKey);
                }
            }
        }
        if (StrUtil.isNotBlank(startRowKey)) {
            // Both keys are quote-checked here, which also covers keys built straight from request
            // values.
            conditionList.add(StrUtil.format("{} = '{}'", "startRowKey", qlValue(startRowKey)));
        }
        if (StrUtil.isNotBlank(stopRowKey)) {
            conditionList.add(StrUtil.format("{} = '{}'", "stopRowKey", qlValue(stopRowKey)));
        }
        // Example: with the condition did = 'x' and key bounds a and b, the clause reads where did
        // = 'x' and startRowKey = 'a' and stopRowKey = 'b'. An empty list leaves the clause empty.
        StringBuilder where = new StringBuilder();
        if (CollUtil.isNotEmpty(conditionList)) {
            where.append(" where ");
            for (int i = 0; i < conditionList.size(); i++) {
                if (i > 0) {
                    where.append(" and ");
                }
                where.append(conditionList.get(i));
            }
        }
        return StrUtil.format("select {} from {}#{} {} order by {} {} limit {}",
                selectColumns, tableName, tableFamily, where.toString(), "rowKey", order, limit);
    }

    /**
     * 拼入 ql 引号内的值：ql 无转义，含单引号的值会改变查询条件，不予查询
     */
    private String qlValue(String value) {
        // The exception is thrown before any query runs. In exportExcel it becomes status 10000;
        // in the other handlers it leaves the handler uncaught.
        if (StrUtil.contains(value, '\'')) {
            throw new IllegalArgumentException(StrUtil.format("查询条件不可含单引号：{}", value));
        }
        return value;
    }

    /**
     * Fills result for one query. A query that starts with select count( becomes one row in a
     * single total column. Otherwise each returned row adds its keys to result's columns, and its
     * parseValue copy to the data.
     */
    private void fillResult(DataTableResult result, String ql, Boolean returnColumnTimestamp) {
        // Matched on the trimmed query, in lowercase only, with one or more spaces allowed between
        // select and count(.
        String count = ReUtil.get("select[ ]+count\\(", ql.trim(), 0);
        if (StrUtil.isNotBlank(count)) {
            long total = hbaseTool.count(ql);
            DataTableColumn column = new DataTableColumn();
            column.setData("total");
            column.setTitle("总数");
            result.getColumns().add(column);
            List<Map<String, String>> datas = new ArrayList<>();
            Map<String, String> row = new HashMap<>();
            row.put("total", "" + total);
            datas.add(row);
            result.setData(datas);
        } else {
            List<Map<String, String>> datas = new ArrayList<>();
            // The null argument and returnColumnTimestamp are handed to hbaseTool.select
            // unchanged. Callers other than datatable_ql pass null for the timestamp flag.
            hbaseTool.select(ql, null, row -> {
                datas.add(row);
            }, returnColumnTimestamp);
            if (CollUtil.isNotEmpty(datas)) {
                List<TreeMap<String, String>> parseDatas = new ArrayList<>();
                for (Map<String, String> data : datas) {
                    // Columns are gathered across all rows in first-seen order, so rows with
                    // differing fields share one column list. The contains check is what keeps a
                    // key from being added twice.
                    data.forEach((k, v) -> {
                        if (StrUtil.isNotBlank(k)) {
                            DataTableColumn column = new DataTableColumn();
                            column.setData(k);
                            column.setTitle(StrUtil.format("{}({})", k, protocolSdk.getCn(k)));
                            if (!result.getColumns().contains(column)) {
                                result.getColumns().add(column);
                            }
                        }
                    });
                    parseDatas.add(protocolSdk.parseValue(data));
                }

                // When the query returns no rows, data stays unset and no columns are added.
                result.setData(parseDatas);
            }
        }
    }
    //endregion
    //endregion

    //region 远程执行方法
    @PostMapping(value = "/device/log/command")
    @ResponseBody
    public Result device_log_command(@RequestParam(required = true) String did,
                                     @RequestParam(required = true) String business) {
        Result result = new Result();
        try {
            // Posts form field dids to getDeviceLogUrl with {business} replaced. Any exception
            // returns status 10001 with a failure message.
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("dids", did);
            HttpUtil.post(getDeviceLogUrl.replace("{business}", business), paramMap);
            result.setMessage("设备日志请求成功，等待设备上传日志信息，请稍后查看。");
        } catch (Exception e) {
            log.error(e);
            result.setStatus(10001);
            result.setMessage("设备日志请求失败！");
        }
        return result;
    }

    @PostMapping(value = "/page/nrmv_re_calculation")
    public ModelAndView page_nrmv_re_calculation(Model model,
                                                 @RequestParam(required = true) String did,
                                                 @RequestParam(required = true) String startDateTime,
                                                 @RequestParam(required = true) String stopDateTime) {
        // Responds at once with a started message. The recalculation runs on a ThreadUtil worker,
        // and its outcome shows only in the logs and in the Kafka and HBase writes it makes.
        model.addAttribute("message", StrUtil.format("[{}] 重新记亩已启动，等待后台处理！", did));
        ThreadUtil.execute(() -> {
            dealPlatformCalculate(did, startDateTime, stopDateTime);
        });
        return new ModelAndView("hbase/nrmv_re_calculation", model.asMap());
    }

    //endregion


    @GetMapping(value = "/page/ruichi_{path}_alarm")
    public ModelAndView page_ruichi_history_alarm(@PathVariable("path") String path, Model model,
                                                  @RequestParam(defaultValue = "10") Integer limit,
                                                  @RequestParam(defaultValue = "desc") String order,
                                                  String selectColumns, String offsetRowKey, @RequestParam(defaultValue = "true") Boolean includeOffsetRowKey,
                                                  String did, String alarmCode, String startDateTime, String stopDateTime) {
        // Echoes the filters, including alarmCode, into the model for the template.
        model.addAttribute("limit", limit);
        model.addAttribute("order", order);
        model.addAttribute("selectColumns", selectColumns);
        model.addAttribute("offsetRowKey", offsetRowKey);
        model.addAttribute("includeOffsetRowKey", includeOffsetRowKey.toString());
        model.addAttribute("did", did);
        model.addAttribute("alarmCode", alarmCode);
        model.addAttribute("startDateTime", startDateTime);
        model.addAttribute("stopDateTime", stopDateTime);
        // The path segment picks the template hbase/ruichi_<path>_alarm.
        return new ModelAndView(StrUtil.format("hbase/ruichi_{}_alarm",path), model.asMap());
    }

    /**
     * Keys here put the time first: yyyyMMddHHmmss or yyyyMMdd, followed by _prefix when did is
     * given. Missing times default to one day ago and now. The prefix is computed before did is
     * checked, and the reverse branch turns a null did into an empty string.
     */
    @PostMapping(value = "/datatable/ruichi_{path}_alarm")
    @ResponseBody
    public DataTableResult datatable_ruichi_history_alarm(@RequestParam(required = true) String tableName,
                                                          @RequestParam(required = true) String tableFamily,
                                                          @RequestParam(defaultValue = "10") Integer limit,
                                                          @RequestParam(defaultValue = "desc") String order,
                                                          @RequestParam(defaultValue = "*") String selectColumns,
                                                          String offsetRowKey, @RequestParam(defaultValue = "true") Boolean includeOffsetRowKey,
                                                          String did,String alarmCode,
                                                          @RequestParam(required = true) String rowKeyPreEncodeType,
                                                          String startDateTime, String stopDateTime,
                                                          @RequestParam(defaultValue = "false") Boolean export,
                                                          @RequestHeader("jws") String jws, String exportName) {
        DataTableResult result = new DataTableResult();
        List<String> conditionList = new ArrayList<>();
        String startRowKey = null;
        String stopRowKey = null;
        String rowKeyPre = null;
        if (rowKeyPreEncodeType.equals(HbaseConstant.DID_ENCODE_MD5)) {
            rowKeyPre = SecureUtil.md5(did);
        } else if (rowKeyPreEncodeType.equals(HbaseConstant.DID_ENCODE_REVERSE)) {
            rowKeyPre = StrUtil.reverse(StrUtil.nullToEmpty(did));
        } else if (rowKeyPreEncodeType.equals(HbaseConstant.DID_ENCODE_NONE)) {
            rowKeyPre = did;
        }
        // Example: the reverse encoding of did abc gives the suffix _cba, so a start date-time
        // becomes <14 digits>_cba.
        if (StrUtil.isNotEmpty(did)) {
            startRowKey = StrUtil.format("_{}", rowKeyPre);
            stopRowKey = StrUtil.format("_{}", rowKeyPre);
        }else{
            startRowKey = "";
            stopRowKey = "";
        }
        if (StrUtil.isNotBlank(startDateTime)) {
            if (startDateTime.length() > 10) {
                startRowKey = StrUtil.format("{}{}", DateUtil.parse(startDateTime).toString(DatePattern.PURE_DATETIME_FORMAT), startRowKey);
            } else {
                startRowKey = StrUtil.format("{}{}", DateUtil.parse(startDateTime).toString(DatePattern.PURE_DATE_FORMAT), startRowKey);
            }
        } else {
            // No start time means the current time minus one day; no stop time means the current
            // time. Both defaults carry the did suffix as well.
            startRowKey = StrUtil.format("{}{}", DateUtil.format(DateUtil.date().offset(DateField.DAY_OF_MONTH, -1), DatePattern.PURE_DATETIME_FORMAT), startRowKey);
        }
        if (StrUtil.isNotBlank(stopDateTime)) {
            if (stopDateTime.length() > 10) {
                stopRowKey = StrUtil.format("{}{}", DateUtil.parse(stopDateTime).toString(DatePattern.PURE_DATETIME_FORMAT), stopRowKey);
            } else {
                stopRowKey = StrUtil.format("{}{}", DateUtil.parse(stopDateTime).toString(DatePattern.PURE_DATE_FORMAT), stopRowKey);
            }
        } else {
            stopRowKey = DateUtil.format(DateUtil.date(), DatePattern.PURE_DATETIME_FORMAT) + stopRowKey;
        }
        if(StrUtil.isNotEmpty(alarmCode)){
            // The alarm code is a column condition, not part of the key.
            conditionList.add(StrUtil.format("code = \'{}\'",qlValue(alarmCode)));
        }
        // After the swap, the lower key goes through lastCharAsciiSubOne and the higher key
        // through lastCharAsciiAddOne, in both directions. In asc these are start and stop; in
        // desc they are stop and start.
        if (order.equals(HbaseConstant.ASC)) {
            if (startRowKey.compareTo(stopRowKey) > 0) {
                String tmp = startRowKey;
                startRowKey = stopRowKey;
                stopRowKey = tmp;
            }
            startRowKey = HbaseTool.lastCharAsciiSubOne(startRowKey);
            stopRowKey = HbaseTool.lastCharAsciiAddOne(stopRowKey);
        } else {
            if (startRowKey.compareTo(stopRowKey) < 0) {
                String tmp = startRowKey;
                startRowKey = stopRowKey;
                stopRowKey = tmp;
            }
            stopRowKey = HbaseTool.lastCharAsciiSubOne(stopRowKey);
            startRowKey = HbaseTool.lastCharAsciiAddOne(startRowKey);
        }
        if (export) {
            exportExcel(tableName, tableFamily, order, selectColumns, jws, exportName, result, conditionList, startRowKey, stopRowKey);
        } else {
            String ql = getQl(tableName, tableFamily, limit, order, selectColumns, offsetRowKey, includeOffsetRowKey, conditionList, startRowKey, stopRowKey);
            fillResult(result, ql, null);
        }
        return result;
    }



    /**
     * Recomputes work segments for one device and time range. It reads the device's rows and
     * treats a non-"0" K4031 value as working and "0" as idle. It sends one Kafka message per
     * working stretch through finishFarmWork. A stretch that crosses either edge of the range is
     * completed by searching the table before the start or after the end.
     */
    private void dealPlatformCalculate(String did, String startDateTime, String stopDateTime) {
        // Any blank input ends the run with only an info log.
        if (StrUtil.isBlank(did) || StrUtil.isBlank(startDateTime) || StrUtil.isBlank(stopDateTime)) {
            log.info("输入请求参数缺失,当前请求参数为:设备号:[{}],开始时间:[{}],结束时间:[{}]", did, startDateTime, stopDateTime);
            return;
        }
        // Inputs must match yyyy-MM-dd HH:mm:ss. They become 14-digit yyyyMMddHHmmss strings,
        // whose string order matches time order, which the swap below relies on.
        String startTime = DateUtil.parse(startDateTime, DatePattern.NORM_DATETIME_FORMAT).toString(DatePattern.PURE_DATETIME_FORMAT);
        String endTime = DateUtil.parse(stopDateTime, DatePattern.NORM_DATETIME_FORMAT).toString(DatePattern.PURE_DATETIME_FORMAT);
        if (endTime.compareTo(startTime) < 0) {
            log.warn("输入参数中,结束时间:[{}],在开始时间:[{}],之后,交换");
            String temp = startTime;
            startTime = endTime;
            endTime = temp;
        }
        // Only devices in the Redis set are recalculated; a null answer counts as not a member.
        Boolean member = cluster.opsForSet().isMember(RedisConstant.NRMV_CALCULATE_DEVICE, did);
        log.debug("查询 redis 中平台计亩设备列表,是否包含该设备:{},查询结果:{}", did, member);
        if (!BooleanUtil.isTrue(member)) {
            log.info("查询 redis 中平台计亩设备列表,不包含该设备:{}", did);
            return;
        }
        List<Map<String, String>> dataList = getDataList(did, startTime, endTime);
        if (CollUtil.isEmpty(dataList)) {
            log.error("{}该设备,开始时间:{},结束时间:{},内无 can 数据", did, startTime, endTime);
            return;
        }
        // The first row carrying K4031 shows whether the range opens inside a working stretch.
        // Rows without the field are skipped here and in the loop below.
        Map<String, String> firstLine = null;
        for (Map<String, String> map : dataList) {
            if (map.containsKey(HbaseConstant.K4031)) {
                firstLine = map;
                break;
            }
        }
        if (null == firstLine) {
            log.error("{}该设备,开始时间:{},结束时间:{},内不包含作业开始结束标志位数据", did, startTime, endTime);
            return;
        }
        boolean startFlag = false;
        String jobStartTime = null;
        String jobEndTime = null;
        String jobFlag = firstLine.get(HbaseConstant.K4031);
        // The range started mid-work, so getFrontStartRowKey looks back for where this stretch
        // began, and the second underscore-separated part of that key becomes the start time. If
        // nothing is found, startFlag stays false and the loop starts the stretch at the first
        // working row.
        if (!"0".equals(jobFlag)) {
            String startRowKey = getFrontStartRowKey(did, HbaseConstant.formatRowKey(did, startTime));
            log.debug("查询重计算之前数据,作业开始 rowKey:{}", startRowKey);
            if (StrUtil.isNotBlank(startRowKey)) {
                jobStartTime = startRowKey.split("_")[1];
                startFlag = true;
            }
        }
        // Example: flags 0, 1, 1, 0, 1 on rows t1 to t5. t2 opens a stretch, t3 moves its end, t4
        // sends (t2, t3) and closes it. t5 opens another stretch that is still open after the
        // loop.
        for (Map<String, String> dataMap : dataList) {
            if (dataMap.containsKey(HbaseConstant.K4031)) {
                jobFlag = dataMap.get(HbaseConstant.K4031);
                if (!"0".equals(jobFlag)) {
                    if (!startFlag) {
                        startFlag = true;
                        // Start and end times prefer GPS_TIME and fall back to TIME when it is
                        // blank.
                        jobStartTime = StrUtil.blankToDefault(dataMap.get(HbaseConstant.GPS_TIME), dataMap.get(HbaseConstant.TIME));
                    }
                    jobEndTime = StrUtil.blankToDefault(dataMap.get(HbaseConstant.GPS_TIME), dataMap.get(HbaseConstant.TIME));
                } else if (startFlag) {
                    finishFarmWork(did, jobStartTime, jobEndTime);
                    startFlag = false;
                }
            }
        }
        // A stretch still open at the end of the range is closed by looking forward for its end.
        // If none is found, it is logged and nothing is sent.
        if (startFlag) {
            String endRowKey = getBackEndRowKey(did, HbaseConstant.formatRowKey(did, jobEndTime));
            log.debug("查询重计算之后数据,作业结束 rowKey:{}", endRowKey);
            if (StrUtil.isBlank(endRowKey)) {
                log.error("设备：{}，日期：{}，向后查询标志位信息为空", did, endTime);
            }else{
                jobEndTime = endRowKey.split("_")[1];
                finishFarmWork(did, jobStartTime, jobEndTime);
            }
        }
    }

    private List<Map<String, String>> getDataList(String did, String startTime, String endTime) {
        // NRMV_CALCULATION_QL is a format string that takes the start and stop keys built by
        // formatRowKey.
        String sql = StrUtil.format(HbaseConstant.NRMV_CALCULATION_QL,
                HbaseConstant.formatRowKey(did, startTime), HbaseConstant.formatRowKey(did, endTime));
        return hbaseTool.select(sql);
    }

    private void finishFarmWork(String did, String jobStartTime, String jobEndTime) {
        // The current millisecond timestamp serves as the serial number in both the Kafka message
        // and the log row key written in sendMsg.
        String serialNumber = String.valueOf(System.currentTimeMillis());
        String kafkaMsg = KafkaConstant.formatCalculationMsg(did, jobStartTime, jobEndTime, serialNumber);
        log.info("发送作业段完成数据到 kafka,作业段数据->设备号:{},作业开始时间:{},作业结束时间:{},数据日志编号:{}", did, jobStartTime, jobEndTime, serialNumber);
        sendMsg(KafkaConstant.US_NOTIFY_JOB, kafkaMsg, serialNumber, did);
    }

    private void sendMsg(String topic, String msg, String serialNumber, String did) {
        // Sends asynchronously; the log row is written from onSuccess, after the send completes.
        kafkaProducerTool.send(topic, msg, new ListenableFutureCallback<SendResult<String, String>>() {

            @Override
            public void onFailure(Throwable throwable) {

            }

            @Override
            public void onSuccess(SendResult<String, String> stringStringSendResult) {
                // Log row with type "0", the message, did and the processing time with
                // milliseconds.
                HashMap<String, String> data = new HashMap<>(4);
                data.put(HbaseConstant.CALCULATION_LOG_TABLE_TYPE, "0");
                data.put(HbaseConstant.CALCULATION_LOG_TABLE_MSG, msg);
                data.put(HbaseConstant.CALCULATION_LOG_TABLE_DID, did);
                DateTime dateTime = new DateTime();
                data.put(HbaseConstant.CALCULATION_LOG_TABLE_PROCESSING_TIME, dateTime.toString(DatePattern.NORM_DATETIME_MS_FORMAT));
                // Key of the form reversed did_serial_millis. Example: did abc and serial 123 give
                // a key starting with cba_123_.
                hbaseTool.put(HbaseConstant.CALCULATION_LOG_TABLE_NAME, HbaseConstant.CALCULATION_LOG_TABLE_FAMILY, StrUtil.reverse(did) + "_" + serialNumber + "_" + dateTime.getTime(), data);
            }
        });
    }

    /**
     * Finds where a stretch already running at endRowKey began, using the fixed farm_can#can
     * table. It first takes the newest row before endRowKey, down to did!, whose 4031 column is
     * '0', then the first row after it with '1'. It returns that row's key, or the '0' row's key
     * if no '1' follows. With no earlier '0' it falls back to the oldest row matching 4031 != '',
     * or returns null.
     */
    private String getFrontStartRowKey(String did, String endRowKey) {
        // In this desc query startRowKey is the upper bound and did! the lower one.
        String sql = StrUtil.format("select rowKey from farm_can#can where startRowKey = '{}' and stopRowKey = '{}' and 4031 = '0' order by rowKey desc limit 1",
                endRowKey, did + "!");
        List<Map<String, String>> select = hbaseTool.select(sql);
        if (CollUtil.isNotEmpty(select)) {
            String rowKey = select.get(0).get("rowKey");
            // Ascending from the idle row up to endRowKey, limit 1 yields the first '1' after that
            // row.
            sql = StrUtil.format("select rowKey from farm_can#can where startRowKey = '{}' and stopRowKey = '{}' and 4031 = '1' limit 1",
                    rowKey, endRowKey);
            select = hbaseTool.select(sql);
            if (CollUtil.isNotEmpty(select)) {
                return select.get(0).get("rowKey");
            }
            return rowKey;
        } else {
            sql = StrUtil.format("select rowKey from farm_can#can where startRowKey = '{}' and stopRowKey = '{}' and 4031 != '' limit 1",
                    did + "!", endRowKey);
            select = hbaseTool.select(sql);
            if (CollUtil.isNotEmpty(select)) {
                return select.get(0).get("rowKey");
            }
            log.error("设备：{}，向前检索开始rowKey：{}，没有查询到包含作业标志位的数据。", did, endRowKey);
            return null;
        }
    }

    /**
     * Mirror of getFrontStartRowKey looking forward. It takes the first row after startRowKey, up
     * to did~, whose 4031 column is '0', then the newest row between startRowKey and that row with
     * '1'. It returns that key, or the '0' row's key if none has '1'. With no later '0' it falls
     * back to the newest row matching 4031 != ' ', or returns null.
     */
    private String getBackEndRowKey(String did, String startRowKey) {
        String sql = StrUtil.format("select rowKey from farm_can#can where startRowKey = '{}' and stopRowKey = '{}' and 4031 = '0' limit 1",
                startRowKey, did + "~");
        List<Map<String, String>> select = hbaseTool.select(sql);
        if (CollUtil.isNotEmpty(select)) {
            String rowKey = select.get(0).get("rowKey");
            // In this desc query the idle row is the upper bound and startRowKey the lower one.
            sql = StrUtil.format("select rowKey from farm_can#can where startRowKey = '{}' and stopRowKey = '{}' and 4031 = '1' order by rowKey desc limit 1",
                    rowKey, startRowKey);
            select = hbaseTool.select(sql);
            if (CollUtil.isNotEmpty(select)) {
                return select.get(0).get("rowKey");
            }
            return rowKey;
        } else {
            // did~ is the upper bound of this descending fallback, so it returns the device's
            // newest matching row after startRowKey.
            sql = StrUtil.format("select rowKey from farm_can#can where startRowKey = '{}' and stopRowKey = '{}' and 4031 != ' ' order by rowKey desc limit 1",
                    did + "~", startRowKey);
            select = hbaseTool.select(sql);
            if (CollUtil.isNotEmpty(select)) {
                return select.get(0).get("rowKey");
            }
            log.error("设备：{}，向后检索开始rowKey：{}，没有查询到包含作业标志位的数据。", did, startRowKey);
            return null;
        }
    }
}
