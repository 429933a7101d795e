package uml.tech.bigdata.bigdatasupportplatform;

import static org.assertj.core.api.Assertions.assertThat;

import cn.hutool.crypto.SecureUtil;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import javax.sql.DataSource;

import sunyu.toolkit.hbase.util.HbaseTool;

import uml.tech.bigdata.bigdatasupportplatform.util.CacheInfoUtil;

class StartupTest extends PlatformTest {
    @Autowired
    DataSource dataSource;
    @Autowired
    HbaseTool hbaseTool;
    @Autowired
    CacheInfoUtil cacheInfoUtil;

    @Test
    void startLeavesTablesSaUserMenuAndDeviceLog() {
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        assertThat(jdbc.queryForObject("SELECT count(1) FROM information_schema.TABLES WHERE table_schema = 'bigdata' AND table_name LIKE 'bigdata\\_%'", Integer.class)).isEqualTo(5);
        assertThat(jdbc.queryForObject("SELECT password FROM bigdata_user WHERE id = '0'", String.class)).isEqualTo(SecureUtil.md5("admin123"));
        assertThat(jdbc.queryForObject("SELECT name FROM bigdata_role WHERE id = '0'", String.class)).isEqualTo("SA");
        int resources = jdbc.queryForObject("SELECT count(1) FROM bigdata_resource", Integer.class);
        assertThat(resources).isGreaterThan(40);
        assertThat(jdbc.queryForObject("SELECT count(1) FROM bigdata_role_resource WHERE role_id = '0'", Integer.class)).isEqualTo(resources);
        assertThat(cacheInfoUtil.resourcesCache).containsEntry("/mysql/page/user_list", "用户管理");
        assertThat(hbaseTool.existsTable("device_log")).isTrue();
    }
}
