/*
 * Holds one menu node; Lombok generates its accessors, equality and toString.
 */
package com.garralin.po;

import lombok.Data;

import java.util.List;

/**
 * 菜单树节点
 */
@Data
public class Menu {
    private String id;

    private String name;

    private String path;

    /**
     * Child nodes nest recursively and stay null until set.
     */
    private List<Menu> children;
}
