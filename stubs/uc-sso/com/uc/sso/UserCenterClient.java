package com.uc.sso;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.uc.sso.entity.UserCenterResponse;
import com.uc.sso.entity.request.UserCenterRequest;
import com.uc.sso.entity.response.TokenInfo;
import com.uc.sso.entity.response.UserInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the user center's client SDK (not the real SDK; the user center is an outside sign-in service).
 * <p>
 * A ticket is the Base64 of a UserInfo JSON; the callbacks' encrypted data is Base64 JSON. Tokens live in memory.
 */
public class UserCenterClient {

    private static UserCenterClient instance;

    private final Map<String, UserInfo> users = new ConcurrentHashMap<>();

    public static void init(String certPath) {
        instance = new UserCenterClient();
    }

    public static UserCenterClient getInstance() {
        return instance;
    }

    public UserCenterResponse<TokenInfo> getTokenByTicket(UserCenterRequest request) {
        UserInfo user;
        try {
            user = JSONUtil.toBean(decryptData(request.getTicket()), UserInfo.class);
        } catch (Exception e) {
            return new UserCenterResponse<>(false, null);
        }
        if (StrUtil.isEmpty(user.getUserCode())) {
            return new UserCenterResponse<>(false, null);
        }
        String token = IdUtil.fastSimpleUUID();
        users.put(token, user);
        return new UserCenterResponse<>(true, new TokenInfo(user.getUserCode(), token, 7200L));
    }

    public UserCenterResponse<UserInfo> getUserInfo(UserCenterRequest request) {
        UserInfo user = request.getToken() == null ? null : users.get(request.getToken());
        return new UserCenterResponse<>(user != null, user);
    }

    public String decryptData(String encryptedData) {
        return Base64.decodeStr(encryptedData);
    }
}
