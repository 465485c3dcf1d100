/*
 * Plain stand-in for the YunCeng game-protection SDK (a network protection service, not rebuilt
 * here). initEx accepts two non-empty domains; before that getProxyTcpByDomain fails, after it the
 * proxy is the given login IP on a port derived from the login domain. See README.
 */
package com.aliyun.security.yunceng.android.sdk;

import android.text.TextUtils;

public class YunCeng {
    private static final int ERROR_INVALID_ARGUMENT = 1;
    private static final int ERROR_NOT_INITIALIZED = 2;

    private static boolean initialized;

    public static synchronized int initEx(String loginDomain, String reportDomain) {
        if (TextUtils.isEmpty(loginDomain) || TextUtils.isEmpty(reportDomain)) {
            return ERROR_INVALID_ARGUMENT;
        }
        initialized = true;
        return 0;
    }

    public static synchronized int getProxyTcpByDomain(String loginDomain, String loginIp, String reportDomain,
            String reportIp, StringBuffer proxyHost, StringBuffer proxyPort) {
        if (!initialized) {
            return ERROR_NOT_INITIALIZED;
        }
        if (TextUtils.isEmpty(loginDomain) || TextUtils.isEmpty(loginIp)) {
            return ERROR_INVALID_ARGUMENT;
        }
        proxyHost.append(loginIp);
        proxyPort.append(10000 + (loginDomain.hashCode() & 0x7fffffff) % 50000);
        return 0;
    }
}
