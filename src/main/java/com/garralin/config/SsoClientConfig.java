package com.garralin.config;

import com.garralin.anno.EnableSsoClient;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Configuration;

/**
 * 开启sso客户端
 */
@ConditionalOnProperty(prefix = "atlas-sso-client", name = "enable")
@Configuration
@EnableSsoClient
public class SsoClientConfig {
}
