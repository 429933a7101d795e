package uml.tech.bigdata.sdkredis;

import java.util.Arrays;

import org.springframework.data.redis.connection.RedisClusterConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;

import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

/**
 * Stand-in for the maker's Redis SDK: a StringRedisTemplate on a Lettuce cluster connection to the given
 * nodes ("host:port,host:port"), handed on to spring-data-redis.
 */
public class RedisSDK {

    public StringRedisTemplateExt cluster(String nodes) {
        LettuceConnectionFactory factory = new LettuceConnectionFactory(new RedisClusterConfiguration(Arrays.asList(nodes.split(","))));
        factory.afterPropertiesSet();
        StringRedisTemplateExt template = new StringRedisTemplateExt();
        template.setConnectionFactory(factory);
        template.afterPropertiesSet();
        return template;
    }
}
