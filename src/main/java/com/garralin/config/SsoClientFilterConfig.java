package com.garralin.config;

import com.garralin.anno.EnableSsoClientFilter;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;

/**
 * 开启sso Filter 客户端
 */
@ConditionalOnProperty(prefix = "atlas-sso-client", name = "enable-filter")
@Configuration
@EnableSsoClientFilter
public class SsoClientFilterConfig {
}
