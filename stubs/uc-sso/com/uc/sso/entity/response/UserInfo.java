package com.uc.sso.entity.response;

import lombok.Data;

/**
 * Stand-in for the user center SDK's user.
 */
@Data
public class UserInfo {
    private String userCode;

    private String username;

    private String realname;
}
