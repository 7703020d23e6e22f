package com.garralin.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Data
@Configuration
@ConfigurationProperties(prefix = "atlas-sso-client")
public class AtlasSsoClientConfig {
    /**
     * 需要排除校验的路径
     */
    private String ignorePaths;

    /**
     * 登录模式，satoken,uc
     */
    private String loginMode = "satoken";

    /**
     * 是否禁用redis
     */
    private Boolean disableRedis = false;

    public boolean isUcMode() {
        return "uc".equals(loginMode);
    }
}
