/*
 * Exercises the default Sa-Token login mode end to end through MockMvc, with FakeSsoServer
 * answering every SSO server call. MockMvc keeps no cookies between requests. A test therefore
 * reads the satoken cookie from a login response and sends it back as a satoken header, and any
 * request without that header is anonymous. The allowed-origins property decides which back URLs
 * may receive an authId and which origins pass CORS preflight. Same-host back URLs are redirected
 * to directly.
 */
package com.garralin;

import cn.hutool.cron.CronUtil;

import com.garralin.util.TenantListener;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

import static com.garralin.FakeSsoServer.TICKET;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.options;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Only this origin is allowed: a back on it gets an authId, and preflights from it get CORS
 * headers with credentials.
 */
@SpringBootTest(properties = "atlas-sso-client.allowed-origins=http://front.example")
@AutoConfigureMockMvc
class SatokenModeTest {
    @Autowired
    private MockMvc mvc;

    @BeforeEach
    void fakeServer() {
        // Each test starts with no saved users, no gate and the fake's request hook in place.
        FakeSsoServer.install();
    }

    /**
     * 通过 ticket 登录（同域回跳），返回 token
     */
    private String login() throws Exception {
        // Fails on a missing cookie: getCookie returns null and getValue then throws. The fake's
        // checkTicket makes the login user 10001.
        return mvc.perform(get("/sso/login").param("ticket", TICKET).param("back", "http://localhost/home"))
                .andExpect(redirectedUrl("http://localhost/home"))
                .andReturn().getResponse().getCookie("satoken").getValue();
    }

    private String authIdOfCrossDomainLogin() throws Exception {
        // A cross-domain back gets a 302 whose query carries the authId instead of a cookie.
        String location = mvc.perform(get("/sso/login").param("ticket", TICKET).param("back", "http://front.example/home"))
                .andExpect(status().isFound())
                .andReturn().getResponse().getRedirectedUrl();
        assertThat(location).startsWith("http://front.example/home?authId=");
        // Takes everything after the first '=', so a redirect to the front page with ?authId=abc
        // yields abc. This only works because the back URL has no query of its own.
        return location.substring(location.indexOf('=') + 1);
    }

    @Test
    void ticketLoginGivesAuthIdOnlyAcrossDomainsAndLoggedInLoginGoesStraightBack() throws Exception {
        // Only checks that a valid ticket with an allowed cross-domain back yields an authId.
        authIdOfCrossDomainLogin();
        // A rejected ticket answers with JSON carrying the fake's message instead of redirecting.
        mvc.perform(get("/sso/login").param("ticket", "bad").param("back", "http://localhost/home"))
                .andExpect(jsonPath("$.msg").value("无效 ticket"));
        // No header is sent, so the earlier logins do not count here.
        mvc.perform(get("/sso/isLogin")).andExpect(jsonPath("$.data").value(false));

        String token = login();
        mvc.perform(get("/sso/isLogin").header("satoken", token)).andExpect(jsonPath("$.data").value(true));
        // Already logged in with no ticket, a same-host back is redirected to at once.
        mvc.perform(get("/sso/login").param("back", "http://localhost/next").header("satoken", token))
                .andExpect(redirectedUrl("http://localhost/next"));
        // 不在 allowed-origins 中的 back 拿不到 authId
        mvc.perform(get("/sso/login").param("back", "http://other.example/next").header("satoken", token))
                .andExpect(jsonPath("$.msg").value("back 不在 allowed-origins 之中 : http://other.example/next"));
        // A scheme-relative back counts as a foreign host, and it is refused even with a valid
        // ticket.
        mvc.perform(get("/sso/login").param("ticket", TICKET).param("back", "//other.example/next"))
                .andExpect(jsonPath("$.msg").value("back 不在 allowed-origins 之中 : //other.example/next"));
    }

    @Test
    void tokenAnswersWithJckjTokenAndAuthIdOnlyOnce() throws Exception {
        String authId = authIdOfCrossDomainLogin();
        // The authId is exchanged for token data once; the second use of the same authId fails.
        mvc.perform(get("/sso/token").param("authId", authId)).andExpect(jsonPath("$.data.jckjToken").value("jckj-10001"));
        mvc.perform(get("/sso/token").param("authId", authId)).andExpect(jsonPath("$.msg").value("authId 无效"));

        String token = login();
        // With a satoken header instead of an authId, the answer carries that same token plus the
        // fake's jckjToken.
        mvc.perform(get("/sso/token").header("satoken", token))
                .andExpect(jsonPath("$.data.tokenValue").value(token))
                .andExpect(jsonPath("$.data.jckjToken").value("jckj-10001"));
    }

    @Test
    void userCarriesTenantsAndCurrentTenant() throws Exception {
        // Anonymous callers get empty data, not an error.
        mvc.perform(get("/sso/user")).andExpect(jsonPath("$.data").isEmpty());
        // Two tenants because the fake treats 10001 as a plain user; the current tenant is t1, the
        // first of them.
        mvc.perform(get("/sso/user").header("satoken", login()))
                .andExpect(jsonPath("$.data.username").value("admin"))
                .andExpect(jsonPath("$.data.tenants.length()").value(2))
                .andExpect(jsonPath("$.data.currTenant.id").value("t1"));
    }

    @Test
    void tenantsAreTheUsersOrAllForAdmin() throws Exception {
        String token = login();
        mvc.perform(get("/sso/tenants").header("satoken", token)).andExpect(jsonPath("$.data.length()").value(2));
        // isAdmin is passed on to the fake's tenantInfo, which then answers with all three
        // tenants.
        mvc.perform(get("/sso/tenants").param("isAdmin", "true").header("satoken", token))
                .andExpect(jsonPath("$.data.length()").value(3));
    }

    @Test
    void menusAreTheCurrentTenants() throws Exception {
        mvc.perform(get("/sso/menus")).andExpect(jsonPath("$.data").isEmpty());
        // The menu id t1-home shows the current tenant t1 was sent as tenantId.
        mvc.perform(get("/sso/menus").header("satoken", login())).andExpect(jsonPath("$.data[0].id").value("t1-home"));
    }

    @Test
    void currTenantSwitchesAndRefusesAnUnknownTenant() throws Exception {
        String token = login();
        mvc.perform(get("/sso/currTenant").header("satoken", token)).andExpect(jsonPath("$.data.id").value("t1"));
        // The switch is a POST with the tenant id as a parameter, and it answers with the new
        // current tenant.
        mvc.perform(post("/sso/currTenant").param("currTenant", "t2").header("satoken", token))
                .andExpect(jsonPath("$.data.id").value("t2"));
        mvc.perform(get("/sso/currTenant").header("satoken", token)).andExpect(jsonPath("$.data.id").value("t2"));
        // SsoExceptionHandler 把异常转为 SaResult
        mvc.perform(get("/sso/currTenant").param("currTenant", "t9").header("satoken", token))
                .andExpect(jsonPath("$.code").value(500))
                .andExpect(jsonPath("$.msg").value("租户不存在 : t9"));
    }

    @Test
    void implicitLoginAndLogout() throws Exception {
        // An empty username is refused with a message before any password check.
        mvc.perform(post("/sso/implicitLogin").contentType("application/json").content("{\"username\":\"\",\"password\":\"x\"}"))
                .andExpect(jsonPath("$.msg").value("用户名不能为空"));
        // A wrong password gets the fake restLogin's own error message.
        mvc.perform(post("/sso/implicitLogin").contentType("application/json").content("{\"username\":\"admin\",\"password\":\"x\"}"))
                .andExpect(jsonPath("$.msg").value("用户名或密码错误"));
        // Success sets the satoken cookie just as a ticket login does.
        String token = mvc.perform(post("/sso/implicitLogin").contentType("application/json")
                        .content("{\"username\":\"admin\",\"password\":\"123456\"}"))
                .andExpect(jsonPath("$.data.loginId").value("10001"))
                .andReturn().getResponse().getCookie("satoken").getValue();
        mvc.perform(get("/sso/isLogin").header("satoken", token)).andExpect(jsonPath("$.data").value(true));

        // Logout answers code 200, and the token is dead afterwards.
        mvc.perform(get("/sso/implicitLogout").header("satoken", token)).andExpect(jsonPath("$.code").value(200));
        mvc.perform(get("/sso/isLogin").header("satoken", token)).andExpect(jsonPath("$.data").value(false));
    }

    @Test
    void logoutByAloneLogsOutAndGoesBack() throws Exception {
        String token = login();
        // Logs out locally only and then redirects to the back URL.
        mvc.perform(get("/sso/logoutByAlone").param("back", "http://front.example/bye").header("satoken", token))
                .andExpect(redirectedUrl("http://front.example/bye"));
        mvc.perform(get("/sso/isLogin").header("satoken", token)).andExpect(jsonPath("$.data").value(false));
    }

    @Test
    void filterRefusesWithoutLoginAndLetsIgnorePathsAndLoggedInPass() throws Exception {
        // The filter refuses with its SaResult JSON, code 500.
        mvc.perform(get("/foo")).andExpect(jsonPath("$.code").value(500));
        // A 404 rather than the filter's JSON shows this path is excluded from the login check and
        // simply has no handler.
        mvc.perform(get("/public/x")).andExpect(status().isNotFound());
        // Logged in, the filter lets /foo through to a 404.
        mvc.perform(get("/foo").header("satoken", login())).andExpect(status().isNotFound());
    }

    @Test
    void corsAllowsOnlyTheAllowedOriginsWithCredentials() throws Exception {
        // An allowed origin is echoed back, together with credentials true.
        mvc.perform(options("/sso/isLogin").header("Origin", "http://front.example").header("Access-Control-Request-Method", "POST"))
                .andExpect(header().string("Access-Control-Allow-Origin", "http://front.example"))
                .andExpect(header().string("Access-Control-Allow-Credentials", "true"));
        // Any other origin gets 403 and no allow-origin header.
        mvc.perform(options("/sso/isLogin").header("Origin", "http://other.example").header("Access-Control-Request-Method", "POST"))
                .andExpect(status().isForbidden())
                .andExpect(header().doesNotExist("Access-Control-Allow-Origin"));
    }

    @Test
    void tenantListenerReportsAddedAndDeletedTenants() throws Exception {
        Set<String> added = ConcurrentHashMap.newKeySet();
        Set<String> deleted = ConcurrentHashMap.newKeySet();
        // Lets CronUtil read six-field patterns with seconds, so the pattern below fires every
        // second.
        CronUtil.setMatchSecond(true);
        // Seeded with t1 and t9. The fake sends all of t1 to t3 when isAdmin is set or loginId is
        // missing, so t2 and t3 are new and t9 is gone.
        TenantListener.newInstance()
                .withTenants(Arrays.asList(FakeSsoServer.tenant("t1"), FakeSsoServer.tenant("t9")))
                .withSchedulingPattern("* * * * * *")
                .withAddFunction(t -> {
                    added.add(t.getId());
                    // The callbacks only record ids; returning null is enough for this test.
                    return null;
                })
                .withDeleteFunction(t -> {
                    deleted.add(t.getId());
                    return null;
                })
                .start();
        try {
            // Waits at most 50 × 100 ms = 5 s, and leaves as soon as a deletion is seen.
            for (int i = 0; i < 50 && deleted.isEmpty(); i++) {
                Thread.sleep(100);
            }
        } finally {
            // Stops the global scheduler even on failure, so it does not keep firing into later
            // tests.
            CronUtil.stop();
        }
        assertThat(added).containsExactlyInAnyOrder("t2", "t3");
        assertThat(deleted).containsExactly("t9");
    }
}
