/*
 * Polls the SSO server's tenant list on a Hutool cron schedule and compares it with the list from
 * the previous run. Tenants now present but not before go to the add callback, and ones that
 * disappeared go to the delete callback. Build with newInstance and the with methods, then call
 * start.
 */
package com.garralin.util;

import cn.hutool.core.util.StrUtil;
import cn.hutool.cron.CronUtil;
import cn.hutool.cron.task.Task;

import com.garralin.po.Tenant;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.Function;

public class TenantListener {

    private Function<Tenant, Void> onAddFunction;
    private Function<Tenant, Void> onDeleteFunction;
    /**
     * The five-field default fires every minute.
     */
    private String schedulingPattern = "0/1 * * * ?";
    private boolean configSchedulingPattern = false;

    public static TenantListener newInstance() {
        return new TenantListener();
    }

    private TenantListener() {

    }

    private List<Tenant> tenants = new ArrayList<>();

    public void start() {
        // When the scheduler matches seconds and no pattern was set, a six-field every-ten-seconds
        // pattern replaces the default.
        if (CronUtil.getScheduler().isMatchSecond() && !configSchedulingPattern) {
            schedulingPattern = "0/10 * * * * ?";
        }
        // Each start call schedules another task, and the scheduler is started as a daemon only if
        // it is not already running.
        CronUtil.schedule(this.schedulingPattern, (Task) this::checkTenant);
        if (!CronUtil.getScheduler().isStarted()) {
            CronUtil.start(true);
        }
    }

    /**
     * For example a previous list {A, B} and a current list {B, C} calls add for C and delete for
     * A; the comparison uses Tenant's equals and hashCode.
     */
    private void checkTenant() {
        List<Tenant> nowTenants = ServerPushUtil.getAllTenants();
        // 1. 新增租户
        if (this.onAddFunction != null) {
            HashSet<Tenant> addTenants = new HashSet<>(nowTenants);
            // 删除已有的
            addTenants.removeAll(new HashSet<>(this.tenants));
            addTenants.forEach(t -> this.onAddFunction.apply(t));
        }
        // 2. 删除租户
        if (this.onDeleteFunction != null) {
            HashSet<Tenant> deleteTenants = new HashSet<>(this.tenants);
            // 删除仍存在的
            deleteTenants.removeAll(new HashSet<>(nowTenants));
            deleteTenants.forEach(t -> this.onDeleteFunction.apply(t));
        }


        // The new list replaces the old even when no callback is set, so later runs compare
        // against it.
        this.tenants = nowTenants;
    }

    public TenantListener withSchedulingPattern(String schedulingPattern) {
        // A null or empty pattern keeps the default and the automatic seconds switch.
        if (StrUtil.isNotEmpty(schedulingPattern)) {
            this.schedulingPattern = schedulingPattern;
            this.configSchedulingPattern = true;
        }
        return this;
    }

    public TenantListener withAddFunction(Function<Tenant, Void> onAddFunction) {
        this.onAddFunction = onAddFunction;
        return this;
    }

    public TenantListener withDeleteFunction(Function<Tenant, Void> onDeleteFunction) {
        this.onDeleteFunction = onDeleteFunction;
        return this;
    }

    /**
     * Seeds the baseline so tenants already known are not reported as added on the first run; null
     * means an empty list.
     */
    public TenantListener withTenants(List<Tenant> tenants) {
        if (tenants == null) {
            tenants = new ArrayList<>();
        }
        this.tenants = tenants;
        return this;
    }
}
