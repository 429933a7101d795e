/*
 * Builds one shared HbaseTool bean from the ZooKeeper quorum and the parent znode, both read from
 * configuration.
 */
package uml.tech.bigdata.bigdatasupportplatform.config.hbase;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import sunyu.toolkit.hbase.util.HbaseTool;

/**
 * @Description: Hbase配置类
 */
@Configuration
public class HbaseConfig {
    @Value("${hbase.zookeeper.quorum}")
    String zookeeper;
    @Value("${zookeeper.znode.parent}")
    String znode;

    @Bean
    public HbaseTool hbaseTool() {
        // The third argument follows the host's processor count, for example 8 on an eight-core
        // machine; the last argument is a fixed 10.
        return new HbaseTool(zookeeper, znode, Runtime.getRuntime().availableProcessors(), 10);
    }

}
