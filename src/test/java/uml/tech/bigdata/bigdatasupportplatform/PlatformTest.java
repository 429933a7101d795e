package uml.tech.bigdata.bigdatasupportplatform;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Base of the tests: the program as started by the README, on MariaDB and Redis from stubs/services.sh,
 * with the stand-ins' data folders under target/test-data.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = "server.port=18080")
@AutoConfigureMockMvc
public abstract class PlatformTest {
    protected static final File DATA = new File("target/test-data");

    static {
        System.setProperty("hbase.data.dir", new File(DATA, "hbase").getPath());
        System.setProperty("kafka.data.dir", new File(DATA, "kafka").getPath());
        System.setProperty("mail.outbox.dir", new File(DATA, "outbox").getPath());
    }

    @Autowired
    protected MockMvc mvc;
    @Autowired
    protected ObjectMapper objectMapper;

    /**
     * performs the request and reads its JSON answer
     */
    protected JsonNode json(MockHttpServletRequestBuilder request) throws Exception {
        return objectMapper.readTree(text(request));
    }

    /**
     * performs the request and reads its answer as UTF-8 text
     */
    protected String text(MockHttpServletRequestBuilder request) throws Exception {
        return mvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
    }

    /**
     * signs in through POST /login and returns the JWT
     */
    protected String login(String email, String password, int minute) throws Exception {
        return json(post("/login").param("email", email).param("password", password).param("minute", "" + minute))
                .get("data").asText();
    }

    /**
     * an XHR as the pages send it
     */
    protected MockHttpServletRequestBuilder xhr(String url, String jws) {
        return xhr(post(url), jws);
    }

    protected MockHttpServletRequestBuilder xhr(MockHttpServletRequestBuilder request, String jws) {
        return request.header("jws", jws).header("x-requested-with", "XMLHttpRequest");
    }
}
