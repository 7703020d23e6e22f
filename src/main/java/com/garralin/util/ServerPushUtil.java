/*
 * Wraps calls to the SSO server: most methods build an SaSsoMessage with a type and fields and
 * send it with SaSsoClientUtil.pushMessageAsSaResult, then turn the returned data into User,
 * Tenant or Menu objects. An empty data field is logged and becomes null or an empty list. The
 * chosen tenant is kept in the Sa-Token session under CURR_TENANT, which getCurrTenant and
 * currTenant both read and write. Methods that read the login id expect to run inside a request
 * with a Sa-Token context.
 */
package com.garralin.util;

import cn.dev33.satoken.session.SaSession;
import cn.dev33.satoken.sso.message.SaSsoMessage;
import cn.dev33.satoken.sso.template.SaSsoClientUtil;
import cn.dev33.satoken.stp.StpUtil;
import cn.dev33.satoken.util.SaResult;
import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;
import cn.hutool.log.StaticLog;

import com.garralin.po.Menu;
import com.garralin.po.Tenant;
import com.garralin.po.User;

import java.util.Collections;
import java.util.List;

public class ServerPushUtil {

    /**
     * The session key shared by getCurrTenant and currTenant.
     */
    public static final String CURR_TENANT = "currTenant";

    /**
     * Returns null both when not logged in and when the server returns no data.
     */
    public static User getSimpleUser() {
        if (!StpUtil.isLogin()) {
            return null;
        }
        Object loginId = StpUtil.getLoginId();
        SaSsoMessage message = new SaSsoMessage();
        message.setType("userinfo");
        message.set("loginId", loginId);
        SaResult saResult = SaSsoClientUtil.pushMessageAsSaResult(message);
        Object data = saResult.getData();
        if (data == null) {
            StaticLog.error(saResult.getMsg());
            return null;
        }
        // The data is copied field by field onto a new User by Hutool's BeanUtil.
        return BeanUtil.toBean(data, User.class);
    }

    /**
     * Sends no login id or admin flag, unlike getTenants.
     */
    public static List<Tenant> getAllTenants() {
        SaSsoMessage message = new SaSsoMessage();
        message.setType("tenantInfo");
        SaResult saResult = SaSsoClientUtil.pushMessageAsSaResult(message);
        if (saResult.getData() == null) {
            StaticLog.error(saResult.getMsg());
            return Collections.emptyList();
        }
        // The data is parsed as a JSON array, so a non-array payload throws here.
        return JSONUtil.toList(JSONUtil.parseArray(saResult.getData()), Tenant.class);
    }

    /**
     * Returns null for a null or empty list and never pushes a message, so it works only on the
     * list given.
     */
    public static Tenant getCurrTenant(List<Tenant> tenants) {
        if (CollectionUtil.isEmpty(tenants)) {
            return null;
        }
        SaSession session = StpUtil.getSession();

        if (session.has(CURR_TENANT)) {
            Tenant tenant = BeanUtil.toBean(session.get(CURR_TENANT), Tenant.class);
            // A stored tenant is trusted only if its id is still in the given list.
            boolean exist = tenants.stream().anyMatch(t -> tenant.getId().equals(t.getId()));
            if (exist) {
                return tenant;
            }
        }
        // Otherwise the first tenant becomes current and is stored, for example tenants [T1, T2]
        // with a stored T9 returns T1 and saves it.
        Tenant tenant = tenants.get(0);
        session.set(CURR_TENANT, tenant);

        return tenant;

    }

    /**
     * Makes two pushes, userinfo and then tenantInfo, and may update the session's current tenant.
     */
    public static User getUser() {
        User user = getSimpleUser();
        if (user == null) {
            return null;
        }
        List<Tenant> tenants = getTenants();
        user.setTenants(tenants);
        user.setCurrTenant(getCurrTenant(tenants));
        return user;
    }

    /**
     * A null loginId falls back to the current login; the result is the server's raw data, or null
     * after logging an error.
     */
    public static Object getJckjToken(Object loginId) {
        if (loginId == null) {
            loginId = StpUtil.getLoginId();
        }
        Assert.notNull(loginId, "无登录信息");

        SaSsoMessage message = new SaSsoMessage();
        message.setType("jckjToken");
        message.set("loginId", loginId);
        SaResult saResult = SaSsoClientUtil.pushMessageAsSaResult(message);
        Object data = saResult.getData();
        if (data == null) {
            StaticLog.error("获取jckjToken失败 : " + saResult.getMsg());
        }
        return data;
    }

    public static Object getJckjToken() {
        return getJckjToken(null);
    }

    /**
     * A non-empty id switches the current tenant, for example "t2" stores the tenant with id "t2",
     * and an unknown id throws RuntimeException; an empty or null id just resolves through
     * getCurrTenant.
     */
    public static Tenant currTenant(String currTenant) {
        if (!StpUtil.isLogin()) {
            return null;
        }
        List<Tenant> tenants = getTenants();
        if (StrUtil.isNotEmpty(currTenant)) {
            Tenant tenant = tenants.stream()
                    .filter(t -> currTenant.equals(t.getId()))
                    .findFirst()
                    .orElseThrow(() -> new RuntimeException("租户不存在 : " + currTenant));
            StpUtil.getSession().set(CURR_TENANT, tenant);
            return tenant;
        } else {
            return getCurrTenant(tenants);
        }
    }

    public static List<Tenant> getTenants() {
        return getTenants(false);
    }

    public static List<Tenant> getTenants(boolean isAdmin) {
        SaSsoMessage message = new SaSsoMessage();
        message.setType("tenantInfo");
        // Admin requests need a login and throw IllegalStateException without one.
        if (isAdmin) {
            Assert.state(StpUtil.isLogin(), "未登录");
        }
        // isAdmin is always sent; loginId only when a login exists.
        message.set("isAdmin", isAdmin);
        if (StpUtil.isLogin()) {
            Object loginId = StpUtil.getLoginId();
            message.set("loginId", loginId);
        }
        SaResult saResult = SaSsoClientUtil.pushMessageAsSaResult(message);
        Object data = saResult.getData();
        if (data == null) {
            StaticLog.error(saResult.getMsg());
            return Collections.emptyList();
        }
        return JSONUtil.toList(JSONUtil.parseArray(data), Tenant.class);
    }

    /**
     * Sends the user as a JSON string under the key "User".
     */
    public static boolean syncUser(User user) {
        SaSsoMessage message = new SaSsoMessage();
        message.setType("saveUser");
        message.set("User", JSONUtil.toJsonStr(user));
        SaResult saResult = SaSsoClientUtil.pushMessageAsSaResult(message);
        // True only when the result code equals CODE_SUCCESS; the data is ignored.
        return saResult.getCode() == SaResult.CODE_SUCCESS;
    }

    /**
     * Returns the server's result unchanged, so the caller checks its code.
     */
    public static SaResult implicitLogin(String username, String password) {
        SaSsoMessage message = new SaSsoMessage();
        message.setType("restLogin");
        message.set("username", username);
        message.set("password", password);
        return SaSsoClientUtil.pushMessageAsSaResult(message);
    }

    /**
     * Needs a current login, and through currTenant(null) may store a default tenant in the
     * session.
     */
    public static List<Menu> getMenus() {
        SaSsoMessage message = new SaSsoMessage();
        message.setType("menuInfo");
        message.set("loginId", StpUtil.getLoginId());
        Tenant currTenant = currTenant(null);
        if (currTenant != null) {
            message.set("tenantId", currTenant.getId());
        }
        SaResult saResult = SaSsoClientUtil.pushMessageAsSaResult(message);
        Object data = saResult.getData();
        if (data == null) {
            StaticLog.error(saResult.getMsg());
            return Collections.emptyList();
        }
        return JSONUtil.toList(JSONUtil.parseArray(data), Menu.class);
    }
}
