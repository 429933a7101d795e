/*
 * Starts the Spring Boot application with Redis and mail auto-configuration turned off, while
 * classes in the config package register their own Redis and mail client beans.
 */
package uml.tech.bigdata.bigdatasupportplatform;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.autoconfigure.mail.MailSenderAutoConfiguration;

/**
 * Because of these exclusions, no Redis template or mail sender is built from Spring properties.
 */
@SpringBootApplication(exclude = {RedisAutoConfiguration.class, MailSenderAutoConfiguration.class})
public class BigdataSupportPlatformApplication {

    public static void main(String[] args) {
        SpringApplication.run(BigdataSupportPlatformApplication.class, args);
    }

}
