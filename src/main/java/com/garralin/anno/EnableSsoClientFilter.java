package com.garralin.anno;

import com.garralin.config.SaTokenConfigure;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * 启动sso Client Filter注解
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Import({SaTokenConfigure.class})
public @interface EnableSsoClientFilter {
}
