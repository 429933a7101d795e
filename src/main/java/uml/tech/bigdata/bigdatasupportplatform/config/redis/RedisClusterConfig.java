/*
 * Builds the cluster-backed StringRedisTemplateExt bean from the spring.redis.cluster.nodes
 * property.
 */
package uml.tech.bigdata.bigdatasupportplatform.config.redis;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import uml.tech.bigdata.sdkredis.RedisSDK;
import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

/**
 * @Description: Redis集群配置类
 */
@Configuration
public class RedisClusterConfig {
    @Value("${spring.redis.cluster.nodes}")
    String clusterNodes;

    /**
     * Created along with the configuration object, before the bean method runs; only its cluster
     * call is used here.
     */
    RedisSDK redisSDK = new RedisSDK();

    /**
     * 构建 RedisCluster
     */
    @Bean
    public StringRedisTemplateExt stringRedisTemplateExt() {
        // The property text is passed to cluster exactly as read, without any parsing here.
        return redisSDK.cluster(clusterNodes);
    }

}
