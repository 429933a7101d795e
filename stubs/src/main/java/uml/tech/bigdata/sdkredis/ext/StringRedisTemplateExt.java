package uml.tech.bigdata.sdkredis.ext;

import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * Stand-in for the maker's StringRedisTemplate extension; the callers use only StringRedisTemplate's own members.
 */
public class StringRedisTemplateExt extends StringRedisTemplate {
}
