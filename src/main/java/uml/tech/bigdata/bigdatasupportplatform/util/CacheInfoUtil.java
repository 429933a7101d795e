package uml.tech.bigdata.bigdatasupportplatform.util;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * @Desc: 缓存资源 用户资源 信息
 */
@Component
public class CacheInfoUtil {
    //缓存用户资源权限
    public Map<String, Map<String, String>> userResourcesCache = new HashMap<>();
    //缓存所有资源权限信息
    public Map<String, String> resourcesCache = new HashMap<>();
}
