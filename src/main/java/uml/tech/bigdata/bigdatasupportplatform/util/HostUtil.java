/*
 * Spring component that reports this machine's local address through Hutool and the injected
 * server.port. If that property is missing, the placeholder cannot resolve and startup fails.
 */
package uml.tech.bigdata.bigdatasupportplatform.util;

import cn.hutool.core.net.NetUtil;

import java.net.InetAddress;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * @Desc: 本机地址及服务端口
 */
@Component
public class HostUtil {

    @Value("${server.port}")
    Integer serverPort;

    public InetAddress getHost() {
        return NetUtil.getLocalhost();
    }

    public Integer getServerPort() {
        return serverPort;
    }
}
