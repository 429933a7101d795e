/*
 * Publishes Swagger 2 API docs for the handlers in the controller package only. The Docket bean
 * takes its title, description and version from the spring.application properties. Its
 * terms-of-service link is built from the host address and server port reported by HostUtil. That
 * link is logged once, when the bean is created.
 */
package uml.tech.bigdata.bigdatasupportplatform.config.swagger;

import cn.hutool.core.util.StrUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import springfox.documentation.builders.ApiInfoBuilder;
import springfox.documentation.builders.PathSelectors;
import springfox.documentation.builders.RequestHandlerSelectors;
import springfox.documentation.service.ApiInfo;
import springfox.documentation.service.Contact;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.plugins.Docket;
import springfox.documentation.swagger2.annotations.EnableSwagger2WebMvc;

import uml.tech.bigdata.bigdatasupportplatform.util.HostUtil;

/**
 * 基于Swagger2的API文档配置
 */
@EnableSwagger2WebMvc
@Configuration
public class SwaggerConfig {
    Log log = LogFactory.get();
    @Value("${spring.application.name}")
    private String springApplicationName;
    @Value("${spring.application.version}")
    private String springApplicationVersion;
    @Value("${spring.application.description}")
    private String springApplicationDescription;
    private HostUtil hostUtil;

    /**
     * HostUtil comes in through the constructor, so it is ready before the Docket bean method
     * calls apiInfo.
     */
    public SwaggerConfig(HostUtil hostUtil) {
        this.hostUtil = hostUtil;
    }

    @Bean
    public Docket createRestApi() {
        // Only the base package filters handlers; PathSelectors.any() keeps every path inside that
        // package.
        return new Docket(DocumentationType.SWAGGER_2).apiInfo(apiInfo()).select()
                .apis(RequestHandlerSelectors.basePackage("uml.tech.bigdata.bigdatasupportplatform.controller"))
                .paths(PathSelectors.any()).build();
    }

    /**
     * 构建 api文档信息
     */
    private ApiInfo apiInfo() {
        String docName = "doc.html";
        // The three {} slots are filled in order with the host address, the server port and
        // doc.html, which gives the documentation page under that host and port.
        String termsOfServiceUrl = StrUtil.format("http://{}:{}/{}", hostUtil.getHost().getHostAddress(),
                hostUtil.getServerPort(), docName);
        // Logged at startup so the docs address appears in the log without opening Swagger.
        log.info(StrUtil.format("Doc：    {}", termsOfServiceUrl));
        // The title goes through a single {} slot, so it is just the application name as text.
        return new ApiInfoBuilder().title(StrUtil.format("{}", springApplicationName)).description(springApplicationDescription)
                .termsOfServiceUrl(termsOfServiceUrl)
                .contact(new Contact("示例团队", "https://docs.example", "contact@mail.example"))
                .version(springApplicationVersion).build();
    }
}
