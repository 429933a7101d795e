/*
 * Exercises the /mysql endpoints as the sa account: adding, editing and deleting users and roles,
 * the permission cache, the paged tables over the bigdata and farm databases, and the mailed
 * subsidy export. setUp pulls the two named data sources out of the dynamic routing data source so
 * tables can be seeded and inspected directly. It also removes users and roles left by earlier
 * runs through their test-only email and name patterns, and signs sa in before each test. page
 * sends the DataTables parameters draw, start, length and search[value]. addRole returns the id
 * read back from the table, because the add answer is not used. Each paging test first empties or
 * filters the tables it checks.
 */
package uml.tech.bigdata.bigdatasupportplatform;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import cn.hutool.crypto.SecureUtil;

import com.baomidou.dynamic.datasource.DynamicRoutingDataSource;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

/**
 * The jobs of MySqlController: users, roles and the MariaDB data pages.
 */
class MySqlTest extends PlatformTest {
    /**
     * Must be a DynamicRoutingDataSource with sources named bigdata and farm configured, or the
     * casts and lookups in setUp fail.
     */
    @Autowired
    DataSource dataSource;
    @Autowired
    StringRedisTemplateExt redis;
    JdbcTemplate bigdata;
    JdbcTemplate farm;
    /**
     * JWT of the sa account, obtained again in setUp with minute=5 before every test.
     */
    String sa;

    @BeforeEach
    void setUp() throws Exception {
        // Looking a source up by name skips the routing, so each JdbcTemplate always talks to that
        // one database.
        bigdata = new JdbcTemplate(((DynamicRoutingDataSource) dataSource).getDataSource("bigdata"));
        farm = new JdbcTemplate(((DynamicRoutingDataSource) dataSource).getDataSource("farm"));
        // Only rows made by these tests match the @mysql.test domain and the mysql-test name
        // prefix, so other accounts and roles are left alone.
        bigdata.update("DELETE FROM bigdata_user WHERE email LIKE '%@mysql.test'");
        bigdata.update("DELETE FROM bigdata_role WHERE name LIKE 'mysql-test%'");
        sa = login("sa@bigdata.local", "admin123", 5);
    }

    /**
     * start is the zero-based row offset and length the page size, as DataTables sends them; draw
     * is fixed at 1.
     */
    private JsonNode page(String path, String q, int start, int length) throws Exception {
        return json(xhr("/mysql/datatable/" + path, sa).param("draw", "1").param("start", "" + start)
                .param("length", "" + length).param("search[value]", q));
    }

    /**
     * resourceIds is a comma-separated id list; the role name must be unique, or queryForObject
     * will not find exactly one row.
     */
    private String addRole(String name, String resourceIds) throws Exception {
        json(xhr("/mysql/role/add", sa).param("name", name).param("resourceIds", resourceIds));
        return bigdata.queryForObject("SELECT id FROM bigdata_role WHERE name = ?", String.class, name);
    }

    /**
     * The password goes in plain; the test expects it stored as its MD5 hex.
     */
    private JsonNode addUser(String email, String roleId) throws Exception {
        return json(xhr("/mysql/user/add", sa).param("name", "n").param("email", email).param("password", "pw1")
                .param("disabled", "0").param("roleId", roleId));
    }

    @Test
    void usersAreAddedListedEditedUpdatedAndDeleted() throws Exception {
        String role = addRole("mysql-test-users", "100,101");
        assertThat(addUser("a@mysql.test", role).get("status").asInt()).isZero();
        String id = bigdata.queryForObject("SELECT id FROM bigdata_user WHERE email = 'a@mysql.test'", String.class);
        // The stored password must equal SecureUtil.md5 of the plain pw1 that was sent.
        assertThat(bigdata.queryForObject("SELECT password FROM bigdata_user WHERE id = ?", String.class, id)).isEqualTo(SecureUtil.md5("pw1"));

        JsonNode duplicate = addUser("a@mysql.test", role);
        // A second add with a taken email is refused with status 1000 and 邮箱已存在！.
        assertThat(duplicate.get("status").asInt()).isEqualTo(1000);
        assertThat(duplicate.get("message").asText()).isEqualTo("邮箱已存在！");

        // The search text a@mysql matches the email, and roleNames carries the names of the user's
        // roles.
        JsonNode list = page("user_list", "a@mysql", 0, 10);
        assertThat(column(list, "email")).containsExactly("a@mysql.test");
        assertThat(column(list, "roleNames")).containsExactly("mysql-test-users");

        String other = addRole("mysql-test-other", "100");
        // An empty password on edit keeps the stored hash, which the get below checks against md5
        // of pw1.
        json(xhr("/mysql/user/edit", sa).param("id", id).param("name", "edited").param("email", "a@mysql.test")
                .param("password", "").param("disabled", "0").param("roleId", other));
        JsonNode got = json(xhr("/mysql/data/user/get", sa).param("id", id)).get("data");
        assertThat(got.get("user").get("name").asText()).isEqualTo("edited");
        assertThat(got.get("user").get("password").asText()).isEqualTo(SecureUtil.md5("pw1"));
        assertThat(got.get("roles").get(0).get("name").asText()).isEqualTo("mysql-test-other");
        // an edit refused for a taken email leaves the user's role as it was
        addUser("b@mysql.test", role);
        assertThat(json(xhr("/mysql/user/edit", sa).param("id", id).param("name", "edited").param("email", "b@mysql.test")
                .param("password", "").param("disabled", "0").param("roleId", role)).get("message").asText()).isEqualTo("邮箱已存在！");
        assertThat(bigdata.queryForList("SELECT role_id FROM bigdata_user_role WHERE user_id = ?", String.class, id)).containsExactly(other);

        // The user's own token is used here, so update works on the signed-in account, changing
        // its name and password.
        String own = login("a@mysql.test", "pw1", 5);
        json(xhr("/mysql/user/update", own).param("id", id).param("name", "mine").param("password", "pw2"));
        // A JWT always contains dots, so a result with "." shows that signing in with pw2
        // succeeded.
        assertThat(login("a@mysql.test", "pw2", 5)).contains(".");
        assertThat(bigdata.queryForObject("SELECT name FROM bigdata_user WHERE id = ?", String.class, id)).isEqualTo("mine");

        json(xhr("/mysql/user/del", sa).param("id", id));
        // Deleting a user also removes its bigdata_user_role rows.
        assertThat(bigdata.queryForObject("SELECT count(1) FROM bigdata_user_role WHERE user_id = ?", Integer.class, id)).isZero();
        assertThat(page("user_list", "a@mysql", 0, 10).get("recordsTotal").asInt()).isZero();
    }

    @Test
    void rolesAreAddedListedEditedAndDeleted() throws Exception {
        String id = addRole("mysql-test-role", "100,101,102");
        JsonNode got = json(xhr("/mysql/data/role/get", sa).param("id", id)).get("data");
        List<String> resources = new ArrayList<>();
        got.get("resources").forEach(r -> resources.add(r.get("id").asText()));
        assertThat(resources).containsExactlyInAnyOrder("100", "101", "102");
        assertThat(column(page("role_list", "mysql-test-role", 0, 10), "name")).containsExactly("mysql-test-role");

        // Editing replaces the whole resource set, so 100,101,102 becomes exactly 200 and 201.
        json(xhr("/mysql/role/edit", sa).param("id", id).param("name", "mysql-test-renamed").param("resourceIds", "200,201"));
        assertThat(bigdata.queryForList("SELECT resource_id FROM bigdata_role_resource WHERE role_id = ?", String.class, id))
                .containsExactlyInAnyOrder("200", "201");
        json(xhr("/mysql/role/del", sa).param("id", id));
        // Deleting a role removes its bigdata_role_resource rows as well.
        assertThat(bigdata.queryForObject("SELECT count(1) FROM bigdata_role_resource WHERE role_id = ?", Integer.class, id)).isZero();
        assertThat(page("role_list", "mysql-test", 0, 10).get("recordsTotal").asInt()).isZero();
    }

    @Test
    void aRoleChangeClearsThePermissionCache() throws Exception {
        String role = addRole("mysql-test-cache", "100,101");
        addUser("cache@mysql.test", role);
        String jws = login("cache@mysql.test", "pw1", 5);
        // With resources 100 and 101 only, this role's token gets a JSON answer with status 800
        // instead of the page.
        assertThat(json(xhr(get("/mysql/page/role_list"), jws)).get("status").asInt()).isEqualTo(800);
        // After the edit adds 102, the same token must get the page HTML containing 角色管理; if the
        // permissions were still cached from the first request, the 800 answer would come back.
        json(xhr("/mysql/role/edit", sa).param("id", role).param("name", "mysql-test-cache").param("resourceIds", "100,101,102"));
        assertThat(text(xhr(get("/mysql/page/role_list"), jws))).contains("角色管理");
    }

    @Test
    void businessInfoIsPagedAndSearched() throws Exception {
        // Both tables are emptied so that recordsTotal and the searches only see the three rows
        // inserted below.
        bigdata.update("DELETE FROM ne_business_info");
        bigdata.update("DELETE FROM nrmv_business_info");
        for (int i = 1; i <= 3; i++) {
            // Row 2 gets 株洲 and rows 1 and 3 get 长沙, so a 长沙 search returns NE001 and NE003.
            bigdata.update("INSERT INTO ne_business_info VALUES (?, ?, ?, ?, ?)", "NE00" + i, "湘A00" + i, "VIN" + i, i == 2 ? "株洲" : "长沙", "/湖南");
            bigdata.update("INSERT INTO nrmv_business_info VALUES (?, ?, ?, ?, ?, ?)", "FM00" + i, "L" + i, "V" + i, "VID" + i, "长沙", "/湖南");
        }
        // start 2 with length 2 over three rows leaves only the third row, NE003, while
        // recordsTotal stays 3.
        JsonNode second = page("ne_business_info", "", 2, 2);
        assertThat(second.get("recordsTotal").asInt()).isEqualTo(3);
        assertThat(column(second, "did")).containsExactly("NE003");
        assertThat(column(page("ne_business_info", "长沙", 0, 10), "did")).containsExactly("NE001", "NE003");
        // The search also matches the vid column: VID2 finds FM002.
        assertThat(column(page("nrmv_business_info", "VID2", 0, 10), "did")).containsExactly("FM002");
    }

    @Test
    void farmWorkComesNewestFirstAndIsSearchedOnDid() throws Exception {
        farm.update("DELETE FROM farm_work");
        // jobEndTime strings in yyyyMMddHHmmss sort the same way as the times they hold, so newest
        // first gives w3, w2, w1.
        farm.update("INSERT INTO farm_work (id, did, jobEndTime) VALUES ('w1', 'FMW1', '20261201100000'), ('w2', 'FMW1', '20261202100000'), ('w3', 'FMW2', '20261203100000')");
        assertThat(column(page("nrmv_work", "", 0, 10), "id")).containsExactly("w3", "w2", "w1");
        // Searching FMW1 leaves w2 and w1, so recordsTotal is 2, and start 1 with length 1 picks
        // the second of them, w1.
        JsonNode one = page("nrmv_work", "FMW1", 1, 1);
        assertThat(one.get("recordsTotal").asInt()).isEqualTo(2);
        assertThat(column(one, "id")).containsExactly("w1");
    }

    @Test
    void hunanTransferJoinsTheHashesWithTheFarmWorkSums() throws Exception {
        farm.update("DELETE FROM farm_work");
        // HN1's two rows add up to an area of 10 + 5 = 15. The jobType/jobEquipment pairs show as
        // names: 3/3 as 插秧机, 3/8 as 抛秧机 and 1/1 as 其它.
        farm.update("INSERT INTO farm_work (id, did, jobArea, jobType, jobEquipment) VALUES ('h1', 'HN1', 10, 3, 3), ('h2', 'HN1', 5, 3, 3), ('h3', 'HN2', 4, 3, 8), ('h4', 'HN3', 1, 1, 1)");
        // Only devices found in one of the four transfer hashes are listed, each with the city
        // stored there, whichever hash holds it.
        redis.delete(Arrays.asList("nrmv:hunan:transfer", "nrmv:hunanxiangshu:transfer", "nrmv:hunanhuida:transfer", "nrmv:hunanpaide:transfer"));
        redis.opsForHash().put("nrmv:hunan:transfer", "HN1", "长沙市");
        redis.opsForHash().put("nrmv:hunanpaide:transfer", "HN2", "长沙市");
        redis.opsForHash().put("nrmv:hunanhuida:transfer", "HN3", "岳阳市");
        JsonNode table = page("nrmv_hn", "", 0, 10);
        List<String> rows = new ArrayList<>();
        table.get("data").forEach(r -> rows.add(r.get("city").asText() + ":" + r.get("hnJobType").asText() + ":" + r.get("jobArea").asDouble()));
        // One row per device: HN1 in 长沙市 with 15.0, HN2 in 长沙市 with 4.0, and HN3 in 岳阳市 with 1.0.
        assertThat(rows).containsExactlyInAnyOrder("长沙市:插秧机:15.0", "长沙市:抛秧机:4.0", "岳阳市:其它:1.0");
        assertThat(table.get("recordsTotal").asInt()).isEqualTo(3);
    }

    @Test
    void subsidyExportMailsAnExcelOfRealtimeValuesAndTotals() throws Exception {
        farm.update("DELETE FROM farm_did_total_data WHERE did LIKE 'SUB%'");
        // Only SUB1 gets a total, so SUB2's row must show 0.
        farm.update("INSERT INTO farm_did_total_data VALUES ('SUB1', 1200)");
        // Each realtime JSON supplies the TIME, 2602, 2603 and 3014 cells of its row.
        redis.opsForValue().set("farm:realtime:SUB1", "{\"did\":\"SUB1\",\"TIME\":\"20261210080000\",\"2602\":\"112.9\",\"2603\":\"28.2\",\"3014\":\"20261210075959\"}");
        redis.opsForValue().set("farm:realtime:SUB2", "{\"did\":\"SUB2\",\"TIME\":\"20261210090000\",\"2602\":\"113.1\",\"2603\":\"27.8\",\"3014\":\"20261210085959\"}");
        // Taken before the upload so awaitMail ignores mails from earlier runs, whose folder names
        // start with an older millisecond time.
        long now = System.currentTimeMillis();
        // Posts to the running server through TestRestTemplate, with the jws as a form field. The
        // answer only says the export has started; the workbook arrives by mail.
        String answer = upload("/mysql/page/nrmv_subsidy_export", xlsx("SUB1", "SUB2"), "jws", sa);
        assertThat(answer).contains("正在导出");
        File mail = awaitMail("非道路-数据补贴统计批量导出", now);
        List<List<String>> rows = excel(mail);
        assertThat(rows.get(0)).containsExactly("did(设备号)", "TIME(数据接收时间)", "2602(经度)", "2603(纬度)", "3014(GPS时间)", "totalData(累计去重后数据(条))");
        // After the header, the rows follow the order of the uploaded dids.
        assertThat(rows.subList(1, rows.size())).containsExactly(
                Arrays.asList("SUB1", "20261210080000", "112.9", "28.2", "20261210075959", "1200"),
                Arrays.asList("SUB2", "20261210090000", "113.1", "27.8", "20261210085959", "0"));
    }

    @Test
    void anEmptySubsidyUploadGetsTheMailThatSaysSo() throws Exception {
        long now = System.currentTimeMillis();
        // A workbook with only its header row still produces a mail, and that mail names the
        // account that asked.
        upload("/mysql/page/nrmv_subsidy_export", xlsx(), "jws", sa);
        assertThat(readMail(awaitMail("设备号列表为空", now))).contains("sa@bigdata.local");
    }
}
