/*
 * Holds the uc-sso-client settings and joins a base URL, a separator and a path into the
 * user-center login and logout URLs. After injection it calls UserCenterClient.init with the
 * certificate path, but only when AtlasSsoClientConfig is in uc mode. The accessors are written by
 * hand because the class carries no Lombok annotation.
 */
package com.garralin.config;

import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.StrUtil;

import com.uc.sso.UserCenterClient;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "uc-sso-client")
public class UcSsoClientConfig {
    @Resource
    private AtlasSsoClientConfig atlasSsoClientConfig;

    /**
     * 证书路径
     */
    private String certPath = "35bdb393-a84c-427c-9d55-c5aaf143ee27.cer";

    /**
     * web认证基础路径
     */
    private String webAuthBaseUrl;


    /**
     * 分隔符
     */
    private String separator = "#";

    /**
     * 登录路径
     */
    private String loginPath = "/uc/sso/login";

    /**
     * 注销路径
     */
    private String logoutPath = "/uc/sso/logout";

    public String getCertPath() {
        return certPath;
    }

    public void setCertPath(String certPath) {
        this.certPath = certPath;
    }

    public String getWebAuthBaseUrl() {
        return webAuthBaseUrl;
    }

    public void setWebAuthBaseUrl(String webAuthBaseUrl) {
        this.webAuthBaseUrl = webAuthBaseUrl;
    }

    public String getSeparator() {
        return separator;
    }

    public void setSeparator(String separator) {
        this.separator = separator;
    }

    public String getLoginPath() {
        return loginPath;
    }

    public void setLoginPath(String loginPath) {
        this.loginPath = loginPath;
    }

    public String getLogoutPath() {
        return logoutPath;
    }

    public void setLogoutPath(String logoutPath) {
        this.logoutPath = logoutPath;
    }


    /**
     * Example: base "X" without a trailing slash, separator "#" and the default login path give
     * "X/#/uc/sso/login". A base of "X/" gives the same result.
     */
    public String getLoginUrl() {
        String baseUrl = checkBaseUrl();
        return baseUrl + loginPath;
    }

    public String getLogoutUrl() {
        String baseUrl = checkBaseUrl();
        return baseUrl + logoutPath;
    }

    private String checkBaseUrl() {
        // Throws IllegalStateException when the base URL is null or empty, so neither URL can be
        // built until webAuthBaseUrl is configured.
        Assert.state(StrUtil.isNotEmpty(webAuthBaseUrl), "认证路径为空");
        String baseUrl = this.webAuthBaseUrl;
        // A slash is added only when it is missing, so exactly one slash sits between the base and
        // the separator.
        if (!baseUrl.endsWith("/")) {
            baseUrl += "/";
        }

        baseUrl += separator;
        return baseUrl;
    }

    @PostConstruct
    private void initUc() {
        if (atlasSsoClientConfig.isUcMode()) {
            // 初始化uc, 指定证书路径
            UserCenterClient.init(certPath);
        }
    }
}
