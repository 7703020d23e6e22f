package com.garralin.anno;

import com.garralin.config.AtlasSsoClientConfig;
import com.garralin.config.SsoExceptionHandler;
import com.garralin.config.UcSsoClientConfig;
import com.garralin.controller.SsoClientController;
import com.garralin.uc.UcSsoClientProcessor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 启动sso 客户端注解 -> 建议放置在主配置类上
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Import({SsoClientController.class, AtlasSsoClientConfig.class, UcSsoClientConfig.class
        , UcSsoClientProcessor.class, SsoExceptionHandler.class})
public @interface EnableSsoClient {
}
