/*
 * Checks the HBase query, export, statistics, journey and recalculation endpoints of
 * HbaseController. Each test puts rows straight into HbaseTool and reads the JSON or page that the
 * controller returns. setUp logs in before each test and keeps the result in sa, which query and
 * the direct xhr calls send along. Effects outside the HTTP answer are read from files under DATA
 * and stubs/data, from the calculation_log table, and from the Redis set nrmv:calculate:device
 * that the recalculation tests fill or empty first.
 */
package uml.tech.bigdata.bigdatasupportplatform;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.SecureUtil;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import sunyu.toolkit.hbase.util.HbaseTool;

import uml.tech.bigdata.bigdatasupportplatform.controller.HbaseController;
import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

/**
 * The jobs of HbaseController, through the HbaseTool stand-in's query language.
 */
class HbaseTest extends PlatformTest {
    @Autowired
    HbaseTool hbaseTool;
    @Autowired
    HbaseController hbaseController;
    @Autowired
    StringRedisTemplateExt redis;
    /**
     * Set again before each test from what login returns, and sent with every xhr request in this
     * class.
     */
    String sa;

    @BeforeEach
    void setUp() throws Exception {
        sa = login("sa@bigdata.local", "admin123", 5);
    }

    /**
     * two dids with three rows each in can_ne (md5 prefix)
     */
    private void canRows() {
        // Six rows: HB1 and HB2, each at 08:00, 09:00 and 10:00 of one day. The key starts with
        // the md5 of the did, so each did's rows sit together sorted by time; 3014 repeats the
        // time and 2601 is always 0.
        for (String did : Arrays.asList("HB1", "HB2")) {
            for (String time : Arrays.asList("20261201080000", "20261201090000", "20261201100000")) {
                hbaseTool.put("can_ne", "can", SecureUtil.md5(did) + "_" + time, row("did", did, "3014", time, "2601", "0"));
            }
        }
    }

    private MockHttpServletRequestBuilder query(String path, String table, String family, String encode, String... params) {
        MockHttpServletRequestBuilder request = xhr("/hbase/datatable/" + path, sa).param("tableName", table).param("tableFamily", family)
                .param("rowKeyPreEncodeType", encode);
        // params is read as name and value pairs; an odd count would make params[i + 1] run past
        // the end.
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        return request;
    }

    private List<String> times(String path, String table, String family, String encode, String... params) throws Exception {
        // Keeps only column 3014, which repeats each row's time, so one list shows both which rows
        // were picked and their order.
        return column(json(query(path, table, family, encode, params)), "3014");
    }

    @Test
    void canRowsByDidAndTimeRangeInBothOrders() throws Exception {
        canRows();
        // With no order given, rows come newest first, and only HB1's three rows match.
        JsonNode table = json(query("ne_can", "can_ne", "can", "md5", "did", "HB1"));
        assertThat(column(table, "3014")).containsExactly("20261201100000", "20261201090000", "20261201080000");
        assertThat(column(table, "did")).containsOnly("HB1");
        List<String> titles = new ArrayList<>();
        table.get("columns").forEach(c -> titles.add(c.get("title").asText()));
        // Column titles add a description to the column name, and 2601 cells show their value with
        // a label.
        assertThat(titles).contains("2601(定位状态)", "3014(GPS时间)");
        assertThat(column(table, "2601")).containsOnly("0(有效定位)");
        // start and stop inclusive, whichever way round the times are given
        assertThat(times("ne_can", "can_ne", "can", "md5", "did", "HB2", "order", "asc",
                "startDateTime", "2026-12-01 10:00:00", "stopDateTime", "2026-12-01 09:00:00")).containsExactly("20261201090000", "20261201100000");
        // desc with start before stop gives the same inclusive pair, 09:00 and 08:00, newest
        // first.
        assertThat(times("ne_can", "can_ne", "can", "md5", "did", "HB2", "order", "desc",
                "startDateTime", "2026-12-01 08:00:00", "stopDateTime", "2026-12-01 09:00:00")).containsExactly("20261201090000", "20261201080000");
        // limit 1 in ascending order keeps only the earliest row.
        assertThat(times("ne_can", "can_ne", "can", "md5", "did", "HB2", "order", "asc", "limit", "1")).containsExactly("20261201080000");
    }

    @Test
    void pagingGoesOnFromTheOffsetRowKeyWithOrWithoutIt() throws Exception {
        canRows();
        // The offset is HB1's middle row, 09:00.
        String offset = SecureUtil.md5("HB1") + "_20261201090000";
        // By default the offset row is included, so ascending gives 09:00 and 10:00; with
        // includeOffsetRowKey false only 10:00 is left, and descending from the offset only 08:00.
        assertThat(times("ne_can", "can_ne", "can", "md5", "did", "HB1", "order", "asc", "offsetRowKey", offset)).containsExactly("20261201090000", "20261201100000");
        assertThat(times("ne_can", "can_ne", "can", "md5", "did", "HB1", "order", "asc", "offsetRowKey", offset, "includeOffsetRowKey", "false")).containsExactly("20261201100000");
        assertThat(times("ne_can", "can_ne", "can", "md5", "did", "HB1", "order", "desc", "offsetRowKey", offset, "includeOffsetRowKey", "false")).containsExactly("20261201080000");
    }

    @Test
    void exportMailsExcelFilesOfAtMostTheBatch() throws Exception {
        canRows();
        // A batch of 2 splits HB1's three rows into two files, one with two rows and one with one,
        // which the mail count and row total below confirm.
        ReflectionTestUtils.setField(hbaseController, "exportBatch", 2);
        try {
            long now = System.currentTimeMillis();
            JsonNode answer = json(query("ne_can", "can_ne", "can", "md5", "did", "HB1", "export", "true", "exportName", "hbase-export-test"));
            // The answer comes back with a message naming the recipient, and the files reach the
            // outbox later, hence awaitMail.
            assertThat(answer.get("message").asText()).contains("sa@bigdata.local");
            File first = awaitMail("hbase-export-test", now);
            // Gives the second batch's mail time to arrive after the first one is seen.
            Thread.sleep(500);
            // Outbox names start with a millisecond time before the first _, so only mails written
            // since now and mentioning this export name are counted.
            File[] mails = new File(DATA, "outbox").listFiles(m -> Long.parseLong(m.getName().split("_")[0]) >= now && readMail(m).contains("hbase-export-test"));
            assertThat(mails).hasSize(2);
            int rows = 0;
            for (File mail : mails) {
                List<List<String>> sheet = excel(mail);
                assertThat(sheet.get(0)).contains("3014(GPS时间)", "did(设备号)");
                // Each sheet's first row is the header and is left out, so the total is 2 + 1 = 3.
                rows += sheet.size() - 1;
            }
            assertThat(rows).isEqualTo(3);
            assertThat(first).exists();
        } finally {
            // Puts the batch back to 10000 for later tests, even when an assertion above fails.
            ReflectionTestUtils.setField(hbaseController, "exportBatch", 10000);
        }
    }

    @Test
    void errorAndLogTablesFilterOnTheirOwnKeys() throws Exception {
        // Keys start with the time; the row values hold did, ip and errType to filter on.
        hbaseTool.put("ne_error_hex", "f", "20261201080000_1", row("did", "E1", "ip", "10.0.0.1", "errType", "crc"));
        hbaseTool.put("ne_error_hex", "f", "20261201090000_2", row("did", "E1", "ip", "10.0.0.2", "errType", "len"));
        hbaseTool.put("ne_error_hex", "f", "20261201100000_3", row("did", "E2", "ip", "10.0.0.1", "errType", "crc"));
        // ip and errType must both match, which leaves rows 1 and 3, newest first; row 2 differs
        // in both.
        assertThat(column(json(query("ne_error_hex", "ne_error_hex", "f", "none", "ip", "10.0.0.1", "errType", "crc")), "rowKey"))
                .containsExactly("20261201100000_3", "20261201080000_1");
        // The 08:30 to 11:00 range drops row 1 and the did filter drops row 3, leaving row 2.
        assertThat(column(json(query("ne_error_hex", "ne_error_hex", "f", "none", "did", "E1", "order", "asc",
                "startDateTime", "2026-12-01 08:30:00", "stopDateTime", "2026-12-01 11:00:00")), "rowKey")).containsExactly("20261201090000_2");

        hbaseTool.put("nrmv_error_repeat", "f", "20261201080000_1", row("did", "R1", "type", "repeat"));
        hbaseTool.put("nrmv_error_repeat", "f", "20261201090000_2", row("did", "R1", "type", "late"));
        // type late picks R1's second row.
        assertThat(column(json(query("nrmv_error_repeat", "nrmv_error_repeat", "f", "none", "did", "R1", "type", "late")), "rowKey")).containsExactly("20261201090000_2");

        // Command keys are built as type_did_time_, so a type and a did form a key prefix; the
        // unlock row and C2's row must stay out of C1's lock results.
        hbaseTool.put("nrmv_command", "f", "lock_C1_20261201080000_", row("did", "C1"));
        hbaseTool.put("nrmv_command", "f", "lock_C1_20261201090000_", row("did", "C1"));
        hbaseTool.put("nrmv_command", "f", "lock_C2_20261201090000_", row("did", "C2"));
        hbaseTool.put("nrmv_command", "f", "unlock_C1_20261201100000_", row("did", "C1"));
        // The 07:00 to 08:30 range holds only C1's 08:00 lock row.
        assertThat(column(json(query("nrmv_command", "nrmv_command", "f", "none", "type", "lock", "did", "C1", "order", "asc",
                "startDateTime", "2026-12-01 07:00:00", "stopDateTime", "2026-12-01 08:30:00")), "rowKey")).containsExactly("lock_C1_20261201080000_");
        // without a stop time: every row of the type and did, in either order, and no further
        assertThat(column(json(query("nrmv_command", "nrmv_command", "f", "none", "type", "lock", "did", "C1")), "rowKey"))
                .containsExactly("lock_C1_20261201090000_", "lock_C1_20261201080000_");
        // With a type alone, all three lock rows come back in key order, C1 before C2.
        assertThat(column(json(query("nrmv_command", "nrmv_command", "f", "none", "type", "lock", "order", "asc")), "rowKey"))
                .containsExactly("lock_C1_20261201080000_", "lock_C1_20261201090000_", "lock_C2_20261201090000_");

        // These keys start with the reversed did, to match the reverse encoding used in the query.
        hbaseTool.put("calculation_log", "f", StrUtil.reverse("CL1") + "_100_1", row("did", "CL1", "msg", "a"));
        hbaseTool.put("calculation_log", "f", StrUtil.reverse("CL1") + "_200_2", row("did", "CL1", "msg", "b"));
        // Newest first puts _200_2 (b) before _100_1 (a); num 100 keeps only the row whose key
        // carries 100.
        assertThat(column(json(query("nrmv_calculation_log", "calculation_log", "f", "reverse", "did", "CL1")), "msg")).containsExactly("b", "a");
        assertThat(column(json(query("nrmv_calculation_log", "calculation_log", "f", "reverse", "did", "CL1", "num", "100")), "msg")).containsExactly("a");

        long t = cn.hutool.core.date.DateUtil.parse("2026-12-01 08:00:00").getTime();
        // Keys are the token, _, and a millisecond time; the second row is one hour after the
        // first.
        hbaseTool.put("interface_log", "f", "tok_" + t, row("uri", "/a"));
        hbaseTool.put("interface_log", "f", "tok_" + (t + 3600000), row("uri", "/b"));
        // Only a start of 08:30 is given, so the 08:00 row is dropped and the 09:00 row, /b,
        // remains.
        assertThat(column(json(query("interface_log", "interface_log", "f", "none", "token", "tok", "order", "asc",
                "startDateTime", "2026-12-01 08:30:00")), "uri")).containsExactly("/b");

        hbaseTool.put("ruichi_alarm", "f", "20261201080000_RC1_1", row("code", "11"));
        hbaseTool.put("ruichi_alarm", "f", "20261201090000_RC1_2", row("code", "12"));
        // Keys are time, did and a sequence number; RC1 with code 12 in the 07:00 to 10:00 range
        // leaves only the second alarm.
        assertThat(column(json(query("ruichi_history_alarm", "ruichi_alarm", "f", "none", "did", "RC1", "alarmCode", "12",
                "startDateTime", "2026-12-01 07:00:00", "stopDateTime", "2026-12-01 10:00:00")), "code")).containsExactly("12");
        // without a did, any encoding of it: every device's alarms in the range
        assertThat(column(json(query("ruichi_history_alarm", "ruichi_alarm", "f", "reverse", "alarmCode", "11",
                "startDateTime", "2026-12-01 07:00:00", "stopDateTime", "2026-12-01 10:00:00")), "code")).containsExactly("11");
    }

    @Test
    void packageCountPerHourAndIntervals() throws Exception {
        // Four rows fall in the 08 hour (08:00:00, 08:00:10, 08:00:20, 08:59:59) and two after
        // 09:00 (09:00:00, 09:00:30).
        for (String time : Arrays.asList("20261202080000", "20261202080010", "20261202080020", "20261202085959", "20261202090000", "20261202090030")) {
            hbaseTool.put("farm_can", "can", "PK1_" + time, row("3014", time));
        }
        MockHttpServletRequestBuilder count = xhr("/hbase/data/nrmv_package_count", sa).param("tableName", "farm_can").param("tableFamily", "can")
                .param("rowKeyPreEncodeType", "none").param("did", "PK1").param("startDateTime", "2026-12-02 08:00:00").param("stopDateTime", "2026-12-02 09:30:00");
        JsonNode data = json(count).get("data");
        // Buckets are hourly from the start: 4 rows from 08:00 to 08:59:59 and 2 from 09:00 to
        // 09:30, and each title gives its bucket's first and last second.
        assertThat(data.get("data").toString()).isEqualTo("[4,2]");
        assertThat(data.get("title").get(0).asText()).isEqualTo("2026-12-02 08:00:00至2026-12-02 08:59:59");

        // Start and stop are given reversed here and still cover the same six rows.
        MockHttpServletRequestBuilder interval = xhr("/hbase/data/nrmv_package_interval", sa).param("tableName", "farm_can").param("tableFamily", "can")
                .param("rowKeyPreEncodeType", "none").param("did", "PK1").param("startDateTime", "2026-12-02 09:30:00").param("stopDateTime", "2026-12-02 08:00:00");
        data = json(interval).get("data");
        // The gaps in seconds between consecutive rows are 10, 10, 3579, 1 and 30; grouped by
        // length in ascending order they give titles 1, 10, 30 and 3579 with counts 1, 2, 1 and 1.
        assertThat(data.get("title").toString()).isEqualTo("[\"1\",\"10\",\"30\",\"3579\"]");
        assertThat(data.get("data").toString()).isEqualTo("[1,2,1,1]");

        // Equal start and stop gives status 1001 instead of a result.
        assertThat(json(xhr("/hbase/data/nrmv_package_interval", sa).param("tableName", "farm_can").param("tableFamily", "can")
                .param("rowKeyPreEncodeType", "none").param("did", "PK1").param("startDateTime", "2026-12-02 08:00:00")
                .param("stopDateTime", "2026-12-02 08:00:00")).get("status").asInt()).isEqualTo(1001);
    }

    @Test
    void journeysAreListedPlayedBackAndFoundByTheCalendar() throws Exception {
        // Two rows for one did in the same month: one with no journeys and one with a single
        // two-point journey.
        hbaseTool.put("journey", "ne", "JR1_20261130", row("journey", "[]"));
        hbaseTool.put("journey", "ne", "JR1_20261105", row("journey", "[{\"no\":\"1\",\"startTime\":\"20261105080000\",\"endTime\":\"20261105083000\",\"pointCount\":\"2\"}]",
                "journeyInfo", "[[{\"2602\":\"112.9\",\"2603\":\"28.2\",\"3014\":\"20261105080000\"},{\"2602\":\"113.0\",\"2603\":\"28.3\",\"3014\":\"20261105083000\"}]]"));
        // Listing the did's journeys gives one segment, from the only row that has one.
        JsonNode segments = json(query("ne_journey_info", "journey", "ne", "none", "did", "JR1"));
        assertThat(column(segments, "no")).containsExactly("1");
        assertThat(column(segments, "pointCount")).containsExactly("2");

        // Playing back segment 1 gives a page that embeds the points as escaped JSON, with the end
        // time and a lon field beginning 112.91 rather than the stored 112.9.
        String page = text(get("/hbase/page/journey_playback").param("tableName", "journey").param("tableFamily", "ne").param("rowKey", "JR1_20261105").param("no", "1"));
        assertThat(page).contains("20261105083000").contains("\\\"lon\\\":\\\"112.91");

        // A date in the rows' month lists both row keys, oldest first.
        assertThat(column(json(xhr("/hbase/data/ne_journey_calendar", sa).param("did", "JR1").param("date", "2026-11-20")), "rowKey"))
                .containsExactly("JR1_20261105", "JR1_20261130");
        // A date after the last journey answers 10001 with the date part of the latest row key as
        // its message; a date before every journey answers 10000.
        JsonNode later = json(xhr("/hbase/data/ne_journey_calendar", sa).param("did", "JR1").param("date", "2026-12-20"));
        assertThat(later.get("status").asInt()).isEqualTo(10001);
        assertThat(later.get("message").asText()).isEqualTo("20261130");
        assertThat(json(xhr("/hbase/data/ne_journey_calendar", sa).param("did", "JR1").param("date", "2026-10-20")).get("status").asInt()).isEqualTo(10000);
    }

    @Test
    void typedQueriesCountOrGetRowsInTheFormsOrderAndLimit() throws Exception {
        canRows();
        String prefix = SecureUtil.md5("HB1");
        // The range covers HB1's 08:00 to 10:00 rows, ascending, with limit 1.
        String ql = StrUtil.format("select 3014 from can_ne#can where startRowKey = '{}_20261201080000' and stopRowKey = '{}_20261201100000' order by rowKey asc limit 1", prefix, prefix);
        // count(*) counts all three rows, with start and stop both included, whatever the limit
        // is.
        JsonNode counted = json(xhr("/hbase/datatable/ql", sa).param("ql", ql.replace("select 3014", "select count(*)")).param("limit", "1"));
        assertThat(column(counted, "total")).containsExactly("3");
        // order and limit come from the form; start and stop are swapped to fit the order
        assertThat(column(json(xhr("/hbase/datatable/ql", sa).param("ql", ql).param("order", "desc").param("limit", "5")), "3014"))
                .containsExactly("20261201100000", "20261201090000", "20261201080000");
        // Excluding the 08:00 offset leaves 09:00 and 10:00 in ascending order.
        assertThat(column(json(xhr("/hbase/datatable/ql", sa).param("ql", ql).param("order", "asc").param("limit", "5")
                .param("offsetRowKey", prefix + "_20261201080000").param("includeOffsetRowKey", "false")), "3014")).containsExactly("20261201090000", "20261201100000");
        // returnColumnTimestamp adds a 3014.timestamp column holding a 13-digit millisecond time.
        assertThat(column(json(xhr("/hbase/datatable/ql", sa).param("ql", ql).param("returnColumnTimestamp", "true")), "3014.timestamp").get(0))
                .matches("[0-9]{13}");
    }

    @Test
    void deviceLogCommandReachesItsServer() throws Exception {
        File commands = new File("stubs/data/devicelog/commands.jsonl");
        // Lines present before the call; a file that does not exist yet counts as zero.
        long before = commands.exists() ? Files.readAllLines(commands.toPath()).size() : 0;
        assertThat(json(post("/hbase/device/log/command").param("did", "DL1,DL2").param("business", "nrmv")).get("status").asInt()).isZero();
        List<String> lines = Files.readAllLines(commands.toPath(), StandardCharsets.UTF_8);
        // Exactly one new line, which carries the business and the did list as they were sent.
        assertThat(lines).hasSize((int) before + 1);
        assertThat(lines.get(lines.size() - 1)).contains("\"business\": \"nrmv\"", "\"dids\": \"DL1,DL2\"");
    }

    private List<String> kafka() throws Exception {
        File log = new File(DATA, "kafka/US_NOTIFY_JOB.log");
        // One line per message logged for US_NOTIFY_JOB; a missing file means none has been
        // written yet.
        return log.exists() ? Files.readAllLines(log.toPath(), StandardCharsets.UTF_8) : new ArrayList<>();
    }

    private List<String> awaitKafka(int size) throws Exception {
        // Polls up to 50 times at 100 ms, about 5 seconds, and then returns whatever is there, so
        // callers still check the size themselves.
        for (int i = 0; i < 50 && kafka().size() < size; i++) {
            Thread.sleep(100);
        }
        return kafka();
    }

    @Test
    void reCalculationSendsEachWorkSegmentWithItsTrueEdges() throws Exception {
        // 4031 is 1 from 08:00 to 08:10 and from 08:30 to 08:50, and 0 before, between and after
        // those spans.
        String[][] rows = {{"20261203075000", "0"}, {"20261203080000", "1"}, {"20261203081000", "1"}, {"20261203082000", "0"},
                {"20261203083000", "1"}, {"20261203084000", "1"}, {"20261203085000", "1"}, {"20261203090000", "0"}};
        for (String[] r : rows) {
            hbaseTool.put("farm_can", "can", "RC9_" + r[0], row("TIME", r[0], "3014", r[0], "4031", r[1]));
        }
        // The did has to be in this Redis set for anything to be sent; the next test removes its
        // did to show the opposite.
        redis.opsForSet().add("nrmv:calculate:device", "RC9");
        int before = kafka().size();
        // The 08:00 to 08:55 range holds two spans where 4031 is 1, and each is sent with its
        // first and last row: 08:00 to 08:10 and 08:30 to 08:50.
        text(post("/hbase/page/nrmv_re_calculation").param("jws", sa).param("did", "RC9").param("startDateTime", "2026-12-03 08:00:00").param("stopDateTime", "2026-12-03 08:55:00"));
        // Messages arrive asynchronously, so the test waits for two lines past the earlier count.
        List<String> sent = awaitKafka(before + 2).subList(before, before + 2);
        assertThat(sent.get(0)).startsWith("RC9:20261203080000:20261203081000:");
        assertThat(sent.get(1)).startsWith("RC9:20261203083000:20261203085000:");
        // Gives the log rows time to be written before they are read.
        Thread.sleep(200);
        List<String> logged = new ArrayList<>();
        // calculation_log keys start with the reversed did, 9CR for RC9; ~ sorts above letters and
        // digits, so the stop key takes in every key after 9CR_.
        hbaseTool.select("select msg from calculation_log#f where startRowKey = '9CR_' and stopRowKey = '9CR_~'").forEach(r -> logged.add(r.get("msg")));
        assertThat(logged).containsAll(sent);
    }

    @Test
    void reCalculationOfADidOutsideTheSetSendsNothing() throws Exception {
        hbaseTool.put("farm_can", "can", "RC8_20261203080000", row("TIME", "20261203080000", "4031", "1"));
        // RC8 is kept out of the set, so nothing may be sent for it.
        redis.opsForSet().remove("nrmv:calculate:device", "RC8");
        int before = kafka().size();
        assertThat(text(post("/hbase/page/nrmv_re_calculation").param("jws", sa).param("did", "RC8").param("startDateTime", "2026-12-03 07:00:00")
                .param("stopDateTime", "2026-12-03 09:00:00"))).contains("RC8");
        // Waits long enough for a message that should not come, then checks that the log did not
        // grow.
        Thread.sleep(500);
        assertThat(kafka()).hasSize(before);
    }
}
