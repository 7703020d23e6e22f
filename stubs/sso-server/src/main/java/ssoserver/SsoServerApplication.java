package ssoserver;

import cn.dev33.satoken.sso.message.SaSsoMessage;
import cn.dev33.satoken.sso.processor.SaSsoServerProcessor;
import cn.dev33.satoken.sso.template.SaSsoServerTemplate;
import cn.dev33.satoken.stp.StpUtil;
import cn.dev33.satoken.util.SaResult;
import cn.hutool.core.lang.Dict;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in SSO server for atlas-sso-client: not a real sign-in service.
 * <p>
 * Sa-Token's own SSO server side answers /sso/* (auth, doLogin, checkTicket, signout, pushS); users, tenants and
 * menus live in memory; one message handler answers each type that the client's ServerPushUtil sends.
 */
@RestController
@SpringBootApplication
public class SsoServerApplication {

    /** tenant id -> name */
    private static final Map<String, String> TENANTS = new LinkedHashMap<>();
    /** user id -> {id, username, alias, phone} */
    private static final Map<String, Dict> USERS = new ConcurrentHashMap<>();
    /** username -> password */
    private static final Map<String, String> PASSWORDS = new ConcurrentHashMap<>();
    /** user id -> tenant ids */
    private static final Map<String, List<String>> USER_TENANTS = new ConcurrentHashMap<>();

    static {
        TENANTS.put("t1", "总部");
        TENANTS.put("t2", "华东分公司");
        TENANTS.put("t3", "华南分公司");
        addUser(Dict.create().set("id", "10001").set("username", "admin").set("alias", "管理员").set("phone", "13800000001"), "123456", "t1", "t2");
        addUser(Dict.create().set("id", "10002").set("username", "zhangsan").set("alias", "张三").set("phone", "13800000002"), "123456", "t3");
    }

    public static void main(String[] args) {
        SpringApplication.run(SsoServerApplication.class, args);
    }

    @RequestMapping("/sso/*")
    public Object ssoRequest() {
        return SaSsoServerProcessor.instance.dister();
    }

    /**
     * an invalid ticket or signature answers as a SaResult error, as the client reads it
     */
    @ExceptionHandler
    public SaResult handleException(Exception e) {
        return SaResult.error(e.getMessage());
    }

    @Autowired
    private void configSso(SaSsoServerTemplate ssoServerTemplate) {
        ssoServerTemplate.strategy.notLoginView = () -> "未登录：请先调用 /sso/doLogin?name=…&pwd=… 登录，再重新打开 /sso/auth";
        ssoServerTemplate.strategy.doLoginHandle = (name, pwd) -> {
            Dict user = checkPassword(name, pwd);
            if (user == null) {
                return SaResult.error("用户名或密码错误");
            }
            StpUtil.login(user.getStr("id"));
            return SaResult.ok("登录成功").setData(StpUtil.getTokenValue());
        };

        ssoServerTemplate.messageHolder.addHandle("userinfo", (t, m) -> {
            Dict user = USERS.get(param(m, "loginId"));
            return user == null ? SaResult.error("用户不存在") : SaResult.data(user);
        });
        ssoServerTemplate.messageHolder.addHandle("tenantInfo", (t, m) -> {
            String loginId = param(m, "loginId");
            List<String> ids = "true".equals(param(m, "isAdmin")) || loginId == null
                    ? new ArrayList<>(TENANTS.keySet()) : USER_TENANTS.getOrDefault(loginId, Collections.emptyList());
            return SaResult.data(ids.stream().map(SsoServerApplication::tenant).collect(Collectors.toList()));
        });
        ssoServerTemplate.messageHolder.addHandle("menuInfo", (t, m) -> {
            String tenantId = param(m, "tenantId");
            if (!TENANTS.containsKey(tenantId)) {
                return SaResult.error("租户不存在 : " + tenantId);
            }
            Dict users = menu(tenantId + "-2", TENANTS.get(tenantId) + "用户管理", "/" + tenantId + "/users", Collections.emptyList());
            return SaResult.data(Collections.singletonList(
                    menu(tenantId + "-1", TENANTS.get(tenantId) + "首页", "/" + tenantId, Collections.singletonList(users))));
        });
        ssoServerTemplate.messageHolder.addHandle("jckjToken", (t, m) -> SaResult.data(SecureUtil.md5("jckj:" + param(m, "loginId"))));
        ssoServerTemplate.messageHolder.addHandle("saveUser", (t, m) -> {
            JSONObject json = JSONUtil.parseObj(param(m, "User"));
            String id = json.getStr("id");
            if (StrUtil.isEmpty(id)) {
                return SaResult.error("用户id为空");
            }
            USERS.put(id, Dict.create().set("id", id).set("username", json.getStr("username"))
                    .set("alias", json.getStr("alias")).set("phone", json.getStr("phone")));
            USER_TENANTS.putIfAbsent(id, new ArrayList<>(TENANTS.keySet()));
            return SaResult.ok();
        });
        ssoServerTemplate.messageHolder.addHandle("restLogin", (t, m) -> {
            Dict user = checkPassword(param(m, "username"), param(m, "password"));
            if (user == null) {
                return SaResult.error("用户名或密码错误");
            }
            StpUtil.login(user.getStr("id"));
            return SaResult.data(StpUtil.getTokenInfo());
        });
    }

    private static void addUser(Dict user, String password, String... tenantIds) {
        USERS.put(user.getStr("id"), user);
        PASSWORDS.put(user.getStr("username"), password);
        USER_TENANTS.put(user.getStr("id"), Arrays.asList(tenantIds));
    }

    private static Dict checkPassword(String username, String password) {
        if (username == null || password == null || !password.equals(PASSWORDS.get(username))) {
            return null;
        }
        return USERS.values().stream().filter(u -> username.equals(u.getStr("username"))).findFirst().orElse(null);
    }

    private static String param(SaSsoMessage message, String name) {
        return StrUtil.toStringOrNull(message.get(name));
    }

    private static Dict tenant(String id) {
        return Dict.create().set("id", id).set("name", TENANTS.get(id));
    }

    private static Dict menu(String id, String name, String path, List<Dict> children) {
        return Dict.create().set("id", id).set("name", name).set("path", path).set("children", children);
    }
}
