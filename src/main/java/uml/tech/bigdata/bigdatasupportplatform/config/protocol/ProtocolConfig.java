/*
 * Exposes one shared ProtocolSdk, built with its no-argument constructor, as a Spring bean that
 * other components can have injected.
 */
package uml.tech.bigdata.bigdatasupportplatform.config.protocol;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import uml.tech.bigdata.sdkconfig.ProtocolSdk;

/**
 * @Description: 协议字典配置类
 */
@Configuration
public class ProtocolConfig {

    /**
     * 构建 ProtocolSdk
     */
    @Bean
    public ProtocolSdk protocolSdk() {
        return new ProtocolSdk();
    }

}
