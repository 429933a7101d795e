/*
 * At startup, sends an HTTP GET to each local IPv4 address on the configured server port and
 * prints the base URLs that answer with status 200.
 */
package uml.tech.bigdata.bigdatasupportplatform.runner;

import cn.hutool.core.net.NetUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpUtil;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

/**
 * 本项目启动后，打印出来可访问的网址
 */
@Component
public class EchoRunner implements CommandLineRunner {

	@Value("${server.port}")
	Integer port;

	@Override
	public void run(String... args) throws Exception {
		for (String localIpv4 : NetUtil.localIpv4s()) {
			String url = StrUtil.format("http://{}:{}", localIpv4, port);
			// Any request exception, such as a refused connection, skips that address without
			// output.
			try {
				HttpResponse response = HttpUtil.createGet(url).execute();
				if (response.getStatus() == 200) {
					System.out.println(url);
				}
			} catch (Exception e) {
				// 该地址不可访问，不打印
			}
		}
	}
}
