/*
 * Registers a MailSdk built with its no-argument constructor as the mail bean used in place of the
 * excluded mail auto-configuration.
 */
package uml.tech.bigdata.bigdatasupportplatform.config.mail;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import uml.tech.bigdata.sdkmail.MailSdk;

/**
 * @Description: 邮件配置类
 */
@Configuration
public class MailConfig {

    /**
     * 构建 MailSdk
     */
    @Bean
    public MailSdk mailSdk() {
        return new MailSdk();
    }

}
