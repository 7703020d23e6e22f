package com.uc.sso.entity.request;

import lombok.Data;

/**
 * Stand-in for the user center SDK's request.
 */
@Data
public class UserCenterRequest {
    private String ticket;

    private String token;
}
