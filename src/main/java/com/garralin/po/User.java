/*
 * Profile that /sso/user answers; uc mode fills id, alias and phone from userCode, realname and
 * telPhone.
 */
package com.garralin.po;

import lombok.Data;

import java.util.List;

/**
 * 用户
 */
@Data
public class User {
    private String id;

    private String username;

    /**
     * 别名（姓名）
     */
    private String alias;

    private String phone;

    /**
     * 所属租户
     */
    private List<Tenant> tenants;

    /**
     * 当前租户
     */
    private Tenant currTenant;
}
