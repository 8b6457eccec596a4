/*
 * Configures Spring MVC: REST controllers are found by scanning the core and module packages, and
 * a Commons FileUpload resolver handles multipart requests.
 */
package com.serotonin.m2m2.web;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

/**
 * Spring MVC: the REST controllers of the core and the modules, Jackson for bodies, multipart for uploads.
 */
@Configuration
@EnableWebMvc
@ComponentScan({ "com.serotonin.m2m2.web.mvc.rest", "com.tallaren.mango.rest" })
public class WebConfig {
    @Bean
    public CommonsMultipartResolver multipartResolver() {
        return new CommonsMultipartResolver();
    }
}
