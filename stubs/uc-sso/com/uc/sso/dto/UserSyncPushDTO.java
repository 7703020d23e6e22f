package com.uc.sso.dto;

import lombok.Data;

/**
 * Stand-in for the user center SDK's user-sync callback body.
 */
@Data
public class UserSyncPushDTO {
    private String userCode;

    private String username;

    private String realname;

    private String telPhone;
}
