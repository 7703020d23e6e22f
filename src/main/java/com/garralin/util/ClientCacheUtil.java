/*
 * Keeps two ten-minute in-memory caches: token info under a one-time authId for cross-origin login
 * handoff, and users by login id. Reads never extend an entry's lifetime.
 */
package com.garralin.util;

import cn.dev33.satoken.stp.SaTokenInfo;
import cn.hutool.cache.CacheUtil;
import cn.hutool.cache.impl.TimedCache;

import com.garralin.po.User;

public class ClientCacheUtil {

    /**
     * 10 * 60 * 1000 milliseconds gives each entry ten minutes.
     */
    private static final TimedCache<String, SaTokenInfo> AUTH_CACHE = CacheUtil.newTimedCache(10 * 60 * 1000);
    private static final TimedCache<String, User> USER_CACHE = CacheUtil.newTimedCache(10 * 60 * 1000);


    public static void saveToken(String authId, SaTokenInfo token) {
        AUTH_CACHE.put(authId, token);
    }

    public static SaTokenInfo getToken(String authId) {

        // The false flag leaves the entry's timer alone, and a hit is removed, so an authId can be
        // redeemed only once.
        SaTokenInfo tokenInfo = AUTH_CACHE.get(authId, false);
        if (tokenInfo != null) {
            AUTH_CACHE.remove(authId);
        }
        return tokenInfo;
    }

    public static void saveUser(String loginId, User user) {
        USER_CACHE.put(loginId, user);
    }

    public static void removeUser(String loginId) {
        USER_CACHE.remove(loginId);
    }

    public static User getUser(String loginId) {
        return USER_CACHE.get(loginId, false);
    }
}
