/*
 * Binds the properties under the atlas-sso-client prefix into one bean; Lombok generates its
 * accessors. The defaults are satoken login mode, Redis enabled and no allowed origins. Both the
 * CORS setup and the controller's cross-origin redirect check read the allowed-origins list.
 */
package com.garralin.config;

import lombok.Data;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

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

    /**
     * 受信任的前端源，如 http://localhost:8080：允许其跨域访问（带 cookies），跨域回跳 back 也只到这些源；为空时只允许同源
     */
    private List<String> allowedOrigins = new ArrayList<>();

    /**
     * Match is exact and case-sensitive, so any other value, such as "UC", keeps the satoken mode.
     */
    public boolean isUcMode() {
        return "uc".equals(loginMode);
    }

    /**
     * url 的源是否在 allowedOrigins 之中
     */
    public boolean isAllowedOrigin(URL url) {
        // The origin is built as protocol, "://", then host with any explicit port, and must equal
        // a list entry character for character; an entry with a trailing slash never matches.
        return allowedOrigins.contains(url.getProtocol() + "://" + url.getAuthority());
    }
}
