/*
 * Turns the classes in the mapper package into MyBatis mappers and registers one interceptor with
 * a pagination step, so that paged queries through those mappers get a page clause added to their
 * SQL.
 */
package uml.tech.bigdata.bigdatasupportplatform.config.mybatis;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * @Description: MyBatis-Plus配置类：扫描mapper，分页插件
 */
@Configuration
@MapperScan("uml.tech.bigdata.bigdatasupportplatform.mapper")
public class MybatisPlusConfig {

    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        // The dialect is fixed to MariaDB, so every page clause is written in that database's
        // syntax, whichever data source a mapper is bound to.
        interceptor.addInnerInterceptor(new PaginationInnerInterceptor(DbType.MARIADB));
        return interceptor;
    }
}
