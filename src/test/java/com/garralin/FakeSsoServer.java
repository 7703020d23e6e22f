/*
 * Gives fixed in-process answers to the Sa-Token SSO client's outgoing server requests, so the
 * tests need no running SSO server. install() must run before each test. It resets the shared
 * static state and swaps the client template's sendRequest. The new sendRequest decodes the
 * request URL's query into a map, lets answer pick a reply by msgType, and returns that SaResult
 * as JSON. Tests read SAVED_USERS, or set saveUserGate, to observe or hold the asynchronous user
 * sync.
 */
package com.garralin;

import cn.dev33.satoken.sso.processor.SaSsoClientProcessor;
import cn.dev33.satoken.util.SaResult;
import cn.hutool.core.lang.Dict;
import cn.hutool.core.util.IdUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONUtil;

import com.garralin.po.Tenant;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * 测试用：在 SaSsoClientTemplate 的 strategy.sendRequest 处，按消息类型给出 SSO 服务端的固定应答
 */
public class FakeSsoServer {
    public static final String TICKET = "ticket-ok";
    public static final String PASSWORD = "123456";

    /**
     * saveUser 收到的用户 JSON
     */
    public static final List<String> SAVED_USERS = new CopyOnWriteArrayList<>();

    /**
     * 不为空时，saveUser 应答前等它放行
     */
    public static volatile CountDownLatch saveUserGate;

    /**
     * The strategy field sits on the processor singleton, so the swapped sendRequest serves every
     * later client request in the JVM until install runs again.
     */
    public static void install() {
        // Resetting here keeps users saved, or a gate set, by an earlier test from reaching the
        // next one.
        SAVED_USERS.clear();
        saveUserGate = null;
        SaSsoClientProcessor.instance.ssoClientTemplate.strategy.sendRequest =
                url -> JSONUtil.toJsonStr(answer(HttpUtil.decodeParamMap(url, StandardCharsets.UTF_8)));
    }

    /**
     * The name is 租户 followed by the id, so t2 is named 租户t2.
     */
    public static Tenant tenant(String id) {
        Tenant tenant = new Tenant();
        tenant.setId(id);
        tenant.setName("租户" + id);
        return tenant;
    }

    private static List<Tenant> tenants(String... ids) {
        return Arrays.stream(ids).map(FakeSsoServer::tenant).collect(Collectors.toList());
    }

    private static SaResult answer(Map<String, String> p) {
        String loginId = p.get("loginId");
        switch (p.get("msgType")) {
            case "userinfo":
                // Only loginId 10001 is a known user; any other id, or none, gets an error.
                return "10001".equals(loginId) ? SaResult.data(Dict.create().set("id", loginId).set("username", "admin")) : SaResult.error("用户不存在");
            case "tenantInfo":
                // An admin flag or a missing loginId gives all three tenants; a plain user gets t1
                // and t2, which is why the tests expect 2 and then 3.
                return SaResult.data("true".equals(p.get("isAdmin")) || loginId == null ? tenants("t1", "t2", "t3") : tenants("t1", "t2"));
            case "menuInfo":
                // A single menu whose id is the tenant id plus -home, so t1 gives t1-home; with no
                // tenantId, string concatenation gives null-home.
                return SaResult.data(Collections.singletonList(Dict.create().set("id", p.get("tenantId") + "-home").set("children", Collections.emptyList())));
            case "jckjToken":
                // The token is derived from loginId, so 10001 gives jckj-10001.
                return SaResult.data("jckj-" + loginId);
            case "saveUser":
                try {
                    // await returns when the gate opens or after 5 seconds. Its timeout result is
                    // ignored, so the user is recorded either way.
                    if (saveUserGate != null) {
                        saveUserGate.await(5, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException e) {
                    // The interrupt flag is restored, and the user is still recorded below.
                    Thread.currentThread().interrupt();
                }
                SAVED_USERS.add(p.get("User"));
                return SaResult.ok();
            case "restLogin":
                // Any username with PASSWORD logs in as 10001, with a fresh random token each
                // call. The fields go inside data here, unlike checkTicket.
                return PASSWORD.equals(p.get("password"))
                        ? SaResult.data(Dict.create().set("loginId", "10001").set("tokenValue", IdUtil.fastSimpleUUID()).set("tokenTimeout", 3600))
                        : SaResult.error("用户名或密码错误");
            case "checkTicket":
                // Only TICKET passes. loginId, tokenValue and remainTokenTimeout are set as
                // top-level fields of the result, not inside data.
                return TICKET.equals(p.get("ticket"))
                        ? SaResult.ok().set("loginId", "10001").set("tokenValue", IdUtil.fastSimpleUUID()).set("remainTokenTimeout", 3600)
                        : SaResult.error("无效 ticket");
            case "signout":
                return SaResult.ok();
            default:
                return SaResult.error("未能找到消息处理器");
        }
    }
}
