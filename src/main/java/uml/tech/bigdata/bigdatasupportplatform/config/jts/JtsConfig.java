/*
 * Exposes the ready-made INSTANCT objects of JtsTool and CoordTransformTool as Spring beans, so
 * every injection point receives those same shared objects instead of new instances.
 */
package uml.tech.bigdata.bigdatasupportplatform.config.jts;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import sunyu.toolkit.jts.CoordTransformTool;
import sunyu.toolkit.jts.JtsTool;

/**
 * @Description: SDK配置类
 */
@Configuration
public class JtsConfig {

    /**
     * 构建 JtsTool
     */
    @Bean
    public JtsTool jtsTool() {
        return JtsTool.INSTANCT;
    }

    /**
     * 构建 CoordTransformTool
     */
    @Bean
    public CoordTransformTool coordTransformTool() {
        return CoordTransformTool.INSTANCT;
    }

}
