/*
 * Boots the Spring application and, as a WebMvcConfigurer, applies one CORS policy to every path.
 * The policy admits only the origins listed in AtlasSsoClientConfig's allowed-origins and lets
 * those callers send cookies. An empty list admits no cross-origin caller.
 */
package com.garralin;

import cn.hutool.core.util.StrUtil;

import com.garralin.config.AtlasSsoClientConfig;

import javax.annotation.Resource;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.servlet.config.annotation.CorsRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 单点登录
 */
@SpringBootApplication
public class AtlasSsoClientApplication implements WebMvcConfigurer {
    @Resource
    private AtlasSsoClientConfig atlasSsoClientConfig;

    public static void main(String[] args) {
        SpringApplication.run(AtlasSsoClientApplication.class, args);
    }


    /**
     * 跨域配置
     *
     * @param registry
     */
    @Override
    public void addCorsMappings(CorsRegistry registry) {
        // The method string splits on commas into five HTTP methods. OPTIONS is among them so that
        // browser preflight requests get through.
        registry.addMapping("/**")
                // 只允许 atlas-sso-client.allowed-origins 中的源
                .allowedOrigins(atlasSsoClientConfig.getAllowedOrigins().toArray(new String[0]))
                // 是否允许证书（cookies）
                .allowCredentials(true)
                // 允许访问的头信息,*表示全部
                .allowedHeaders("*")
                // 允许提交请求的方法
                .allowedMethods(StrUtil.split("GET,POST,PUT,DELETE,OPTIONS", ",").toArray(new String[0]));
    }


}
