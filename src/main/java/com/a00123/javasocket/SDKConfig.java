/*
 * Holds SDK-wide static settings: the game ID, the environment name (default acmecloud), and fixed
 * platform and version strings.
 */
package com.a00123.javasocket;

import android.text.TextUtils;

import com.a00123.javasocket.access.SocketConfig;

public class SDKConfig {

    public static Integer AppID;

    public static String environmentURL = "acmecloud";



    private SDKConfig() {
    }



    public static final String sdkType = "Android";

    public static final String version = BuildConfig.VERSION_NAME;

    public static void setAppID(Integer AppID) {
        SDKConfig.AppID = AppID;
    }

    public static void setEnvironment(String environmentURL) {
        SDKConfig.environmentURL = environmentURL;
    }

    /**
     * The game ID is always copied first. For example, a TCP host of tcp.test.example.com sets the
     * environment to test, while an empty or dotless host leaves the previous environment in
     * place.
     */
    protected static void setSocketConfig(SocketConfig socketConfig) {

        SDKConfig.setAppID(socketConfig.getmGameID());
        String url = socketConfig.getmTcpUrl();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        String[] split = url.split("\\.");
        if (split.length >= 2) {
            SDKConfig.setEnvironment(split[1]);
        }
    }
}
