/*
 * Drives the /hunan registration and datatable endpoints through MockMvc and checks what each
 * target platform received by reading the JSON-lines files under stubs/data/hunan. Before every
 * test, setUp deletes each platform's .jsonl file and rewrites terminals.json with two devices, so
 * each test starts with no received records and a known device list: T1 fully filled, and T2 with
 * an empty town. register posts a did and a target company. received parses one JSON record per
 * line of a platform's file. The tests that use Redis clear their own keys first, because setUp
 * does not reset Redis.
 */
package uml.tech.bigdata.bigdatasupportplatform;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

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

import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

/**
 * The jobs of HuNanController, against the stand-in Hunan platforms that stubs/services.sh starts.
 */
class HuNanTest extends PlatformTest {
    /**
     * Folder the test writes the terminal list into and reads each target's received records from,
     * one <platform>.jsonl per target.
     */
    static final File HUNAN = new File("stubs/data/hunan");

    @Autowired
    StringRedisTemplateExt redis;

    @BeforeEach
    void setUp() throws Exception {
        // The folder may not exist yet, and the terminals.json write below would fail without it;
        // mkdirs does nothing when the folder already exists.
        HUNAN.mkdirs();
        for (String platform : Arrays.asList("province", "xiangshu", "paide", "huida")) {
            // Deleting rather than emptying lets a test show that a platform got nothing by
            // checking that the file does not exist, as the paide test does; delete just returns
            // false when the file is absent.
            new File(HUNAN, platform + ".jsonl").delete();
        }
        // T2's townName is empty, so it trips the blank-field check; only T1 and T2 are listed,
        // which is what makes T9 unknown.
        Files.write(new File(HUNAN, "terminals.json").toPath(), ("[" + terminal("T1", "西湖管理区", "西湖镇") + "," + terminal("T2", "长沙县", "") + "]")
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds one terminal record as JSON text by concatenation with no escaping, so the values
     * passed in must not contain quotes or backslashes.
     */
    private static String terminal(String no, String county, String town) {
        return "{\"vmemodel\": \"ES7080\", \"orgVMEID\": \"" + no + "\", \"amNo\": \"湘01-" + no + "\", \"amType\": \"插秧机\", \"vehicleNum\": \"2ZGQ-6\", \"proName\": \"湖南省\", "
                + "\"cityName\": \"常德市\", \"countyName\": \"" + county + "\", \"townName\": \"" + town + "\", \"villName\": \"合作社\", \"ownerName\": \"张三\", \"ownerTelNum\": \"13800000000\"}";
    }

    /**
     * The request body is concatenated the same way, so did and toCompany must be free of quotes.
     */
    private JsonNode register(String did, String toCompany) throws Exception {
        return json(post("/hunan/terminalRegister").contentType("application/json")
                .content("{\"did\":\"" + did + "\",\"toCompany\":\"" + toCompany + "\"}"));
    }

    /**
     * Returns the records in the file's line order; Files.readAllLines throws NoSuchFileException
     * when the platform received nothing, since setUp removes the file.
     */
    private List<JsonNode> received(String platform) throws Exception {
        List<JsonNode> records = new ArrayList<>();
        for (String line : Files.readAllLines(new File(HUNAN, platform + ".jsonl").toPath(), StandardCharsets.UTF_8)) {
            records.add(objectMapper.readTree(line));
        }
        return records;
    }

    @Test
    void provinceRegistrationAnswersThePlatformCodeAndRepeatsAreRefused() throws Exception {
        // The first registration answers status 0, and the identical second one must be refused
        // with a non-zero status and a message containing 已存在.
        assertThat(register("T1", "省平台").get("status").asInt()).isZero();
        JsonNode again = register("T1", "省平台");
        assertThat(again.get("status").asInt()).isNotZero();
        assertThat(again.get("message").asText()).contains("已存在");
        JsonNode sent = received("province").get(0);
        assertThat(sent.get("OrgVMEID").asText()).isEqualTo("T1");
        // The record sent on carries the city and county names joined into CountyName: 常德市
        // followed by 西湖管理区.
        assertThat(sent.get("CountyName").asText()).isEqualTo("常德市西湖管理区");
    }

    @Test
    void aTerminalWithABlankFieldGets503NamingIt() throws Exception {
        // T2's empty townName makes the answer 503, with the message being the field name TownName
        // and a colon; nothing is sent, so paide.jsonl is never created.
        JsonNode answer = register("T2", "派得");
        assertThat(answer.get("status").asInt()).isEqualTo(503);
        assertThat(answer.get("message").asText()).isEqualTo("TownName:");
        assertThat(new File(HUNAN, "paide.jsonl")).doesNotExist();
    }

    @Test
    void aTerminalTheInfoServiceDoesNotKnowGets503NamingIt() throws Exception {
        // Both the province and 湖南湘数 targets look the device up in terminals.json first, and T9 is
        // not there.
        for (String toCompany : Arrays.asList("省平台", "湖南湘数")) {
            JsonNode answer = register("T9", toCompany);
            assertThat(answer.get("status").asInt()).isEqualTo(503);
            assertThat(answer.get("message").asText()).isEqualTo("未查询到设备信息：T9");
        }
    }

    @Test
    void huidaReceivesTheWrappedRecord() throws Exception {
        assertThat(register("T1", "惠达").get("status").asInt()).isZero();
        JsonNode sent = received("huida").get(0);
        // huida's record puts access credentials beside the terminal, which is nested under
        // VMEINFO.
        assertThat(sent.get("AccessID").asText()).isEqualTo("huida");
        assertThat(sent.get("AccessPwd").asText()).isEqualTo("huida");
        assertThat(sent.get("VMEINFO").get("OrgVMEID").asText()).isEqualTo("T1");
    }

    @Test
    void xiangshuSuccessSendsTheEquipmentWithTheNextNumber() throws Exception {
        // With the counter key gone, the next number handed out is 2323587, which is also the tail
        // of the simnum checked below.
        redis.delete("nrmv:hunanxiangshu:incr");
        assertThat(register("T1", "湖南湘数").get("status").asInt()).isZero();
        List<JsonNode> sent = received("xiangshu");
        // A successful xiangshu registration sends two records in order: the terminal itself, then
        // an equipment record with the same code and the new simnum.
        assertThat(sent).hasSize(2);
        assertThat(sent.get(0).get("OrgVMEID").asText()).isEqualTo("T1");
        assertThat(sent.get(1).get("equipmentCode").asText()).isEqualTo("T1");
        assertThat(sent.get(1).get("simnum").asText()).isEqualTo("AZ1064772323587");
        assertThat(redis.opsForValue().get("nrmv:hunanxiangshu:incr")).isEqualTo("2323587");
        // a repeat is refused by the platform and takes no number
        assertThat(register("T1", "湖南湘数").get("message").asText()).contains("已存在");
        assertThat(redis.opsForValue().get("nrmv:hunanxiangshu:incr")).isEqualTo("2323587");
    }

    @Test
    void registerListsTheDevicesOfTheFourHashes() throws Exception {
        // Each of the four transfer hashes gets one device mapped to a city name, and the table
        // must list the union of all their entries.
        List<String> hashes = Arrays.asList("nrmv:hunan:transfer", "nrmv:hunanxiangshu:transfer", "nrmv:hunanhuida:transfer", "nrmv:hunanpaide:transfer");
        redis.delete(hashes);
        for (int i = 0; i < hashes.size(); i++) {
            redis.opsForHash().put(hashes.get(i), "D" + i, "市" + i);
        }
        // The jws header is sent empty, and the table still answers with data.
        JsonNode table = json(xhr("/hunan/datatable/register", "").param("draw", "1").param("start", "0").param("length", "10").param("search[value]", ""));
        List<String> rows = new ArrayList<>();
        table.get("data").forEach(r -> rows.add(r.get("did").asText() + ":" + r.get("city").asText()));
        assertThat(rows).containsExactlyInAnyOrder("D0:市0", "D1:市1", "D2:市2", "D3:市3");
        // recordsTotal counts entries across all four hashes: 1 + 1 + 1 + 1 = 4.
        assertThat(table.get("recordsTotal").asInt()).isEqualTo(4);
    }
}
