/*
 * Runs the client side of single sign-on against UC, reached through dister, which routes the
 * login, logout and message-push paths. Login without a ticket redirects to the UC login URL, with
 * the current client login address passed as backUrl. Login with a ticket exchanges it for a UC
 * token, opens a Sa-Token session that reuses that token value, and syncs the user in the
 * background. Logout either ends the local session or sends the browser to the UC logout URL. Back
 * addresses whose protocol and authority differ from the request must pass atlasSsoClientConfig's
 * allowed-origin check.
 */
package com.garralin.uc;

import cn.dev33.satoken.context.SaHolder;
import cn.dev33.satoken.context.model.SaRequest;
import cn.dev33.satoken.context.model.SaResponse;
import cn.dev33.satoken.sso.SaSsoManager;
import cn.dev33.satoken.sso.config.SaSsoClientConfig;
import cn.dev33.satoken.sso.message.SaSsoMessage;
import cn.dev33.satoken.sso.model.SaCheckTicketResult;
import cn.dev33.satoken.sso.name.ApiName;
import cn.dev33.satoken.sso.name.ParamName;
import cn.dev33.satoken.sso.processor.SaSsoProcessorHelper;
import cn.dev33.satoken.sso.template.SaSsoClientTemplate;
import cn.dev33.satoken.stp.StpLogic;
import cn.dev33.satoken.stp.StpUtil;
import cn.dev33.satoken.stp.parameter.SaLoginParameter;
import cn.dev33.satoken.stp.parameter.SaLogoutParameter;
import cn.dev33.satoken.util.SaFoxUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.URLUtil;

import com.garralin.config.AtlasSsoClientConfig;
import com.garralin.config.UcSsoClientConfig;
import com.garralin.po.User;
import com.garralin.util.ClientCacheUtil;
import com.garralin.util.ServerPushUtil;
import com.uc.sso.UserCenterClient;
import com.uc.sso.entity.UserCenterResponse;
import com.uc.sso.entity.request.UserCenterRequest;
import com.uc.sso.entity.response.TokenInfo;
import com.uc.sso.entity.response.UserInfo;

import java.net.URL;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * 主要处理satoken的方法
 */
@Component
public class UcSsoClientProcessor {
    /**
     * Supplies the UC login and logout URLs that _goServerAuth and _goLogoutUrl redirect to.
     */
    @Resource
    private UcSsoClientConfig ucClientConfig;
    /**
     * Used only to accept a back address whose protocol or authority differs from the current
     * request's.
     */
    @Resource
    private AtlasSsoClientConfig atlasSsoClientConfig;

    /**
     * Supplies the path and parameter names, the client config and the StpLogic used by every
     * handler here, so a change to its names changes what dister and the handlers match.
     */
    public SaSsoClientTemplate ssoClientTemplate = new SaSsoClientTemplate();


    /**
     * Client端 路由分发
     *
     * @return 处理结果
     */
    public Object dister() {

        // 路由处理 
        ApiName apiName = ssoClientTemplate.apiName;
        SaRequest req = SaHolder.getRequest();
        // Matched in order: login, then logout, then push, for example a request to the configured
        // ssoLogout path goes to _ssoLogout.
        if (req.isPath(apiName.ssoLogin)) {
            return ssoLogin();
        } else if (req.isPath(apiName.ssoLogout)) {
            // 单点注销回调
            return this._ssoLogout();
        } else if (req.isPath(apiName.ssoPushC)) {
            // 单点消息推送
            return ssoPushC();
        } else {
            // Any other path gets this fixed JSON text instead of an error.
            return "{\"msg\": \"not handle\"}";
        }
    }


    /**
     * 处理: Client端登录地址 
     *
     * @return 处理结果
     */
    public Object ssoLogin() {
        SaRequest req = SaHolder.getRequest();
        ParamName paramName = ssoClientTemplate.paramName;
        // 获取ticket参数 
        String ticket = req.getParam(paramName.ticket);
        // Only a missing ticket parameter starts UC authentication; an empty ticket value still
        // goes to _loginByTicket.
        if (ticket == null) {
            // 如果没有ticket, 那么转交UC认证
            return _goServerAuth();
        } else {
            // 如果带了ticket参数, 那么去认证ticket
            return _loginByTicket();
        }
    }

    /**
     * Client 端：单点消息推送地址 
     */
    public Object ssoPushC() {
        // 获取相应对象
        SaSsoClientConfig ssoClientConfig = ssoClientTemplate.getClientConfig();
        // The whole parameter map is both the signed payload and the message body.
        Map<String, String> paramMap = SaHolder.getRequest().getParamMap();
        // 判断密钥是否正确
        if (ssoClientConfig.getIsCheckSign()) {
            // With sign checking on, a bad signature makes this call fail before the message is
            // built; with it off only a runtime warning is printed.
            ssoClientTemplate.getSignTemplate().checkParamMap(paramMap);
        } else {
            SaSsoManager.printNoCheckSignWarningByRuntime();
        }

        // 开始处理消息
        SaSsoMessage message = new SaSsoMessage(paramMap);
        // The template's result for this message becomes the push response as is.
        return ssoClientTemplate.handleMessage(message);
    }

    /**
     * 转交UC认证
     *
     * @return /
     */
    public Object _goServerAuth() {
        // 获取相应对象
        SaRequest req = SaHolder.getRequest();
        SaResponse res = SaHolder.getResponse();
        SaSsoClientConfig cfg = ssoClientTemplate.getClientConfig();
        StpLogic stpLogic = ssoClientTemplate.getStpLogicOrGlobal();
        ParamName paramName = ssoClientTemplate.paramName;


        // 从请求参数上获取back参数 
        String back = req.getParam(paramName.back, "/");

        // 检查是否已经登录（跨域 back 只回跳到 allowed-origins 中的源）
        if (stpLogic.isLogin()) {
            // Relative back values such as "/home" are completed against the request URL so the
            // origin comparison works on a full URL.
            URL reqUrl = URLUtil.url(req.getUrl());
            URL backUrl = URLUtil.url(URLUtil.completeUrl(req.getUrl(), back));
            // An already logged-in user is redirected at once, but only to the same protocol and
            // authority or an allowed origin; otherwise Hutool's Assert throws
            // IllegalStateException and no redirect happens.
            Assert.state(StrUtil.equals(reqUrl.getProtocol(), backUrl.getProtocol()) && StrUtil.equals(reqUrl.getAuthority(), backUrl.getAuthority())
                    || atlasSsoClientConfig.isAllowedOrigin(backUrl), "back 不在 allowed-origins 之中 : {}", back);
            return res.redirect(back);
        }

        // 整理back参数
        back = (back == null ? "" : back);
        // Encoded because back is carried as a query value inside currSsoLoginUrl, which is itself
        // carried inside the UC backUrl.
        back = SaFoxUtil.encodeUrl(back);

        // 获取互认登录地址
        String currSsoLoginUrl = cfg.getCurrSsoLogin();
        // Without a configured client login address, the current request URL is used, so UC
        // returns the browser to this same endpoint.
        if (SaFoxUtil.isEmpty(currSsoLoginUrl)) {
            currSsoLoginUrl = SaHolder.getRequest().getUrl();
        }

        // 如果地址上不携带back参数，就拼接上
        if (currSsoLoginUrl.contains(paramName.back + "=") == false) {
            currSsoLoginUrl = SaFoxUtil.joinParam(currSsoLoginUrl, paramName.back, back);
        }

        // 最后将地址拼接并重定向到认证中心
        String url = SaFoxUtil.joinParam(ucClientConfig.getLoginUrl(), "backUrl", currSsoLoginUrl);

        // 返回重定向
        return res.redirect(url);
    }

    /**
     * 处理: 根据ticket进行登录
     */
    public Object _loginByTicket() {
        // 获取相应对象
        SaRequest req = SaHolder.getRequest();
        SaResponse res = SaHolder.getResponse();

        // 从请求参数上获取参数，并根据ticket进行登录 
        ParamName paramName = ssoClientTemplate.paramName;
        // Defaults to "/" so a login without back lands on the site root.
        String back = req.getParam(paramName.back, "/");
        String ticket = req.getParam(paramName.ticket);

        String code = req.getParam("code");
        // Only code "1" proceeds; any other or missing code throws before the ticket is checked.
        Assert.state("1".equals(code), "登录失败");
        // 校验ticket
        SaCheckTicketResult ctr = checkTicket(ticket);

        // The local login reuses UC's token value and remaining timeout, so the client token
        // matches the UC token.
        StpUtil.login(ctr.loginId, new SaLoginParameter()
                .setTimeout(ctr.remainTokenTimeout)
                .setDeviceId(ctr.deviceId)
                .setToken(ctr.tokenValue)
        );

        // Run on Hutool's thread pool, so the redirect does not wait for the user sync and a sync
        // failure does not reach this response.
        ThreadUtil.execute(() -> syncUser(ctr.tokenValue));
        // 如果同域, 重定向至 back
        URL reqUrl = URLUtil.url(SaHolder.getRequest().getUrl());
        // 相对地址按请求地址补全
        URL backUrl = URLUtil.url(URLUtil.completeUrl(reqUrl.toString(), back));
        // Same protocol and authority means the session cookie already applies at back, so a plain
        // redirect is enough.
        if (StrUtil.equals(reqUrl.getProtocol(), backUrl.getProtocol())
                && StrUtil.equals(reqUrl.getAuthority(), backUrl.getAuthority())) {
            return res.redirect(back);
        } else {
            // 如果跨域，重定向至back，并加上authId（只回跳到 allowed-origins 中的源）
            Assert.state(atlasSsoClientConfig.isAllowedOrigin(backUrl), "back 不在 allowed-origins 之中 : {}", back);
            // A cross-origin page cannot read this session, so the token info is parked under a
            // random id and the id is passed in the URL.
            String authId = IdUtil.fastSimpleUUID();
            // ClientCacheUtil keeps it for ten minutes and hands it out once.
            ClientCacheUtil.saveToken(authId, StpUtil.getTokenInfo());
            return res.redirect(SaFoxUtil.joinParam(back, "authId", authId));
        }
    }


    /**
     * 同步用户信息
     *
     * @param tokenValue /
     */
    private void syncUser(String tokenValue) {
        UserCenterClient ucClient = UserCenterClient.getInstance();
        UserCenterRequest request = new UserCenterRequest();
        request.setToken(tokenValue);
        UserCenterResponse<UserInfo> response = ucClient.getUserInfo(request);
        // A failed UC call throws here, inside the background task started by _loginByTicket.
        Assert.state(response.getSuccess(), "获取uc用户失败!");
        User user = this.toUser(response.getData());
        // The user sits in the cache only while the push runs; the finally block removes it
        // whether the push succeeds or fails.
        ClientCacheUtil.saveUser(user.getId(), user);
        try {
            boolean success = ServerPushUtil.syncUser(user);
            Assert.state(success, "同步用户信息失败");
        } catch (Exception e) {
            // Any failure, including the Assert on a false result, is rethrown as an unchecked
            // RuntimeException.
            throw new RuntimeException(e);
        } finally {
            ClientCacheUtil.removeUser(user.getId());
        }
    }

    /**
     * Maps UC userCode to id, username to username and realname to alias; other User fields stay
     * unset.
     */
    private User toUser(UserInfo userInfo) {
        User user = new User();
        user.setId(userInfo.getUserCode());
        user.setUsername(userInfo.getUsername());
        user.setAlias(userInfo.getRealname());
        return user;
    }

    /**
     * 处理 Client端 退出 
     */
    public Object _ssoLogout() {
        // 获取相应对象
        SaRequest req = SaHolder.getRequest();
        SaResponse res = SaHolder.getResponse();
        StpLogic stpLogic = ssoClientTemplate.getStpLogicOrGlobal();

        // 如果尚未登录，则直接返回 
        if (stpLogic.isLogin() == false) {
            // Without a local login there is nothing to end, so the browser goes straight to back.
            return _ssoLogoutBack(req, res);
        }

        // 获取UC回调的code参数 
        String code = req.getParam("code");
        // 是否按response状态注销会话
        if ("0".equals(code)) {
            // 获取参数
            SaLogoutParameter logoutParameter = stpLogic.createSaLogoutParameter();
            // 是否按device-id单点注销
            boolean singleDeviceIdLogout = SaHolder.getRequest().isParam(ssoClientTemplate.paramName.singleDeviceIdLogout, "true");
            // Only when the request carries singleDeviceIdLogout=true is logout limited to the
            // current device id; otherwise the default logout parameters apply.
            if (singleDeviceIdLogout) {
                logoutParameter.setDeviceId(stpLogic.getLoginDeviceId());
            }

            // 如果已经登录, 则注销 
            if (stpLogic.isLogin()) {
                stpLogic.logout(stpLogic.getLoginId(), logoutParameter);
            }

            // 返回
            return _ssoLogoutBack(req, res);
        } else {
            // 重定向至UC上，单点注销
            return _goLogoutUrl();
        }
    }

    /**
     * 注销登录
     *
     * @return 重定向
     */
    private Object _goLogoutUrl() {
        // 获取相应对象
        SaRequest req = SaHolder.getRequest();

        // Used as the return address unless a client login address is configured.
        String currLogoutUrl = req.getUrl();
        // 优先查询互认注销地址
        SaSsoClientConfig cfg = ssoClientTemplate.getClientConfig();
        String loginUrl = cfg.getCurrSsoLogin();
        if (StrUtil.isNotEmpty(loginUrl)) {
            currLogoutUrl = loginUrl.replace("/sso/login", "/sso/logout");
        }

        // 从请求参数上获取back参数 
        String backParam = "back";
        String back = req.getParam(backParam, "/");

        // 整理back参数 
        back = (back == null ? "" : back);
        // Encoded for the same nesting reason as in _goServerAuth, because back ends up two query
        // levels deep.
        back = SaFoxUtil.encodeUrl(back);

        // 如果地址上不携带back参数，就拼接上
        if (!currLogoutUrl.contains(backParam + "=")) {
            currLogoutUrl = SaFoxUtil.joinParam(currLogoutUrl, backParam, back);
        }

        // 最后将地址拼接并重定向到认证中心
        String url = SaFoxUtil.joinParam(ucClientConfig.getLogoutUrl(), "backUrl", currLogoutUrl);

        // 返回重定向
        return SaHolder.getResponse().redirect(url);
    }


    /**
     * 校验ticket，获取账号id
     *
     * @param ticket /
     * @return /
     */
    public SaCheckTicketResult checkTicket(String ticket) {
        UserCenterClient ucClient = UserCenterClient.getInstance();
        UserCenterRequest request = new UserCenterRequest();
        request.setTicket(ticket);
        UserCenterResponse<TokenInfo> response = ucClient.getTokenByTicket(request);
        // An unsuccessful UC response throws, so callers never receive a half-filled result.
        Assert.state(response.getSuccess(), "获取token失败!");
        TokenInfo tokenInfo = response.getData();

        SaCheckTicketResult ctr = new SaCheckTicketResult();
        ctr.loginId = tokenInfo.getUserCode();
        ctr.tokenValue = tokenInfo.getToken();
        // UC's exeptime value is used for both the token timeout and the session timeout.
        ctr.remainTokenTimeout = tokenInfo.getExeptime();
        ctr.remainSessionTimeout = tokenInfo.getExeptime();
        ctr.result = null;
        return ctr;
    }


    /**
     * 注销后返回到back地址
     */
    public Object _ssoLogoutBack(SaRequest req, SaResponse res) {
        // Redirects by the template's back parameter name, which is shared with the other
        // handlers.
        return SaSsoProcessorHelper.ssoLogoutBack(req, res, ssoClientTemplate.paramName);
    }

}
