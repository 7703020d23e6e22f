/*
 * A tenant's id and name, as User's lists carry them.
 */
package com.garralin.po;

import lombok.Data;

/**
 * 租户
 */
@Data
public class Tenant {
    private String id;

    private String name;
}
