/*
 * Registers JwtHandlerInterceptor with Spring MVC so it runs before controller handlers.
 */
package uml.tech.bigdata.bigdatasupportplatform.config.web;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class MvcConfig implements WebMvcConfigurer {
    final JwtHandlerInterceptor jwtHandlerInterceptor;

    public MvcConfig(JwtHandlerInterceptor jwtHandlerInterceptor) {
        this.jwtHandlerInterceptor = jwtHandlerInterceptor;
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // No path patterns are given, so every request passes through the interceptor, which
        // filters URIs itself against resourcesCache.
        registry.addInterceptor(jwtHandlerInterceptor);
    }
}
