package com.uc.sso.entity.response;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Stand-in for the user center SDK's token answer.
 */
@Data
@AllArgsConstructor
public class TokenInfo {
    private String userCode;

    private String token;

    /**
     * seconds until the token expires
     */
    private Long exeptime;
}
