/*
 * Builds one KafkaProducerTool bean pointed at the brokers given in
 * spring.kafka.producer.bootstrap-servers.
 */
package uml.tech.bigdata.bigdatasupportplatform.config.kafka;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import sunyu.toolkit.kafka.producer.KafkaProducerTool;

/**
 * @Description: Kafka生产端配置
 */
@Configuration
public class KafkaProducerConfig {
    /**
     * There is no default here, so the context fails to start if the property is missing.
     */
    @Value("${spring.kafka.producer.bootstrap-servers}")
    String address;

    /**
     * 构建 KafkaProducerTool
     */
    @Bean
    public KafkaProducerTool kafkaProducerTool() {
        return new KafkaProducerTool(address);
    }


}
