/*
 * JSON body posted to /sso/implicitLogin: the username and the password.
 */
package com.garralin.po;

import lombok.Data;

/**
 * 隐藏式登录参数
 */
@Data
public class LoginParam {
    private String username;

    private String password;
}
