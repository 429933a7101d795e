package uml.tech.bigdata.bigdatasupportplatform;

import java.io.File;

import org.springframework.boot.test.context.SpringBootTest;

/**
 * Base of the tests: the program as started by the README, on MariaDB and Redis from stubs/services.sh,
 * with the stand-ins' data folders under target/test-data.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = "server.port=18080")
public abstract class PlatformTest {
    protected static final File DATA = new File("target/test-data");

    static {
        System.setProperty("hbase.data.dir", new File(DATA, "hbase").getPath());
        System.setProperty("kafka.data.dir", new File(DATA, "kafka").getPath());
        System.setProperty("mail.outbox.dir", new File(DATA, "outbox").getPath());
    }
}
