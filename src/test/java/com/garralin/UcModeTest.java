/*
 * Exercises the uc login mode, where sign-in goes through the user center. /sso/login without a
 * ticket redirects to the user center. The user center comes back with code and ticket, and only
 * code 1 logs in. After a login or a sync callback, the user is pushed to the SSO server through
 * the fake's saveUser. For logins this happens on another thread, so tests poll SAVED_USERS.
 * Tokens travel as the satoken cookie and header, as in the default mode.
 */
package com.garralin;

import cn.hutool.core.codec.Base64;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Besides switching to uc mode, allowed-origins still limits which back URLs receive an authId.
 */
@SpringBootTest(properties = {"atlas-sso-client.login-mode=uc", "atlas-sso-client.allowed-origins=http://front.example"})
@AutoConfigureMockMvc
class UcModeTest {
    /**
     * 用户中心的 ticket：UserInfo JSON 的 Base64
     */
    private static final String TICKET = Base64.encode("{\"userCode\":\"u900\",\"username\":\"lisi\",\"realname\":\"李四\"}");

    @Autowired
    private MockMvc mvc;

    @BeforeEach
    void fakeServer() {
        FakeSsoServer.install();
    }

    private String login(String back) throws Exception {
        // code 1 with a valid ticket answers with a 302 and sets the satoken cookie.
        return mvc.perform(get("/sso/login").param("back", back).param("code", "1").param("ticket", TICKET))
                .andExpect(status().isFound())
                .andReturn().getResponse().getCookie("satoken").getValue();
    }

    // Polls for up to 50 × 100 ms = 5 s. It returns quietly on timeout, so the following assertion
    // fails instead.
    private void awaitSync() throws InterruptedException {
        for (int i = 0; i < 50 && FakeSsoServer.SAVED_USERS.isEmpty(); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    void loginGoesToUserCenterThenLogsInByTicketWithCodeOne() throws Exception {
        // backUrl points back to this client's /sso/login, with the original back URL-encoded once
        // inside it.
        mvc.perform(get("/sso/login").param("back", "http://front.example/home"))
                .andExpect(redirectedUrl("http://localhost:9002/#/uc/sso/login?backUrl=http://localhost/sso/login?back=http%3A%2F%2Ffront.example%2Fhome"));
        // Any code other than 1 fails the login, even with a valid ticket.
        mvc.perform(get("/sso/login").param("back", "http://front.example/home").param("code", "0").param("ticket", TICKET))
                .andExpect(jsonPath("$.msg").value("登录失败"));

        String location = mvc.perform(get("/sso/login").param("back", "http://front.example/home").param("code", "1").param("ticket", TICKET))
                .andReturn().getResponse().getRedirectedUrl();
        assertThat(location).startsWith("http://front.example/home?authId=");
        // The user push runs asynchronously after the redirect, so the test waits for it.
        awaitSync();
        assertThat(FakeSsoServer.SAVED_USERS).anyMatch(u -> u.contains("\"id\":\"u900\"") && u.contains("\"alias\":\"李四\""));

        // 不在 allowed-origins 中的 back 拿不到 authId，已登录时也不回跳
        String token = login("http://localhost/home");
        // An origin outside the list is refused after the ticket is accepted.
        mvc.perform(get("/sso/login").param("back", "http://other.example/home").param("code", "1").param("ticket", TICKET))
                .andExpect(jsonPath("$.msg").value("back 不在 allowed-origins 之中 : http://other.example/home"));
        // Even when already logged in, a foreign back is refused instead of redirected to.
        mvc.perform(get("/sso/login").param("back", "http://other.example/home").header("satoken", token))
                .andExpect(jsonPath("$.msg").value("back 不在 allowed-origins 之中 : http://other.example/home"));
    }

    @Test
    void userIsTheCachedUserWhileItSyncs() throws Exception {
        // Holds the fake's saveUser for up to 5 s, so the sync is still running while /sso/user is
        // read.
        FakeSsoServer.saveUserGate = new CountDownLatch(1);
        try {
            String token = login("http://localhost/home");
            // 同步在另一个线程里进行，等它把用户放进缓存
            String user = "";
            // Polls /sso/user until the cached alias shows up, at most 50 times 100 ms.
            for (int i = 0; i < 50 && !user.contains("李四"); i++) {
                Thread.sleep(100);
                user = mvc.perform(get("/sso/user").header("satoken", token)).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
            }
            assertThat(user).contains("\"username\":\"lisi\"", "\"alias\":\"李四\"");
        } finally {
            // Opens the gate even on failure, so the sync thread does not wait out its 5 s.
            FakeSsoServer.saveUserGate.countDown();
        }
    }

    @Test
    void logoutGoesToUserCenterAndLogsOutOnCodeZero() throws Exception {
        String token = login("http://localhost/home");
        // Without a code, logout redirects to the user center, built the same way as the login
        // redirect.
        mvc.perform(get("/sso/logout").param("back", "http://front.example/bye").header("satoken", token))
                .andExpect(redirectedUrl("http://localhost:9002/#/uc/sso/logout?backUrl=http://localhost/sso/logout?back=http%3A%2F%2Ffront.example%2Fbye"));
        // code 0 on return ends the session and redirects to the back URL.
        mvc.perform(get("/sso/logout").param("code", "0").param("back", "http://front.example/bye").header("satoken", token))
                .andExpect(redirectedUrl("http://front.example/bye"));
        mvc.perform(get("/sso/isLogin").header("satoken", token)).andExpect(jsonPath("$.data").value(false));
    }

    @Test
    void logoutCallbackLogsTheTokenOut() throws Exception {
        String token = login("http://localhost/home");
        // The callback body is Base64 JSON with the token. Success is code 0, the user center's
        // convention, not Sa-Token's 200.
        mvc.perform(post("/sso/uc/logout").content(Base64.encode("{\"token\":\"" + token + "\"}")))
                .andExpect(jsonPath("$.code").value(0));
        mvc.perform(get("/sso/isLogin").header("satoken", token)).andExpect(jsonPath("$.data").value(false));
        // A body without a token fails with this message.
        mvc.perform(post("/sso/uc/logout").content(Base64.encode("{}")))
                .andExpect(jsonPath("$.msg").value("单点注销回调失败 : token为空"));
    }

    @Test
    void syncUserCallbackPushesTheUserToTheServer() throws Exception {
        String body = "{\"userCode\":\"u901\",\"username\":\"wangwu\",\"realname\":\"王五\",\"telPhone\":\"13900000000\"}";
        // The pushed user takes its phone from telPhone.
        mvc.perform(post("/sso/uc/syncUser").content(Base64.encode(body))).andExpect(jsonPath("$.code").value(0));
        // Checked without awaitSync, so this callback's push must be done before the callback
        // answers.
        assertThat(FakeSsoServer.SAVED_USERS).anyMatch(u -> u.contains("\"id\":\"u901\"") && u.contains("\"phone\":\"13900000000\""));
    }

    @Test
    void implicitLoginAndLogoutAreRefused() throws Exception {
        // uc mode refuses implicit login and logout, each with its own message, without calling
        // the server.
        mvc.perform(post("/sso/implicitLogin").contentType("application/json").content("{\"username\":\"a\",\"password\":\"b\"}"))
                .andExpect(jsonPath("$.msg").value("uc模式不支持隐藏式登录"));
        mvc.perform(get("/sso/implicitLogout")).andExpect(jsonPath("$.msg").value("uc模式不支持隐藏式登出"));
    }
}
