/*
 * Checks the /redis read endpoints, the public /api/realtime answer, and the Excel-driven repair
 * and export jobs that mail their results. Tests write Redis keys directly, or HBase rows through
 * HbaseTool for the repairs. They then call the endpoint and compare the answer or what Redis
 * holds afterwards. clear removes every per-device key and hash field a repair can write, so a
 * test can assert that something was not written. canNe stores a can_ne row keyed by the MD5 of
 * the did and the time. The local upload helper posts the did list and waits for the named mail.
 */
package uml.tech.bigdata.bigdatasupportplatform;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import cn.hutool.core.date.DateUtil;
import cn.hutool.crypto.SecureUtil;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import sunyu.toolkit.hbase.util.HbaseTool;

import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

/**
 * The jobs of RedisController and ApiController.
 */
class RedisTest extends PlatformTest {
    @Autowired
    StringRedisTemplateExt redis;
    @Autowired
    HbaseTool hbaseTool;
    /**
     * JWT of the sa account, renewed in setUp before every test.
     */
    String sa;

    @BeforeEach
    void setUp() throws Exception {
        sa = login("sa@bigdata.local", "admin123", 5);
    }

    /**
     * For each did, removes the three string keys, its member in both session sorted sets, and its
     * field in the six hashes the repairs write.
     */
    private void clear(String... dids) {
        for (String did : dids) {
            redis.delete(Arrays.asList("ne:realtime:" + did, "farm:realtime:" + did, "ne:heartbeat:" + did));
            redis.opsForZSet().remove("ne:session", did);
            redis.opsForZSet().remove("farm:session", did);
            for (String hash : Arrays.asList("ne:location", "nrmv:location", "ne:charge", "ne:lock", "ne:charge:8", "ne:run:8")) {
                redis.opsForHash().delete(hash, did);
            }
        }
    }

    private void canNe(String did, String time, String... kv) {
        // The row key is md5(did), an underscore and the time; kv gives the can family's columns
        // as name/value pairs.
        hbaseTool.put("can_ne", "can", SecureUtil.md5(did) + "_" + time, row(kv));
    }

    /**
     * Turns a key/value table answer into k=v strings so whole answers can be compared in order.
     */
    private List<String> kv(JsonNode table) {
        List<String> l = new ArrayList<>();
        table.get("data").forEach(r -> l.add(r.get("k").asText() + "=" + r.get("v").asText()));
        return l;
    }

    /**
     * Overloads the base upload for the repair pages, sending selectColumns empty; now is taken
     * before the post so only newer mails count.
     */
    private File upload(String path, String subject, String... dids) throws Exception {
        long now = System.currentTimeMillis();
        // The immediate answer must contain [0] before the mail is awaited.
        assertThat(upload("/redis/page/" + path, xlsx(dids), "jws", sa, "selectColumns", "")).contains("[0]");
        return awaitMail(subject, now);
    }

    @Test
    void realtimeListsAllFieldsOrTheSelectedOnes() throws Exception {
        redis.opsForValue().set("ne:realtime:RT1", "{\"2602\":\"112.9\",\"2603\":\"28.2\",\"2601\":\"0\"}");
        redis.opsForValue().set("farm:realtime:RT2", "{\"2602\":\"113.1\",\"4031\":\"1\"}");
        // Without selectColumns, every field comes back sorted by code with its label, and coded
        // values are decoded (2601 = 0 gives 有效定位). A final key() row names the Redis key that was
        // read.
        assertThat(kv(json(xhr("/redis/data/realtime", sa).param("business", "ne").param("did", "RT1"))))
                .containsExactly("2601(定位状态)=0(有效定位)", "2602(经度)=112.9", "2603(纬度)=28.2", "key()=ne:realtime:RT1");
        // Business nrmv reads the farm:realtime prefix, and selectColumns 4031 limits the answer
        // to that one field.
        assertThat(kv(json(xhr("/redis/data/realtime", sa).param("business", "nrmv").param("did", "RT2").param("selectColumns", "4031"))))
                .containsExactly("4031(作业标志)=1(作业)");
    }

    @Test
    void sessionsComeNewestFirst() throws Exception {
        redis.delete("farm:session");
        // Scores are epoch milliseconds. limit 2 takes the two highest, S2 then S3, and prints
        // them as yyyy-MM-dd HH:mm:ss.
        redis.opsForZSet().add("farm:session", "S1", DateUtil.parse("2026-12-01 08:00:00").getTime());
        redis.opsForZSet().add("farm:session", "S2", DateUtil.parse("2026-12-03 08:00:00").getTime());
        redis.opsForZSet().add("farm:session", "S3", DateUtil.parse("2026-12-02 08:00:00").getTime());
        JsonNode data = json(xhr("/redis/data/session_last", sa).param("business", "nrmv").param("limit", "2")).get("data");
        assertThat(data.toString()).isEqualTo("[{\"did\":\"S2\",\"time\":\"2026-12-03 08:00:00\"},{\"did\":\"S3\",\"time\":\"2026-12-02 08:00:00\"}]");
    }

    @Test
    void locationsOfOneOrEveryDevice() throws Exception {
        redis.delete("nrmv:location");
        // Values are gpsTime_lon_lat. L3's value does not split that way and is left out, so the
        // all-devices answer has 2 entries.
        redis.opsForHash().put("nrmv:location", "L1", "20261201080000_112.9_28.2");
        redis.opsForHash().put("nrmv:location", "L2", "20261202080000_113.1_27.8");
        redis.opsForHash().put("nrmv:location", "L3", "broken");
        JsonNode one = json(xhr("/redis/data/location", sa).param("business", "nrmv").param("did", "L2")).get("data");
        assertThat(one.toString()).isEqualTo("[{\"did\":\"L2\",\"gpsTime\":\"20261202080000\",\"lon\":\"113.1\",\"lat\":\"27.8\"}]");
        assertThat(json(xhr("/redis/data/location", sa).param("business", "nrmv")).get("data")).hasSize(2);
    }

    @Test
    void realtimeApiAnswersTheRecordOrWhyNot() throws Exception {
        redis.opsForValue().set("farm:realtime:API1", "{\"2602\":\"113.1\"}");
        redis.delete("ne:realtime:API2");
        // nrmv maps to farm:realtime; an unknown business answers status 10000, and a did with no
        // record answers 10002.
        assertThat(json(get("/api/realtime/nrmv/API1")).get("data").get("2602").asText()).isEqualTo("113.1");
        assertThat(json(get("/api/realtime/car/API1")).get("status").asInt()).isEqualTo(10000);
        assertThat(json(get("/api/realtime/ne/API2")).get("status").asInt()).isEqualTo(10002);
    }

    @Test
    void neRepairRebuildsEveryKeyFromCanRows() throws Exception {
        clear("RPA", "RPB");
        for (String did : Arrays.asList("RPA", "RPB")) {
            // The earlier row is located (2601 = 0) and carries ICCID, charge and lock flags; the
            // later one is unlocated and adds only TIME and 3040 = 0.
            canNe(did, "20261209080000", "TIME", "20261209080001", "2601", "0", "2602", "112.9", "2603", "28.2", "1002", "ICC" + did, "3040", "35", "2202", "1", "3202", "1");
            canNe(did, "20261209090000", "TIME", "20261209090001", "2601", "1", "3040", "0");
        }
        File mail = upload("ne_repair", "ne-Redis数据修复完成", "RPA", "RPB");
        // The mail names the requesting account and counts the 2 devices repaired.
        assertThat(readMail(mail)).contains("sa@bigdata.local", "总计修复设备:2");
        for (String did : Arrays.asList("RPA", "RPB")) {
            JsonNode realtime = objectMapper.readTree(redis.opsForValue().get("ne:realtime:" + did));
            assertThat(realtime.get("2602").asText()).isEqualTo("112.9");
            assertThat(realtime.get("1002").asText()).isEqualTo("ICC" + did);
            // Heartbeat and session take the newest row's TIME. Location, run, charge and lock all
            // carry the row-key time of the earlier row, the one with a position and flags.
            assertThat(redis.opsForValue().get("ne:heartbeat:" + did)).isEqualTo("20261209090001");
            // The session score is the epoch milliseconds of the newest TIME.
            assertThat(redis.opsForZSet().score("ne:session", did)).isEqualTo((double) DateUtil.parse("20261209090001").getTime());
            assertThat(redis.opsForHash().get("ne:location", did)).isEqualTo("20261209080000_112.9_28.2");
            assertThat(redis.opsForHash().get("ne:run:8", did)).isEqualTo("20261209080000");
            assertThat(redis.opsForHash().get("ne:charge", did)).isEqualTo("20261209080000");
            assertThat(redis.opsForHash().get("ne:charge:8", did)).isEqualTo("20261209080000");
            assertThat(redis.opsForHash().get("ne:lock", did)).isEqualTo("20261209080000");
        }
    }

    @Test
    void neRepairBranches() throws Exception {
        clear("RPC", "RPD", "RPE");
        // a record without ICCID gets it and keeps the rest
        redis.opsForValue().set("ne:realtime:RPC", "{\"2602\":\"1.0\"}");
        canNe("RPC", "20261209080000", "1002", "ICCRPC");
        // no located row: nothing is written
        canNe("RPD", "20261209080000", "TIME", "20261209080001", "2601", "1");
        // charge and lock off in the newest row clear what was there
        redis.opsForHash().put("ne:charge", "RPE", "old");
        redis.opsForHash().put("ne:lock", "RPE", "old");
        canNe("RPE", "20261209080000", "TIME", "20261209080001", "2601", "0", "2602", "112.9", "2603", "28.2", "2202", "0", "3202", "0");
        upload("ne_repair", "ne-Redis数据修复完成", "RPC", "RPD", "RPE");
        // The existing record keeps 2602 and gains 1002 after it.
        assertThat(redis.opsForValue().get("ne:realtime:RPC")).isEqualTo("{\"2602\":\"1.0\",\"1002\":\"ICCRPC\"}");
        assertThat(redis.hasKey("ne:realtime:RPD")).isFalse();
        assertThat(redis.opsForHash().hasKey("ne:location", "RPD")).isFalse();
        assertThat(redis.opsForHash().hasKey("ne:charge", "RPE")).isFalse();
        assertThat(redis.opsForHash().hasKey("ne:lock", "RPE")).isFalse();
        // RPE's located row still produces a realtime record, even though its charge and lock
        // fields were removed.
        assertThat(redis.hasKey("ne:realtime:RPE")).isTrue();
    }

    @Test
    void nrmvRepairRebuildsRealtimeSessionAndLocation() throws Exception {
        clear("RPN");
        // farm_can row keys are the plain did and the time, not the MD5 used for can_ne.
        hbaseTool.put("farm_can", "can", "RPN_20261209080000", row("2601", "0", "2602", "112.9", "2603", "28.2", "3014", "20261209080000"));
        hbaseTool.put("farm_can", "can", "RPN_20261209090000", row("2601", "1", "3014", "20261209090000", "4031", "1"));
        upload("nrmv_repair", "nrmv-Redis数据修复完成", "RPN");
        // Realtime takes 4031 from the newest row, while the location below keeps the earlier
        // located row's time and position.
        assertThat(objectMapper.readTree(redis.opsForValue().get("farm:realtime:RPN")).get("4031").asText()).isEqualTo("1");
        assertThat(redis.opsForZSet().score("farm:session", "RPN")).isEqualTo((double) DateUtil.parse("20261209090000").getTime());
        assertThat(redis.opsForHash().get("nrmv:location", "RPN")).isEqualTo("20261209080000_112.9_28.2");
    }

    @Test
    void anEmptyRepairFileGetsTheMailThatSaysSo() throws Exception {
        // With no dids the job mails a subject saying the list is empty, and the body asks for an
        // upload that follows the template.
        assertThat(readMail(upload("nrmv_repair", "修复数据文件内容设备号列表为空"))).contains("请严格按照模板文件上传");
    }

    @Test
    void realtimeExportMailsAnExcelOfTheRecords() throws Exception {
        redis.opsForValue().set("farm:realtime:EX1", "{\"did\":\"EX1\",\"2602\":\"112.9\"}");
        redis.opsForValue().set("farm:realtime:EX2", "{\"did\":\"EX2\",\"2602\":\"113.1\"}");
        long now = System.currentTimeMillis();
        // selectColumns 2602 limits the sheet to did and 2602, and the rows follow the uploaded
        // order after the header.
        upload("/redis/page/nrmv_realtime_export", xlsx("EX1", "EX2"), "jws", sa, "selectColumns", "2602");
        List<List<String>> rows = excel(awaitMail("nrmv-实时数据批量导出", now));
        assertThat(rows).containsExactly(Arrays.asList("did(设备号)", "2602(经度)"), Arrays.asList("EX1", "112.9"), Arrays.asList("EX2", "113.1"));
    }
}
