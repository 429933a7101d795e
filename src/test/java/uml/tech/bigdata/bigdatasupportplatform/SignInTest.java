/*
 * Drives sign-in and access checks through HTTP requests against the application and checks the
 * JSON status codes or page text that come back. Most tests call the login helper for a JWT and
 * send it with later requests. userWithTwoPages sets up a fresh non-SA account whenever a test
 * needs one. The codes the tests expect are 10001 for a wrong password, 10002 for a disabled user,
 * 700 for a token signed in for 0 minutes, 701 for an unreadable token and 800 for a page the role
 * lacks.
 */
package uml.tech.bigdata.bigdatasupportplatform;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import cn.hutool.crypto.SecureUtil;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import uml.tech.bigdata.bigdatasupportplatform.pojo.mysql.Role;
import uml.tech.bigdata.bigdatasupportplatform.pojo.mysql.User;
import uml.tech.bigdata.bigdatasupportplatform.service.RoleService;
import uml.tech.bigdata.bigdatasupportplatform.service.UserService;

/**
 * Sign-in, the menu, the permission check, the test endpoints, the protocol list and the API docs.
 */
class SignInTest extends PlatformTest {
    @Autowired
    UserService userService;
    @Autowired
    RoleService roleService;

    /**
     * a user whose role holds the group 系统管理 and two of its pages
     */
    private String userWithTwoPages(String email, String disabled) {
        // Deletes any user with this email, and any role with this name, left by an earlier run,
        // so the helper can be called again on the same database.
        userService.remove(Wrappers.<User>lambdaQuery().eq(User::getEmail, email));
        roleService.list(Wrappers.<Role>lambdaQuery().eq(Role::getName, "two pages " + email)).forEach(r -> roleService.delCascadeById(r.getId()));
        Role role = new Role();
        role.setName("two pages " + email);
        // The role's resources are given as one comma-separated string of ids.
        roleService.saveCascadeResource(role, "100,101,104");
        User user = new User();
        user.setName("two");
        user.setEmail(email);
        user.setPassword("secret");
        // The tests pass "1" for a disabled account and "0" for an enabled one.
        user.setDisabled(disabled);
        userService.saveCascadeRole(user, role.getId());
        return user.getId();
    }

    @Test
    void loginAnswersJwtOrWhyNot() throws Exception {
        // The token contains a dot because a JWT joins its parts with dots.
        assertThat(login("sa@bigdata.local", "admin123", 5)).contains(".");
        assertThat(json(post("/login").param("email", "sa@bigdata.local").param("password", "wrong").param("minute", "5"))
                .get("status").asInt()).isEqualTo(10001);
        // The password is right here, so 10002 can only come from the disabled flag.
        userWithTwoPages("disabled@bigdata.local", "1");
        assertThat(json(post("/login").param("email", "disabled@bigdata.local").param("password", "secret").param("minute", "5"))
                .get("status").asInt()).isEqualTo(10002);
    }

    @Test
    void menuIsWholeForSaAndTheRoleResourcesForOthers() throws Exception {
        JsonNode sa = json(xhr("/jwt/data/getUserInfo", login("sa@bigdata.local", "admin123", 5))).get("data");
        assertThat(sa.get("user").get("email").asText()).isEqualTo("sa@bigdata.local");
        List<String> groups = new ArrayList<>();
        sa.get("menu").forEach(g -> groups.add(g.get("name").asText()));
        // startsWith also checks the order of the first four groups.
        assertThat(groups).startsWith("系统管理", "MySQL数据", "HBase数据", "Redis数据");
        assertThat(sa.get("menu").get(0).get("child").get(1).get("path").asText()).isEqualTo("/mysql/page/role_list");

        userWithTwoPages("two@bigdata.local", "0");
        JsonNode menu = json(xhr("/jwt/data/getUserInfo", login("two@bigdata.local", "secret", 5))).get("data").get("menu");
        // A user with pages from one group gets exactly one group in the menu.
        assertThat(menu).hasSize(1);
        List<String> pages = new ArrayList<>();
        menu.get(0).get("child").forEach(p -> pages.add(p.get("path").asText()));
        // containsExactly also fixes the order of the two pages.
        assertThat(pages).containsExactly("/mysql/page/user_list", "/page/changelog");
    }

    @Test
    void getUserAnswersTheUserOrTheJwtFault() throws Exception {
        assertThat(json(xhr("/jwt/data/getUser", login("sa@bigdata.local", "admin123", 5))).get("data").get("name").asText()).isEqualTo("SA");
        // a sign-in for 30 days still gives a token that works
        assertThat(json(xhr("/jwt/data/getUser", login("sa@bigdata.local", "admin123", 43200))).get("data").get("name").asText()).isEqualTo("SA");
        // A token signed in for 0 minutes is rejected with 700.
        assertThat(json(xhr("/jwt/data/getUser", login("sa@bigdata.local", "admin123", 0))).get("status").asInt()).isEqualTo(700);
        // a longer period than jwt.max.minute is cut to it
        String payload = new String(Base64.getUrlDecoder().decode(login("sa@bigdata.local", "admin123", 100000000).split("\\.")[1]), StandardCharsets.UTF_8);
        // exp is in seconds, so the millisecond clock is divided by 1000. 43200 minutes × 60 is
        // 2,592,000 seconds, which is 30 days.
        assertThat(objectMapper.readTree(payload).get("exp").asLong()).isLessThanOrEqualTo(System.currentTimeMillis() / 1000 + 43200 * 60);
        assertThat(json(xhr("/jwt/data/getUser", "not.a.jwt")).get("status").asInt()).isEqualTo(701);
    }

    @Test
    void interceptorChecksMenuPathsAgainstTheUserRights() throws Exception {
        userWithTwoPages("rights@bigdata.local", "0");
        String jws = login("rights@bigdata.local", "secret", 5);
        // The user's role lacks role_list, so the answer is 800, and its message names the page
        // 角色管理.
        JsonNode denied = json(xhr(get("/mysql/page/role_list"), jws));
        assertThat(denied.get("status").asInt()).isEqualTo(800);
        assertThat(denied.get("message").asText()).contains("角色管理");
        // changelog is one of the role's pages, so the page itself comes back as text.
        assertThat(text(xhr(get("/page/changelog"), jws))).contains("更新日志");
        assertThat(json(xhr(get("/mysql/page/role_list"), login("sa@bigdata.local", "admin123", 0))).get("status").asInt()).isEqualTo(700);
        // An empty token counts as unreadable, so the answer is 701.
        assertThat(json(xhr(get("/mysql/page/role_list"), "")).get("status").asInt()).isEqualTo(701);
        // not an XHR: sent back to the shell
        assertThat(mvc.perform(get("/mysql/page/role_list").header("jws", jws)).andReturn().getResponse().getRedirectedUrl()).isEqualTo("/");
    }

    @Test
    void testEndpointsEchoAndErrorsReachTheHandler() throws Exception {
        // The id comes back unchanged as data.
        assertThat(json(post("/test/get").param("id", "42")).get("data").asText()).isEqualTo("42");
        assertThat(json(post("/test/post").contentType("application/json").content("{\"token\":\"t\"}")).get("status").asInt()).isZero();
        JsonNode error = json(post("/test/error"));
        // The test expects a division by zero inside TestController.error to come back as status
        // 503, with its message and a stack trace.
        assertThat(error.get("status").asInt()).isEqualTo(503);
        assertThat(error.get("message").asText()).contains("/ by zero");
        assertThat(error.get("trace").asText()).contains("TestController.error");
    }

    @Test
    void protocolListPutsNumericIdsFirstInNumericOrder() throws Exception {
        List<String> ids = new ArrayList<>();
        json(post("/config/datatable/protocol")).get("data").forEach(p -> ids.add(p.get("id").asText()));
        // The test expects the numeric ids first in rising order, and "TIME" before "did" at the
        // end, which matches code-point order, where capitals come first.
        assertThat(ids).startsWith("1002", "2202", "2204", "2601", "2602", "2603", "3014").endsWith("4031", "TIME", "did");
    }

    @Test
    void apiDocsListTheControllers() throws Exception {
        String docs = text(get("/v2/api-docs"));
        // A path with variables is listed in the docs with its braces.
        assertThat(docs).contains("/test/get", "/api/realtime/{business}/{did}", "/mysql/user/add", "/hbase/datatable/ql");
        assertThat(mvc.perform(get("/doc.html")).andReturn().getResponse().getStatus()).isEqualTo(200);
    }

    @Test
    void pagesOfTheShell() throws Exception {
        assertThat(text(get("/page/login"))).contains("/login");
        // Logging out is expected to send a page that clears the token stored in the browser.
        assertThat(text(get("/logout"))).contains("localStorage.removeItem('jws')");
        assertThat(text(get("/"))).contains("/jwt/data/getUserInfo");
    }
}
