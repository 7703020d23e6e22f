package com.garralin.controller;

import cn.dev33.satoken.context.SaHolder;
import cn.dev33.satoken.context.model.SaRequest;
import cn.dev33.satoken.context.model.SaResponse;
import cn.dev33.satoken.session.SaSession;
import cn.dev33.satoken.sso.name.ApiName;
import cn.dev33.satoken.sso.name.ParamName;
import cn.dev33.satoken.sso.processor.SaSsoClientProcessor;
import cn.dev33.satoken.sso.template.SaSsoClientTemplate;
import cn.dev33.satoken.stp.SaTokenInfo;
import cn.dev33.satoken.stp.StpLogic;
import cn.dev33.satoken.stp.StpUtil;
import cn.dev33.satoken.stp.parameter.SaLoginParameter;
import cn.dev33.satoken.util.SaFoxUtil;
import cn.dev33.satoken.util.SaResult;
import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.URLUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.garralin.config.AtlasSsoClientConfig;
import com.garralin.po.LoginParam;
import com.garralin.po.User;
import com.garralin.uc.UcSsoClientProcessor;
import com.garralin.util.ClientCacheUtil;
import com.garralin.util.ServerPushUtil;
import com.uc.sso.UserCenterClient;
import com.uc.sso.dto.UserSyncPushDTO;

import java.net.URL;
import java.util.Collections;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class SsoClientController {
    @Resource
    private AtlasSsoClientConfig atlasSsoClientConfig;
    @Resource
    private UcSsoClientProcessor ucSsoClientProcessor;

    /**
     * 是否登录
     *
     * @return
     */
    @GetMapping("/sso/isLogin")
    public SaResult isLogin() {
        return SaResult.data(StpUtil.isLogin());
    }

    /**
     * 获取用户信息
     */
    @GetMapping("/sso/user")
    public SaResult userinfo() {
        if (!StpUtil.isLogin()) {
            return SaResult.data(null);
        }

        // In uc mode a user cached under the login id string is served first. A cache miss, or any
        // other mode, falls through to ServerPushUtil.
        if (atlasSsoClientConfig.isUcMode()) {
            String loginId = String.valueOf(StpUtil.getLoginId());
            User cacheUser = ClientCacheUtil.getUser(loginId);
            if (cacheUser != null) {
                return SaResult.data(cacheUser);
            }
        }

        User user = ServerPushUtil.getUser();
        // A missing user is reported as an error, while a caller who is not logged in gets data
        // null.
        if (user == null) {
            return SaResult.error("获取用户信息失败");
        }

        return SaResult.data(user);
    }

    /**
     * 获取租户列表
     */
    @GetMapping("/sso/tenants")
    public SaResult tenants(@RequestParam(required = false, defaultValue = "false") boolean isAdmin) {
        // A caller who is not logged in gets an empty list rather than an error, so a frontend can
        // render it without a special case.
        if (!StpUtil.isLogin()) {
            return SaResult.data(Collections.emptyList());
        }

        return SaResult.data(ServerPushUtil.getTenants(isAdmin));
    }

    /**
     * 获取菜单树
     *
     * @return
     */
    @GetMapping("/sso/menus")
    public SaResult menus() {
        if (!StpUtil.isLogin()) {
            return SaResult.data(Collections.emptyList());
        }

        return SaResult.data(ServerPushUtil.getMenus());
    }

    /**
     * 切换或获取当前租户
     *
     * @return
     */
    @RequestMapping(value = "/sso/currTenant", method = {RequestMethod.GET, RequestMethod.POST})
    public SaResult currTenant(@RequestParam(required = false) String currTenant) {
        // A request without the parameter passes null to ServerPushUtil.
        return SaResult.data(ServerPushUtil.currTenant(currTenant));
    }

    /**
     * 获取token信息
     *
     * @return
     */
    @GetMapping("/sso/token")
    public SaResult token(@RequestParam(required = false) String authId) {
        // The token is taken from the current login when there is one, so an authId sent by a
        // logged-in caller is ignored. Only a caller who is not logged in redeems the authId that
        // redirectBack issued.
        SaTokenInfo saTokenInfo;
        if (!StpUtil.isLogin()) {
            if (StrUtil.isEmpty(authId)) {
                return SaResult.data(null);
            }

            // An unknown authId, or one no longer in the cache, ends in an error result.
            saTokenInfo = ClientCacheUtil.getToken(authId);
            if (saTokenInfo == null) {
                return SaResult.error("authId 无效");
            }
        } else {
            saTokenInfo = StpUtil.getTokenInfo();
        }

        // jckjToken is stored in the account-level session keyed by login id, so all tokens of
        // that login share it. ServerPushUtil is queried only on a miss, and a null answer is not
        // stored, so the next request asks again.
        SaSession sessionByLoginId = StpUtil.getSessionByLoginId(saTokenInfo.getLoginId());
        Object jckjToken = sessionByLoginId.get("jckjToken");
        if (jckjToken == null) {
            jckjToken = ServerPushUtil.getJckjToken(saTokenInfo.getLoginId());
            if (jckjToken != null) {
                sessionByLoginId.set("jckjToken", jckjToken);
            }
        }

        if (jckjToken != null) {
            // The token info is copied into a JSON object so that jckjToken can be returned as an
            // extra field next to the standard token fields.
            JSONObject jsonObject = JSONUtil.parseObj(saTokenInfo);
            jsonObject.putOnce("jckjToken", jckjToken);
            return SaResult.data(jsonObject);
        }

        return SaResult.data(saTokenInfo);
    }

    /**
     * 隐藏式登录
     *
     * @param loginParam
     * @return
     */
    @RequestMapping(value = "/sso/implicitLogin", method = {RequestMethod.POST, RequestMethod.GET})
    public SaResult implicitLogin(@RequestBody LoginParam loginParam) {
        // Failed assertions throw exceptions that SsoExceptionHandler turns into an error result
        // carrying the message.
        Assert.state(!atlasSsoClientConfig.isUcMode(), "uc模式不支持隐藏式登录");
        Assert.notEmpty(loginParam.getUsername(), "用户名不能为空");
        Assert.notEmpty(loginParam.getPassword(), "密码不能为空");

        SaResult saResult = ServerPushUtil.implicitLogin(loginParam.getUsername(), loginParam.getPassword());
        // A non-success result from the server is rethrown with the server's own message.
        Assert.state(saResult.getCode() == SaResult.CODE_SUCCESS, saResult.getMsg());

        SaTokenInfo saTokenInfo = BeanUtil.toBean(saResult.getData(), SaTokenInfo.class);
        Assert.notNull(saTokenInfo, "登录异常");

        // Logs in locally with the token value and timeout issued by the server, so the client and
        // the server hold the same token string.
        StpUtil.getStpLogic().login(saTokenInfo.getLoginId(), new SaLoginParameter()
                .setTimeout(saTokenInfo.getTokenTimeout())
                .setToken(saTokenInfo.getTokenValue())
        );

        return SaResult.data(saTokenInfo);
    }

    /**
     * 隐藏式注销
     *
     * @return
     */
    @RequestMapping(value = "/sso/implicitLogout", method = {RequestMethod.POST, RequestMethod.GET})
    public SaResult implicitLogout() {
        // Logout is refused in uc mode, as login is. Otherwise Sa-Token's SSO client processor
        // carries out the logout.
        if (atlasSsoClientConfig.isUcMode()) {
            return SaResult.error("uc模式不支持隐藏式登出");
        }
        SaSsoClientProcessor.instance.ssoLogout();
        return SaResult.ok();
    }


    /**
     * 处理 /sso/* 下的 SSO 路由，uc 模式交给 uc 处理器，否则交给 Sa-Token SSO 客户端处理器
     *
     * @return
     */
    @GetMapping("/sso/*")
    public Object ssoRequest() {
        // More specific mappings such as /sso/user win over this wildcard, so only /sso/ paths
        // without their own mapping arrive here.
        if (atlasSsoClientConfig.isUcMode()) {
            return ucSsoClientProcessor.dister();
        }

        SaRequest req = SaHolder.getRequest();
        ApiName apiName = SaSsoClientProcessor.instance.ssoClientTemplate.apiName;

        // 已登录时访问登录路由，直接跳回 back 地址
        if (req.isPath(apiName.ssoLogin) && StpUtil.isLogin()) {
            // Only a logged-in caller on the login route is intercepted. Every other request,
            // including login while logged out, goes to the Sa-Token processor. A missing back
            // parameter defaults to "/".
            ParamName paramName = SaSsoClientProcessor.instance.ssoClientTemplate.paramName;
            String back = req.getParam(paramName.back, "/");
            return redirectBack(back, StpUtil.getTokenInfo());
        }

        // 代理给底层SSO处理器
        return SaSsoClientProcessor.instance.dister();
    }

    /**
     * sso返回
     *
     * @param back      回跳地址
     * @param tokenInfo token
     * @return
     */
    private Object redirectBack(String back, SaTokenInfo tokenInfo) {
        SaResponse res = SaHolder.getResponse();

        // A relative back is resolved against the request URL. Example: with back "/home", the
        // completed URL keeps the request's protocol and authority and ends in a plain redirect.
        URL reqUrl = URLUtil.url(SaHolder.getRequest().getUrl());
        // 相对地址按请求地址补全
        URL backUrl = URLUtil.url(URLUtil.completeUrl(reqUrl.toString(), back));
        // 跨域回跳时缓存 token，并通过 authId 参数传递（只回跳到 allowed-origins 中的源）
        if (!StrUtil.equals(reqUrl.getProtocol(), backUrl.getProtocol())
                || !StrUtil.equals(reqUrl.getAuthority(), backUrl.getAuthority())) {
            // Any difference in protocol or authority, including only the port, counts as
            // cross-origin, and the target must then be an allowed origin. The authId is the MD5
            // hex of the token value, so one token always maps to the same authId.
            Assert.state(atlasSsoClientConfig.isAllowedOrigin(backUrl), "back 不在 allowed-origins 之中 : {}", back);
            String authId = SecureUtil.md5(tokenInfo.getTokenValue());
            ClientCacheUtil.saveToken(authId, tokenInfo);
            // The authId is appended to the original back string as a query parameter, and any
            // existing parameters are kept.
            return res.redirect(SaFoxUtil.joinParam(back, "authId", authId));
        }

        return res.redirect(back);
    }

    /**
     * 用户中心注销
     *
     * @param encryptedData
     * @return
     */
    @PostMapping("/sso/uc/logout")
    public Object ucLogoutCall(@RequestBody String encryptedData) {
        UserCenterClient ucClient = UserCenterClient.getInstance();
        // The posted body is ciphertext. Its decrypted JSON must carry a non-empty token, and that
        // token value is then logged out.
        String decryptedData = ucClient.decryptData(encryptedData);
        String token = JSONUtil.parseObj(decryptedData).getStr("token");
        Assert.state(StrUtil.isNotEmpty(token), "单点注销回调失败 : token为空");

        StpUtil.logoutByTokenValue(token);
        return SaResult.code(0);
    }

    /**
     * 同步用户
     *
     * @param encryptedData
     * @return
     */
    @PostMapping("/sso/uc/syncUser")
    public Object syncUser(@RequestBody String encryptedData) {
        UserCenterClient ucClient = UserCenterClient.getInstance();
        String decryptedData = ucClient.decryptData(encryptedData);
        // Decrypted JSON is bound to the user-center DTO, then reduced to the local User that
        // ServerPushUtil receives. Its boolean result picks code 0 or an error.
        UserSyncPushDTO userSyncPushDTO = JSONUtil.toBean(decryptedData, UserSyncPushDTO.class);

        User user = toUser(userSyncPushDTO);

        boolean success = ServerPushUtil.syncUser(user);
        if (success) {
            return SaResult.code(0);
        }

        return SaResult.error("同步用户回调失败");
    }

    /**
     * Copies userCode to id, realname to alias and telPhone to phone, and copies username
     * unchanged. No other User field is set here.
     */
    private User toUser(UserSyncPushDTO userInfo) {
        User user = new User();
        user.setId(userInfo.getUserCode());
        user.setUsername(userInfo.getUsername());
        user.setAlias(userInfo.getRealname());
        user.setPhone(userInfo.getTelPhone());
        return user;
    }

    /**
     * 配置Ticket结果处理策略
     *
     * @param ssoClientTemplate
     */
    @Autowired
    private void configSso(SaSsoClientTemplate ssoClientTemplate) {

        // 配置单点登录处理策略
        ssoClientTemplate.strategy.ticketResultHandle = (ctr, back) -> {
            // Runs after Sa-Token has validated a ticket and uses the template's StpLogic, which
            // may differ from StpUtil's global one. The login reuses the ticket result's token
            // value, remaining timeout and device id, then redirects through redirectBack.
            StpLogic stpLogic = ssoClientTemplate.getStpLogicOrGlobal();

            // 登录
            stpLogic.login(ctr.loginId, new SaLoginParameter()
                    .setTimeout(ctr.remainTokenTimeout)
                    .setDeviceId(ctr.deviceId)
                    .setToken(ctr.tokenValue));

            // 重定向回 back 地址
            return redirectBack(back, stpLogic.getTokenInfo());
        };
    }

    /**
     * 路由：本地注销后重定向回 back 地址
     * <p>
     * URL: /sso/logoutByAlone
     */
    @RequestMapping("/sso/logoutByAlone")
    public Object logoutByAlone() {
        // Only the local session is ended. Sa-Token's logout-back handling then redirects the
        // response.
        StpUtil.logout();
        return SaSsoClientProcessor.instance._ssoLogoutBack(SaHolder.getRequest(), SaHolder.getResponse());
    }
}
