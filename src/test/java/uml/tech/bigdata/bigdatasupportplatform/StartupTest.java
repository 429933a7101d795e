/*
 * Checks what starting the application leaves in place. In MySQL these are five bigdata_ tables,
 * the SA user and role, and every resource granted to role 0. The test also checks the resource
 * cache and the HBase table device_log. Two tests also rerun startup runners under changed
 * conditions and restore that state in finally blocks, so later tests see the database and the
 * EchoRunner bean as before.
 */
package uml.tech.bigdata.bigdatasupportplatform;

import static org.assertj.core.api.Assertions.assertThat;

import cn.hutool.crypto.SecureUtil;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.ReflectionTestUtils;

import javax.sql.DataSource;

import sunyu.toolkit.hbase.util.HbaseTool;

import uml.tech.bigdata.bigdatasupportplatform.runner.EchoRunner;
import uml.tech.bigdata.bigdatasupportplatform.runner.FixMySqlRunner;
import uml.tech.bigdata.bigdatasupportplatform.util.CacheInfoUtil;

class StartupTest extends PlatformTest {
    @Autowired
    DataSource dataSource;
    @Autowired
    HbaseTool hbaseTool;
    @Autowired
    CacheInfoUtil cacheInfoUtil;
    @Autowired
    FixMySqlRunner fixMySqlRunner;
    @Autowired
    EchoRunner echoRunner;

    @Test
    void startLeavesTablesSaUserMenuAndDeviceLog() {
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        // In Java "\\_" becomes the SQL text "\_". This escapes the underscore, which would
        // otherwise match any one character, so only names starting with the literal "bigdata_"
        // are counted.
        assertThat(jdbc.queryForObject("SELECT count(1) FROM information_schema.TABLES WHERE table_schema = 'bigdata' AND table_name LIKE 'bigdata\\_%'", Integer.class)).isEqualTo(5);
        // The password is expected to be stored as the MD5 hex of admin123.
        assertThat(jdbc.queryForObject("SELECT password FROM bigdata_user WHERE id = '0'", String.class)).isEqualTo(SecureUtil.md5("admin123"));
        assertThat(jdbc.queryForObject("SELECT name FROM bigdata_role WHERE id = '0'", String.class)).isEqualTo("SA");
        int resources = jdbc.queryForObject("SELECT count(1) FROM bigdata_resource", Integer.class);
        assertThat(resources).isGreaterThan(40);
        // When role 0's grants equal the total resource count, SA holds every resource.
        assertThat(jdbc.queryForObject("SELECT count(1) FROM bigdata_role_resource WHERE role_id = '0'", Integer.class)).isEqualTo(resources);
        assertThat(cacheInfoUtil.resourcesCache).containsEntry("/mysql/page/user_list", "用户管理");
        assertThat(hbaseTool.existsTable("device_log")).isTrue();
    }

    @Test
    void legacyUsersOfShiroSubjectAreTakenWhole() throws Exception {
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        String email = "a.long.legacy.address@farm.bigdata.local";
        jdbc.update("CREATE TABLE shiro_subject (id BIGINT, name VARCHAR(255), email VARCHAR(255), password VARCHAR(255), disabled INT)");
        try {
            jdbc.update("INSERT INTO shiro_subject VALUES (123456, 'legacy', ?, ?, 0)", email, SecureUtil.md5("old"));
            fixMySqlRunner.run();
            // The BIGINT id 123456 is read back as the string '123456'. The long email must come
            // back whole, not cut short.
            assertThat(jdbc.queryForObject("SELECT email FROM bigdata_user WHERE id = '123456'", String.class)).isEqualTo(email);
        } finally {
            // This cleanup runs even when the run or the assertion fails.
            jdbc.update("DROP TABLE shiro_subject");
            jdbc.update("DELETE FROM bigdata_user_role WHERE user_id = '123456'");
            jdbc.update("DELETE FROM bigdata_user WHERE id = '123456'");
        }
    }

    @Test
    void echoSkipsAnAddressThatRefuses() throws Exception {
        // The test has no assertion. It passes when run() returns without throwing while the port
        // field holds 9.
        ReflectionTestUtils.setField(echoRunner, "port", 9);
        try {
            echoRunner.run();
        } finally {
            // The field is set back to 18080 even when run() throws.
            ReflectionTestUtils.setField(echoRunner, "port", 18080);
        }
    }
}
