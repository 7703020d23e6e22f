package com.uc.sso.entity;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Stand-in for the user center SDK's response wrapper.
 */
@Data
@AllArgsConstructor
public class UserCenterResponse<T> {
    private Boolean success;

    private T data;
}
