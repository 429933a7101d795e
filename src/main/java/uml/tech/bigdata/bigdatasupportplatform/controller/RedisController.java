/*
 * Web endpoints that read per-device real-time JSON, session sorted sets and location hashes from
 * Redis and show them as tables or lists. Two background jobs are driven by an uploaded Excel list
 * of device ids. The export job batches multiGet over real-time keys, builds a workbook and mails
 * it. The repair job rebuilds absent Redis entries for each device from HBase queries and mails
 * progress. For NE, refreshRealTime runs first and only its success triggers the session, run,
 * charge and lock refreshes, all sharing one query timestamp; NRMV repair rebuilds real-time,
 * session and location in one method.
 */
package uml.tech.bigdata.bigdatasupportplatform.controller;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DatePattern;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.core.util.BooleanUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.liaochong.myexcel.core.DefaultExcelBuilder;
import com.github.liaochong.myexcel.core.SaxExcelReader;
import com.github.liaochong.myexcel.utils.FileExportUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;

import sunyu.toolkit.hbase.util.HbaseTool;

import uml.tech.bigdata.bigdatasupportplatform.constant.HbaseConstant;
import uml.tech.bigdata.bigdatasupportplatform.constant.RedisConstant;
import uml.tech.bigdata.bigdatasupportplatform.pojo.datatable.DataTableColumn;
import uml.tech.bigdata.bigdatasupportplatform.pojo.datatable.DataTableResult;
import uml.tech.bigdata.bigdatasupportplatform.pojo.mysql.User;
import uml.tech.bigdata.bigdatasupportplatform.pojo.redis.LocationInfo;
import uml.tech.bigdata.bigdatasupportplatform.pojo.redis.SessionInfo;
import uml.tech.bigdata.bigdatasupportplatform.pojo.result.Result;
import uml.tech.bigdata.bigdatasupportplatform.util.JwtUtil;
import uml.tech.bigdata.sdkconfig.ProtocolSdk;
import uml.tech.bigdata.sdkmail.MailSdk;
import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

/**
 * Every handler resolves its view name as "redis/" plus a path fragment, so that fragment must
 * match a template under that folder.
 */
@Controller
@RequestMapping("/redis")
@CrossOrigin
public class RedisController {

    /**
     * Used for every Redis read and write: plain values for real-time JSON and heartbeats, sorted
     * sets for sessions, and hashes for location, lock, charge and run entries.
     */
    final StringRedisTemplateExt stringRedisTemplateExt;
    final ObjectMapper objectMapper;
    /**
     * Converts raw real-time fields via parseValue and supplies the display name shown in
     * parentheses after each field key, both in the table and in export headers.
     */
    final ProtocolSdk protocolSdk;
    /**
     * Runs the formatted query templates from HbaseConstant; each refresh below uses only the
     * first returned row.
     */
    final HbaseTool hbaseTool;
    /**
     * Turns the jws request parameter into the User whose email receives job mail; a failure there
     * is what produces status 10000 in the page model.
     */
    final JwtUtil jwtUtil;
    final MailSdk mailSdk;
    Log log = LogFactory.get();

    public RedisController(StringRedisTemplateExt stringRedisTemplateExt, ObjectMapper objectMapper, ProtocolSdk protocolSdk,
                           HbaseTool hbaseTool, JwtUtil jwtUtil, MailSdk mailSdk) {
        this.stringRedisTemplateExt = stringRedisTemplateExt;
        this.objectMapper = objectMapper;
        this.protocolSdk = protocolSdk;
        this.hbaseTool = hbaseTool;
        this.jwtUtil = jwtUtil;
        this.mailSdk = mailSdk;
    }

    /**
     * Second recipient of every job mail, sent alongside the requesting user's address.
     */
    @Value("${sa.user.email}")
    String saEmail;

    /**
     * Renders any template under redis/ named by the path segment, passing the optional did
     * through to the page.
     */
    @GetMapping("/page/{path}")
    public ModelAndView page(@PathVariable("path") String path, Model model, String did) {
        model.addAttribute("did", did);
        return new ModelAndView("redis/" + path, model.asMap());
    }

    /**
     * Also adds selectColumns so the realtime page can hand the chosen field list back to the data
     * endpoint.
     */
    @GetMapping("/page/{business}_realtime")
    public ModelAndView page_realtime(@PathVariable("business") String business, Model model, String did, String selectColumns) {
        model.addAttribute("did", did);
        model.addAttribute("selectColumns", selectColumns);
        return new ModelAndView("redis/" + business + "_realtime", model.asMap());
    }


    /**
     * Returns a two-column table, field and value, for one device's real-time record; with a blank
     * did or no stored value the columns are still set but the data list is empty.
     */
    @PostMapping("/data/realtime")
    @ResponseBody
    public DataTableResult realtime(String did, @RequestParam(required = true) String business, String selectColumns) {
        List<String> showColumns = null;
        if (StrUtil.isNotBlank(selectColumns)) {
            // Names are matched exactly against keys after parseValue, so spaces around the commas
            // in selectColumns prevent a match.
            showColumns = Arrays.asList(selectColumns.split(","));
        }
        DataTableResult result = new DataTableResult<>();
        List<DataTableColumn> columns = new ArrayList<>();
        columns.add(new DataTableColumn("k", "参数名"));
        columns.add(new DataTableColumn("v", "参数值"));
        result.setColumns(columns);

        List<Map<String, String>> l = new ArrayList<>();
        if (StrUtil.isNotBlank(did)) {
            String key;
            // Any business other than NE falls back to the NRMV key format.
            if (business.equals(HbaseConstant.NE)) {
                key = RedisConstant.formatNeRealTimeKey(did);
            } else {
                key = RedisConstant.formatNrmvRealTimeKey(did);
            }
            String value = stringRedisTemplateExt.opsForValue().get(key);
            if (StrUtil.isNotBlank(value)) {
                try {
                    Map<String, String> m = objectMapper.readValue(value, Map.class);
                    Map<String, String> cm = protocolSdk.parseValue(m);
                    // The Redis key itself becomes an extra row named key, which under a column
                    // filter appears only if key is listed.
                    cm.put("key", key);
                    if (showColumns != null) {
                        // Effectively final copy so the list can be used inside the lambda.
                        List<String> finalShowColumns = showColumns;
                        cm.forEach((k, v) -> {
                            if (finalShowColumns.contains(k)) {
                                l.add(new HashMap<String, String>() {
                                    {
                                        // Each key k is labelled as k followed by its getCn
                                        // display name in parentheses.
                                        put("k", StrUtil.format("{}({})", k, protocolSdk.getCn(k)));
                                        put("v", v);
                                    }
                                });
                            }
                        });
                    } else {
                        cm.forEach((k, v) -> {
                            l.add(new HashMap<String, String>() {
                                {
                                    put("k", StrUtil.format("{}({})", k, protocolSdk.getCn(k)));
                                    put("v", v);
                                }
                            });
                        });
                    }
                } catch (JsonProcessingException e) {
                    // A malformed JSON value is only logged, and the table comes back without
                    // rows.
                    log.error(e);
                }
            }
        }

        result.setData(l);
        return result;
    }

    /**
     * Lists the most recent sessions, highest score first; scores are epoch milliseconds, written
     * by the repair job from parsed heartbeat times, and are shown here as yyyy-MM-dd HH:mm:ss.
     */
    @PostMapping("/data/session_last")
    @ResponseBody
    public Result<List<SessionInfo>> data_session_last(@RequestParam(required = true) String business, @RequestParam(required = true) Integer limit) {
        Result<List<SessionInfo>> result = new Result<>();
        String key = null;
        // Only NE and NRMV map to a session key; for any other value key stays null.
        if (business.equals(HbaseConstant.NE)) {
            key = RedisConstant.NE_SESSION_KEY;
        } else if (business.equals(HbaseConstant.NRMV)) {
            key = RedisConstant.NRMV_SESSION_KEY;
        }
        List<SessionInfo> l = new ArrayList<>();
        // The range end is inclusive, so limit 20 reads indexes 0 to 19, at most 20 members.
        stringRedisTemplateExt.opsForZSet().reverseRangeWithScores(key, 0, limit - 1).forEach(stringTypedTuple -> {
            l.add(new SessionInfo(stringTypedTuple.getValue(), new DateTime(stringTypedTuple.getScore().longValue()).toString(DatePattern.NORM_DATETIME_FORMAT)));
        });
        result.setData(l);
        return result;
    }

    /**
     * Reads the hash named business:location; with a did it returns at most one entry, otherwise
     * every device in the hash.
     */
    @PostMapping("/data/location")
    @ResponseBody
    public Result<List<LocationInfo>> location(@RequestParam(required = true) String business, String did) {
        Result<List<LocationInfo>> result = new Result<>();
        List<LocationInfo> l = new ArrayList<>();
        HashOperations<String, String, String> hash = stringRedisTemplateExt.opsForHash();
        if (StrUtil.isNotBlank(did)) {
            String v = hash.get(StrUtil.format("{}:location", business), did);
            fillLocationInfo(l, did, v);
        } else {
            Map<String, String> entries = hash.entries(StrUtil.format("{}:location", business));
            entries.forEach((k, v) -> {
                fillLocationInfo(l, k, v);
            });
        }
        result.setData(l);
        return result;
    }

    /**
     * Expects three underscore-separated parts, GPS time, longitude and latitude in that order;
     * blank values and values with any other part count, such as two or four parts, are skipped
     * without error.
     */
    private void fillLocationInfo(List<LocationInfo> l, String k, String v) {
        if (StrUtil.isNotBlank(v)) {
            String[] s = v.split("_");
            if (s.length == 3) {
                LocationInfo i = new LocationInfo();
                i.setDid(k);
                i.setGpsTime(s[0]);
                i.setLon(s[1]);
                i.setLat(s[2]);
                l.add(i);
            }
        }
    }

    /**
     * Starts an asynchronous repair of Redis data for the devices in an uploaded sheet and
     * immediately renders the repair page with status 0 and a notice naming the user's mail
     * address.
     */
    @PostMapping("/page/{business}_repair")
    public ModelAndView data_repair(Model model, @PathVariable("business") String business,
                                    @RequestParam(value = "jws", required = true) String jws, @RequestParam(name = "file", required = false) MultipartFile file) {
        try {
            User user = jwtUtil.getUser(jws);
            model.addAttribute("status", 0);
            model.addAttribute("message", StrUtil.format("正在修复，请留意 [{}] 的邮件通知", user.getEmail()));
            // The work runs on a pool thread, so the page returns before repair starts and any
            // exception inside is only logged; with no file or an empty upload the task does
            // nothing.
            ThreadUtil.execute(() -> {
                log.info("修复环境 {}", business);
                if (null != file && !file.isEmpty()) {
                    try {
                        //读取 excel 文件中设备号
                        List<Map> didMapList = SaxExcelReader.of(Map.class).sheet(0).rowFilter(row -> row.getRowNum() > 0).read(file.getInputStream());
                        if (CollUtil.isEmpty(didMapList)) {
                            mailSdk.sendMail(Arrays.asList(
                                    saEmail,
                                    user.getEmail()
                            ), StrUtil.format("{}-修复数据文件内容设备号列表为空", business), "请再次查看上传文件！请严格按照模板文件上传.", false);
                            // Thrown inside the task, so it lands in the inner catch and is only
                            // logged; the page has already reported success.
                            throw new RuntimeException("修复数据文件内容设备号列表为空");
                        }
                        // totalSize counts every data row, including rows whose id later turns out
                        // blank.
                        int totalSize = didMapList.size();
                        Iterator<String> iterator = didMapList.stream().map(map -> map.values().iterator().next().toString()).iterator();
                        mailSdk.sendMail(Arrays.asList(
                                saEmail,
                                user.getEmail()
                        ), StrUtil.format("{}-Redis数据修复开始", business), StrUtil.format("总计修复设备:{},请耐心等待修复完成！", totalSize), true);
                        log.info("{}-Redis 数据修复开始,总结需要修复设备:{}", business, totalSize);
                        int i = 0;
                        while (iterator.hasNext()) {
                            // The counter rises before the blank check, so skipped rows still
                            // count toward progress; with 250 rows, progress mail goes out at 100
                            // and 200, then the completion mail follows.
                            i++;
                            String did = iterator.next().trim();
                            if (StrUtil.isBlank(did)) {
                                continue;
                            }
                            log.trace(StrUtil.format("准备修复 {}", did));
                            // Business values other than NE and NRMV match no case, so such a run
                            // only sends the start, progress and completion mail.
                            switch (business) {
                                case HbaseConstant.NE:
                                    // A JSON error thrown by reFlushNeRedis leaves the loop
                                    // through the outer catch, so the remaining devices are not
                                    // processed and no completion mail is sent.
                                    reFlushNeRedis(did);
                                    break;
                                case HbaseConstant.NRMV:
                                    reFlushNrmvRedis(did);
                                    break;
                            }
                            if (i % 100 == 0) {
                                mailSdk.sendMail(Arrays.asList(
                                        saEmail,
                                        user.getEmail()
                                ), StrUtil.format("{}-Redis数据修复 {}/{}", business, i, totalSize), "请耐心等待修复完成！", true);
                                log.info("{}-Redis 数据修复 {}/{}", business, i, totalSize);
                            }
                        }
                        mailSdk.sendMail(Arrays.asList(
                                saEmail,
                                user.getEmail()
                        ), StrUtil.format("{}-Redis数据修复完成", business), StrUtil.format("总计修复设备:{}", totalSize), true);
                        log.info("{}-Redis数据修复完成,总计修复设备:{}", business, totalSize);
                    } catch (Exception e) {
                        log.error(e);
                    }
                }
            });
        } catch (Exception e) {
            // Reached when the token cannot be resolved to a user; the page then shows status
            // 10000 with the exception message and no task is queued.
            log.error(e);
            model.addAttribute("status", 10000);
            model.addAttribute("message", e.getMessage());
        }
        return new ModelAndView("redis/" + business + "_repair", model.asMap());
    }

    /**
     * Same pattern as repair: resolves the user, queues exportRealTimeFile on a pool thread and
     * returns the export page at once.
     */
    @PostMapping("/page/{business}_realtime_export")
    public ModelAndView data_realtime_export(Model model, @PathVariable("business") String business,
                                             @RequestParam(value = "jws", required = true) String jws,
                                             @RequestParam("selectColumns") String selectColumns,
                                             @RequestParam(name = "file", required = false) MultipartFile file) {
        try {
            User user = jwtUtil.getUser(jws);
            model.addAttribute("status", 0);
            model.addAttribute("message", StrUtil.format("正在导出，请留意 [{}] 的邮件通知", user.getEmail()));
            ThreadUtil.execute(() -> {
                try {
                    exportRealTimeFile(business, selectColumns, file, user);
                } catch (Exception e) {
                    log.error(e);
                }
            });
        } catch (Exception e) {
            log.error(e);
            model.addAttribute("status", 10000);
            model.addAttribute("message", e.getMessage());
        }
        return new ModelAndView("redis/" + business + "_realtime_export", model.asMap());
    }

    /**
     * 导出设备文件
     *
     * @param business      业务名称
     * @param selectColumns 选择的数据字段
     * @param file          excel 文件
     * @param user          邮件通知用户信息
     */
    private void exportRealTimeFile(String business, String selectColumns, MultipartFile file, User user) throws IOException, RuntimeException {
        // Used both as the mail subject and as the prefix of the temporary workbook file name.
        String exportName = business + "-" + "实时数据批量导出";
        //读取 excel 文件中的设备号
        if (null != file && !file.isEmpty()) {
            // Header row 0 is skipped; each row's first value is the device id, mapped to an NRMV
            // key for NRMV and to an NE key for NE or any other business.
            List<String> redisRealTimeKeyList = SaxExcelReader.of(Map.class).sheet(0).rowFilter(row -> row.getRowNum() > 0).read(file.getInputStream()).stream().map(map -> {
                String did = map.values().iterator().next().toString();
                switch (business) {
                    case HbaseConstant.NRMV:
                        return RedisConstant.formatNrmvRealTimeKey(did);
                    case HbaseConstant.NE:
                    default:
                        return RedisConstant.formatNeRealTimeKey(did);
                }
            }).collect(Collectors.toList());
            // When the file has no data rows, the requester and the admin address get a mail and
            // the task ends through the exception; with no file at all nothing is sent.
            if (!CollUtil.isNotEmpty(redisRealTimeKeyList)) {
                mailSdk.sendMail(Arrays.asList(
                        saEmail,
                        user.getEmail()
                ), StrUtil.format("{}-批量导出文件内容设备号列表为空", business), "请再次查看上传文件！请严格按照模板文件上传.", false);
                throw new RuntimeException("批量导出文件内容设备号列表为空");
            }
            queryAndSaveMessage(business, selectColumns, exportName, redisRealTimeKeyList, user);
        }
    }

    /**
     * Fetches real-time JSON for the given keys, turns each record into a sheet row, writes an
     * xlsx file, mails it as an attachment and then deletes it.
     */
    private void queryAndSaveMessage(String business, String selectColumns, String exportName, List<String> redisKeyList, User user) throws IOException {
        //批量查询,每次最大批量数500
        int batch = 500;
        // size is the number of keys requested, so the logged count includes devices with no
        // stored value.
        int size = redisKeyList.size();
        log.info("{}-批量导出 Redis 实时数据开始,总计导出设备数:{}", business, size);
        //存储实时数据缓存信息
        List<Map> dataList = new ArrayList<>(size);
        //Excel 表头
        Map<String, String> titleMap = new LinkedHashMap<>();
        //判断用户导出哪些字段
        boolean flag = StrUtil.isNotBlank(selectColumns);
        // With selected columns the header is fixed up front: did first, then each column in the
        // order given.
        if (flag) {
            String[] columns = selectColumns.split(",");
            titleMap.put("did", "设备号");
            for (String column : columns) {
                titleMap.put(column, column);
            }
        }
        // CollUtil.split makes chunks of at most 500, so 1234 keys become three multiGet calls of
        // 500, 500 and 234 keys.
        CollUtil.split(redisKeyList, batch).forEach(keys -> {
            List<String> realTimeList = stringRedisTemplateExt.opsForValue().multiGet(keys);
            if (CollUtil.isNotEmpty(realTimeList)) {
                for (String realTime : realTimeList) {
                    // multiGet yields null for keys that do not exist; those and blank values are
                    // skipped, so absent devices produce no row.
                    if (StrUtil.isNotBlank(realTime)) {
                        try {
                            Map<String, String> realTimeMessageMap = objectMapper.readValue(realTime, new TypeReference<Map<String, String>>() {
                            });
                            if (MapUtil.isNotEmpty(realTimeMessageMap)) {
                                //如果 flag 为 true , 则表明用户选择了列信息.
                                if (flag) {
                                    // Every row gets every header key, with an empty string for
                                    // fields the record lacks; the did column is filled only if
                                    // the stored JSON itself has a did field.
                                    Map<String, String> tempMap = new HashMap<>(titleMap.size());
                                    for (String key : titleMap.keySet()) {
                                        tempMap.put(key, realTimeMessageMap.getOrDefault(key, ""));
                                    }
                                    dataList.add(tempMap);
                                } else {
                                    // Without a selection the header grows as records are read,
                                    // collecting the union of all keys in first-seen order, and
                                    // each row is the full parsed map.
                                    for (String key : realTimeMessageMap.keySet()) {
                                        titleMap.put(key, key);
                                    }
                                    dataList.add(realTimeMessageMap);
                                }
                            }
                        } catch (JsonProcessingException e) {
                            // A record that fails to parse is skipped and the rest of the batch
                            // continues.
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        //清除 redis key 腾出内存空间
        redisKeyList.clear();
        //处理 Excel 头部信息
        for (Map.Entry<String, String> entry : titleMap.entrySet()) {
            String key = entry.getKey();
            // Keys stay as field identifiers for cell lookup while their header text becomes the
            // key followed by its display name in parentheses; LinkedHashMap keeps the column
            // order.
            entry.setValue(StrUtil.format("{}({})", key, protocolSdk.getCn(key)));
        }
        // titles and fieldDisplayOrder come from the same map, so header text and cell values line
        // up column for column.
        Workbook workbook = DefaultExcelBuilder.of(Map.class).titles(new ArrayList<>(titleMap.values())).fieldDisplayOrder(new ArrayList<>(titleMap.keySet())).build(dataList);
        //清除 行信息
        dataList.clear();
        // Relative path, so the file lands in the process working directory; the random suffix
        // keeps concurrent exports with the same name apart.
        File tempFile = new File(StrUtil.format("{}_{}.xlsx", exportName, IdUtil.fastSimpleUUID()));
        try {
            FileExportUtil.export(workbook, tempFile);
            mailSdk.sendMail(Arrays.asList(
                    saEmail,
                    user.getEmail()
            ), exportName, StrUtil.format("导出时间：{}", new DateTime().toString(DatePattern.NORM_DATETIME_FORMAT)), true, tempFile);
            log.info("{}-批量导出 Redis 实时数据完成,总计导出设备数:{}", business, size);
        } finally {
            // Deleted in finally, so the file is removed whether or not writing or mailing throws.
            FileUtil.del(tempFile);
        }
    }

    /**
     * 刷新 ne redis 中的数据
     */
    private void reFlushNeRedis(String did) throws JsonProcessingException {
        // NE query templates take the MD5 hex of the device id rather than the raw id.
        String didMd5 = SecureUtil.md5(did);
        String realTimeKey = RedisConstant.formatNeRealTimeKey(did);
        //判断 ne 是否存在
        Boolean hasKey = stringRedisTemplateExt.hasKey(realTimeKey);
        //如果 ne 实时信息存在
        if (BooleanUtil.isTrue(hasKey)) {
            String realTimeMsg = stringRedisTemplateExt.opsForValue().get(realTimeKey);
            log.trace(StrUtil.format("redis信息 {}", realTimeMsg));
            // When the key exists the stored record is only patched with ICCID and no other NE
            // entry is touched; stored JSON that fails to parse throws out to the caller.
            Map<String, String> realTimeMap = objectMapper.readValue(realTimeMsg, Map.class);
            //如果实时信息中，不存在 ICCID,在 can 表中获取
            if (!realTimeMap.containsKey(RedisConstant.ICCID)) {
                // This branch takes a fresh timestamp for the ICCID query.
                String iccid = getICCID(did, didMd5, new DateTime().toString(DatePattern.PURE_DATETIME_FORMAT));
                if (StrUtil.isNotBlank(iccid)) {
                    realTimeMap.put(RedisConstant.ICCID, iccid);
                    // The whole map is written back with the ICCID added, replacing the stored
                    // value.
                    stringRedisTemplateExt.opsForValue().set(realTimeKey, objectMapper.writeValueAsString(realTimeMap));
                    log.trace("刷新redis中{}设备 ICCID:{}", did, iccid);
                }
            }
        } else {
            //获取设备实时数据并刷到 redis 中
            String nowTime = new DateTime().toString(DatePattern.PURE_DATETIME_FORMAT);
            // One timestamp is shared by every query in this rebuild, so all of them cut off at
            // the same moment; the follow-up refreshes run only when the real-time record was
            // written.
            boolean b = refreshRealTime(did, didMd5, nowTime);
            // 实时数据已写入 redis
            if (b) {
                // 刷新心跳 ne:session
                refreshHeartbeat(did, didMd5, nowTime);

                // 刷新运行信息
                refreshRun(did, didMd5, nowTime);

                // 刷新充电信息
                refreshCharge(did, didMd5, nowTime);

                // 刷新 ne:lock (锁车)
                refreshLock(did, didMd5, nowTime);
            }
        }
    }

    /**
     * 刷新 ne:lock 中 的 lock 信息
     */
    private void refreshLock(String did, String didMd5, String nowTime) {
        // The template receives md5, timestamp, md5 in that order; every NE query here uses the
        // same argument layout.
        String sql = StrUtil.format(HbaseConstant.NE_LOCK_QL, didMd5, nowTime, didMd5);
        log.trace("hbase 查询语句 {}", sql);
        List<Map<String, String>> select = hbaseTool.select(sql);
        if (CollUtil.isNotEmpty(select)) {
            Map<String, String> map = select.get(0);
            log.trace("hbase信息 {}", map.toString());
            // The row key's second underscore-separated part is taken as GPS time and stored as
            // the hash value.
            String gpsTime = map.get("rowKey").split("_")[1];
            // K3202 wins; K3203 is used only when K3202 is blank or absent.
            String lock = StrUtil.blankToDefault(map.get(HbaseConstant.K3202), map.get(HbaseConstant.K3203));
            if (StrUtil.isNotBlank(lock)) {
                // Value 1 records the device in the lock hash, any other non-blank value removes
                // it, and a blank value leaves the hash unchanged.
                if ("1".equals(lock)) {
                    stringRedisTemplateExt.opsForHash().put(RedisConstant.LOCK_KEY, did, gpsTime);
                    log.trace(StrUtil.format("修复 {} 锁车信息成功", did));
                } else {
                    stringRedisTemplateExt.opsForHash().delete(RedisConstant.LOCK_KEY, did);
                    log.trace(StrUtil.format("删除 {} 锁车信息成功", did));
                }
            }
        } else {
            log.trace("hbase中未查到 {} 包含 3202 或 3203 的锁车信息", did);
        }
    }

    /**
     * 刷新 ne:charge 中 的 charge 信息
     */
    private void refreshCharge(String did, String didMd5, String nowTime) {
        String sql = StrUtil.format(HbaseConstant.NE_CHARGE_QL, didMd5, nowTime, didMd5);
        log.trace("hbase 查询语句 {}", sql);
        List<Map<String, String>> select = hbaseTool.select(sql);
        if (CollUtil.isNotEmpty(select)) {
            Map<String, String> map = select.get(0);
            log.trace("hbase信息 {}", map.toString());
            String charge = map.get(HbaseConstant.K2202);
            String gpsTime = map.get("rowKey").split("_")[1];
            // For a yyyyMMddHHmmss string, characters 8 and 9 are the hour, and a leading zero is
            // dropped: 09 becomes 9, 00 becomes 0, 14 stays 14.
            String hour = gpsTime.substring(8, 10);
            if (hour.startsWith("0")) {
                hour = hour.substring(1);
            }
            if (StrUtil.isNotBlank(charge)) {
                // Charging writes both the hourly hash and the current hash; otherwise only the
                // current entry is removed and hourly records remain.
                if ("1".equals(charge)) {
                    //按小时记录设备充电信息
                    stringRedisTemplateExt.opsForHash().put(RedisConstant.formatNeChargeKey(hour), did, gpsTime);
                    //实时设备充电信息
                    stringRedisTemplateExt.opsForHash().put(RedisConstant.NE_CHARGE_KEY, did, gpsTime);
                    log.trace(StrUtil.format("修复 {} 充电信息成功", did));
                } else {
                    //设备未在充电
                    stringRedisTemplateExt.opsForHash().delete(RedisConstant.NE_CHARGE_KEY, did);
                    log.trace(StrUtil.format("删除 {} 充电信息成功", did));
                }
            }
        } else {
            log.trace("hbase中未查到 {} 包含 2202 的充电信息", did);
        }
    }

    /**
     * 刷新按小时记录的 run 信息
     */
    private void refreshRun(String did, String didMd5, String nowTime) {
        String sql = StrUtil.format(HbaseConstant.NE_RUN_QL, didMd5, nowTime, didMd5);
        log.trace("hbase 查询语句 {}", sql);
        List<Map<String, String>> select = hbaseTool.select(sql);
        if (CollUtil.isNotEmpty(select)) {
            Map<String, String> map = select.get(0);
            log.trace("hbase信息 {}", map.toString());
            // Speed comes from K3040, or from K2204 when that is blank.
            String speed = StrUtil.blankToDefault(map.get(HbaseConstant.K3040), map.get(HbaseConstant.K2204));
            String gpsTime = map.get("rowKey").split("_")[1];
            String hour = gpsTime.substring(8, 10);
            if (hour.startsWith("0")) {
                hour = hour.substring(1);
            }
            // Only a numeric speed above zero marks the device as running for that hour; zero,
            // negative or non-numeric speed writes nothing and deletes nothing.
            if (NumberUtil.isNumber(speed) && NumberUtil.parseNumber(speed).doubleValue() > 0) {
                stringRedisTemplateExt.opsForHash().put(RedisConstant.formatNeRunKey(hour), did, gpsTime);
                log.trace(StrUtil.format("修复 {} 运行信息成功", did));
            }
        } else {
            log.trace("hbase中未查到 {} 包含 3040 或 2204 的车辆速度信息", did);
        }
    }

    /**
     * 刷新 ne:session key 中的最新会话
     */
    private void refreshHeartbeat(String did, String didMd5, String nowTime) {
        String sql = StrUtil.format(HbaseConstant.NE_SESSION_QL, didMd5, nowTime, didMd5);
        log.trace("hbase 查询语句 {}", sql);
        List<Map<String, String>> select = hbaseTool.select(sql);
        if (CollUtil.isNotEmpty(select)) {
            log.trace("hbase信息 {}", select.get(0).toString());
            // TIME must be yyyyMMddHHmmss; it is parsed to epoch milliseconds for the sorted-set
            // score, which data_session_last reads back as a date.
            String lastTime = select.get(0).get(HbaseConstant.TIME);
            if (StrUtil.isNotBlank(lastTime)) {
                //redis ne:session key 添加元素
                stringRedisTemplateExt.opsForZSet().add(RedisConstant.NE_SESSION_KEY, did, DateUtil.parse(lastTime, DatePattern.PURE_DATETIME_FORMAT).getTime());
                // The raw TIME string is also stored under the per-device heartbeat key.
                stringRedisTemplateExt.opsForValue().set(RedisConstant.formatNeHeartbeatKey(did), lastTime);
                log.trace(StrUtil.format("修复 {} 心跳数据成功", did));
            }
        } else {
            log.trace("hbase中未查到 {} 包含 TIME 的信息", did);
        }
    }

    /**
     * 刷新 实时数据
     *
     * @return 实时数据是否成功写入 redis, true 成功 , 反之 false
     */
    private boolean refreshRealTime(String did, String didMd5, String nowTime) {
        // Stores the latest NE row as real-time JSON, adding ICCID from a separate query when the
        // row lacks it, then tries to record the location.
        String sql = StrUtil.format(HbaseConstant.NE_REAL_TIME_QL, didMd5, nowTime, didMd5);
        log.trace("hbase 查询语句 {}", sql);
        List<Map<String, String>> select = hbaseTool.select(sql);
        Map<String, String> realTimeMap;
        if (CollUtil.isNotEmpty(select)) {
            log.trace("hbase信息 {}", select.get(0).toString());
            realTimeMap = select.get(0);
            try {
                if (!realTimeMap.containsKey(RedisConstant.ICCID)) {
                    String iccid = getICCID(did, didMd5, nowTime);
                    if (StrUtil.isNotBlank(iccid)) {
                        realTimeMap.put(RedisConstant.ICCID, iccid);
                    }
                }
                // Written before the location step, so the real-time record exists even when no
                // location can be stored.
                stringRedisTemplateExt.opsForValue().set(RedisConstant.formatNeRealTimeKey(did), objectMapper.writeValueAsString(realTimeMap));
                log.trace(StrUtil.format("修复 {} 实时数据成功", did));
                // If either coordinate is missing, a second query fetches the last row with
                // coordinates; when it returns rows, realTimeMap now refers to that row and the
                // stored record is not changed.
                if (!realTimeMap.containsKey(HbaseConstant.K2602) || !realTimeMap.containsKey(HbaseConstant.K2603)) {
                    //重新查询经纬度的最后一条
                    sql = StrUtil.format(HbaseConstant.NE_LON_LAT_QL, didMd5, nowTime, didMd5);
                    log.trace("hbase 查询语句 {}", sql);
                    select = hbaseTool.select(sql);
                    if (CollUtil.isNotEmpty(select)) {
                        realTimeMap = select.get(0);
                    }
                }
                String lon = realTimeMap.get(HbaseConstant.K2602);
                String lat = realTimeMap.get(HbaseConstant.K2603);
                if (StrUtil.isNotBlank(lon) && StrUtil.isNotBlank(lat) && NumberUtil.isNumber(lon) && NumberUtil.isNumber(lat)) {
                    // GPS time is the second part of the row key of whichever row supplied the
                    // coordinates.
                    String gpsTime = realTimeMap.get("rowKey").split("_")[1];
                    stringRedisTemplateExt.opsForHash().put(RedisConstant.NE_LOCATION, did, RedisConstant.formatLocationValue(gpsTime, lon, lat));
                } else {
                    // Missing or non-numeric coordinates are logged, but the method still returns
                    // true, so the other refreshes still run.
                    log.error("{}设备查询经纬度信息异常,查询 hbase 数据信息:{}", did, objectMapper.writeValueAsString(realTimeMap));
                }
            } catch (JsonProcessingException e) {
                log.trace(e.getMessage());
                // On false the caller skips the session, run, charge and lock refreshes.
                return false;
            }
        } else {
            log.trace("hbase中未查到 {} 已定位的信息", did);
            return false;
        }
        return true;
    }

    /**
     * Returns the ICCID from the first row of the ICCID query, or null when no row or a blank
     * value comes back.
     */
    private String getICCID(String did, String didMd5, String nowTime) {
        String sql = StrUtil.format(HbaseConstant.NE_ICCID_QL, didMd5, nowTime, didMd5);
        log.trace(StrUtil.format("hbase 查询语句 {}", sql));
        List<Map<String, String>> select = hbaseTool.select(sql);
        if (CollUtil.isNotEmpty(select)) {
            log.trace(StrUtil.format("hbase信息 {}", select.get(0).toString()));
            String iccId = select.get(0).get(RedisConstant.ICCID);
            if (StrUtil.isNotBlank(iccId)) {
                return iccId;
            }
        } else {
            log.trace("hbase中未查到 {} ICCID的信息", did);
        }
        return null;
    }

    /**
     * 刷新 nrmv redis 中的数据
     */
    private void reFlushNrmvRedis(String did) {
        // NRMV keys and queries use the raw device id, not an MD5; only absent real-time keys are
        // rebuilt, and an existing record is left as is, unlike NE where a missing ICCID is filled
        // in.
        String realTimeKey = RedisConstant.formatNrmvRealTimeKey(did);
        //判断 nrmv 是否存在
        Boolean hasKey = stringRedisTemplateExt.hasKey(realTimeKey);
        //如果 nrmv 实时信息不存在
        if (!BooleanUtil.isTrue(hasKey)) {
            //获取设备 实时数据 并刷到 redis 中
            String nowTime = new DateTime().toString(DatePattern.PURE_DATETIME_FORMAT);
            // The template receives did, timestamp, did in that order.
            String sql = StrUtil.format(HbaseConstant.NRMV_REAL_TIME_QL, did, nowTime, did);
            log.trace(StrUtil.format("hbase 查询语句 {}", sql));
            List<Map<String, String>> select = hbaseTool.select(sql);
            Map<String, String> realTimeMap;
            if (CollUtil.isNotEmpty(select)) {
                realTimeMap = select.get(0);
                log.trace("hbase信息 {}", realTimeMap.toString());
                try {
                    stringRedisTemplateExt.opsForValue().set(realTimeKey, objectMapper.writeValueAsString(realTimeMap));
                    // The session score uses GPS_TIME, or TIME when that is blank, parsed as
                    // yyyyMMddHHmmss into epoch milliseconds.
                    String gpsTime = StrUtil.blankToDefault(realTimeMap.get(HbaseConstant.GPS_TIME), realTimeMap.get(HbaseConstant.TIME));
                    stringRedisTemplateExt.opsForZSet().add(RedisConstant.NRMV_SESSION_KEY, did, DateUtil.parse(gpsTime, DatePattern.PURE_DATETIME_FORMAT).getTime());
                    log.trace("修复 {} 实时数据以及心跳信息成功", did);

                    // A second query for the last located row runs when K2601 is anything but the
                    // string 0, including absent, or when either coordinate is missing.
                    if (!"0".equals(realTimeMap.get(HbaseConstant.K2601)) || !realTimeMap.containsKey(HbaseConstant.K2602) || !realTimeMap.containsKey(HbaseConstant.K2603)) {
                        //重新查询已定位经纬度的最后一条
                        sql = StrUtil.format(HbaseConstant.NRMV_LON_LAT_QL, did, nowTime, did);
                        log.trace("hbase 查询语句 {}", sql);
                        select = hbaseTool.select(sql);
                        if (CollUtil.isNotEmpty(select)) {
                            realTimeMap = select.get(0);
                        }
                    }
                    String lon = realTimeMap.get(HbaseConstant.K2602);
                    String lat = realTimeMap.get(HbaseConstant.K2603);
                    if (StrUtil.isNotBlank(lon) && StrUtil.isNotBlank(lat) && NumberUtil.isNumber(lon) && NumberUtil.isNumber(lat)) {
                        // gpsTime is reassigned from the row key of the row that supplied the
                        // coordinates, so the location value can carry a different time from the
                        // session score.
                        gpsTime = realTimeMap.get("rowKey").split("_")[1];
                        stringRedisTemplateExt.opsForHash().put(RedisConstant.NRMV_LOCATION, did, RedisConstant.formatLocationValue(gpsTime, lon, lat));
                    } else {
                        log.error("{}设备查询经纬度信息异常,查询 hbase 数据信息:{}", did, objectMapper.writeValueAsString(realTimeMap));
                    }
                } catch (JsonProcessingException e) {
                    // If serialization fails at the first write, Redis is left untouched for this
                    // device and the exception is only traced.
                    log.trace(e.getMessage());
                }
            } else {
                log.trace(StrUtil.format("hbase中未查到 {} 已定位的信息", did));
            }
        } else {
            log.trace("redis 中 {} 设备实时信息已存在", did);
        }
    }
}
