/*
 * Catches every exception thrown by controllers in SsoClientController's package and logs it with
 * its stack trace. The caller receives an SaResult error carrying the exception message.
 */
package com.garralin.config;

import cn.dev33.satoken.util.SaResult;
import cn.hutool.log.StaticLog;

import com.garralin.controller.SsoClientController;

import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice(basePackageClasses = {SsoClientController.class})
public class SsoExceptionHandler {

    /**
     * sso 认证过程，发生未经处理的异常时如何返回给前端
     */
    @ExceptionHandler
    public SaResult handlerException(Exception e) {
        StaticLog.error(e.getMessage(), e);

        return SaResult.error(e.getMessage());
    }
}
