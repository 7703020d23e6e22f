/*
 * Registers the one Sa-Token servlet filter bean that runs a login check on every request. The
 * comma-separated ignore paths are split, trimmed and added as extra excludes. A failed check
 * answers as SaResult error JSON with code 500 rather than as an exception.
 */
package com.garralin.config;

import cn.dev33.satoken.filter.SaServletFilter;
import cn.dev33.satoken.stp.StpUtil;
import cn.dev33.satoken.util.SaResult;
import cn.hutool.core.util.StrUtil;

import org.springframework.context.annotation.Bean;

/**
 * sso Client Filter：除 /sso/** 与 atlas-sso-client.ignore-paths 外，所有路径均需登录
 * <p>
 * 仅由 {@link com.garralin.anno.EnableSsoClientFilter} 导入
 */
public class SaTokenConfigure {

    @Bean
    public SaServletFilter getSaServletFilter(AtlasSsoClientConfig atlasSsoClientConfig) {
        return new SaServletFilter()
                .addInclude("/**")
                .addExclude("/sso/**")
                .addExclude(StrUtil.splitTrim(atlasSsoClientConfig.getIgnorePaths(), ",").toArray(new String[0]))
                .setAuth(obj -> StpUtil.checkLogin())
                .setError(e -> SaResult.error(e.getMessage()));
    }
}
