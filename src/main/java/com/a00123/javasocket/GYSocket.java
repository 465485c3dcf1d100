/*
 * Static entry point of the SDK. Each of the three init overloads turns on NetFlags and records
 * the game ID, and optionally the environment or a SocketConfig, into SDKConfig. The first call
 * that passes validation also installs a log adapter and keeps the Context. Errors are routed
 * through runFaildCallBack to the single StatusCallback held here, so setFailureCallBack has to
 * run before init for code 2001 to reach it. Ports are forwarded to ChannelRegistry, which creates
 * one server socket host per new port.
 */
package com.a00123.javasocket;

import android.content.Context;
import android.text.TextUtils;

import com.a00123.javasocket.access.SocketConfig;
import com.a00123.javasocket.log.SocketLog;
import com.a00123.javasocket.session.ChannelRegistry;
import com.a00123.javasocket.net.status.StatusCallback;
import com.example.net.NetFlags;
import com.logging.core.LogAdapter;
import com.logging.core.LogFormat;
import com.logging.core.Logger;

/**
 * SDK，使用前确定配置gameID（游戏id）{@link SDKConfig#AppID} 值不为空
 */
public class GYSocket {

    /**
     * Set by the first init that passes validation and never reset. Later init calls still update
     * SDKConfig, but they skip the logger setup and keep the first Context.
     */
    private static boolean isInit = false;
    private static StatusCallback failureCallBack;
    private static Context mContext;

    private GYSocket() {
    }

    public static Context getContext() {
        return mContext;
    }

    /**
     * SDK初始化。@see GYSocket#init(Context , SocketConfig ).
     * @param context Android context
     * @param gameID gameID
     */
    public static void init(Context context, int gameID) {
        SocketLog.info("[Socket],客户端初始化SDK");
        NetFlags.enabled = true;
        // A non-positive ID is reported as code 2001 through the failure callback instead of being
        // thrown. The method then returns before anything is initialised, so with no callback set,
        // only the warning log records it.
        if (gameID <= 0) {
            runFaildCallBack(2001);
            return;
        }else {
            SDKConfig.setAppID(gameID);
        }

        if (!isInit) {
            isInit = true;
            LogFormat config = LogFormat.newBuilder()
                .logcat(false)//是否记入logcat
                .methodCount(0)//显示调用处方法数
                .keepDays(7)//日志保存天数
                .tag("AcmeCloud SDK")//设置LogTag
                .build();


            // Because the adapter is added only inside the isInit guard, repeated init calls do
            // not add a second adapter.
            Logger.addLogAdapter(new LogAdapter(config));
            mContext = context;
        }
    }

    /**
     * SDK初始化。
     * @param context Android context
     * @param socketConfig {@link SocketConfig 配置文件}
     */
    @Deprecated
    public static void init(Context context, SocketConfig socketConfig) {
        SocketLog.info("[Socket],客户端初始化SDK");
        NetFlags.enabled = true;
        // Unlike the int overload, this one throws on bad input. The checks run in order, so a
        // missing game ID is reported before a missing TCP or HTTP host.
        if (socketConfig == null) {
            throw new RuntimeException("需要先配置SocketConfig才能使用");
        }

        if (socketConfig.getmGameID() == null || socketConfig.getmGameID() <= 0) {
            throw new RuntimeException("需要先配置游戏号才能使用");
        }
        if (TextUtils.isEmpty(socketConfig.getmTcpUrl())) {
            throw new RuntimeException("需要先配置TCP域名才能使用");
        }
        if (TextUtils.isEmpty(socketConfig.getmHttpUrl())) {
            throw new RuntimeException("需要先配置HTTP域名才能使用");
        }
        // Besides the game ID, this derives the environment from the TCP host.
        // SDKConfig.setSocketConfig does not read the HTTP URL, which is only checked for presence
        // here.
        SDKConfig.setSocketConfig(socketConfig);

        if (!isInit) {
            isInit = true;
            LogFormat config = LogFormat.newBuilder()
                .logcat(false)//是否记入logcat
                .methodCount(0)//显示调用处方法数
                .keepDays(7)//日志保存天数
                .tag("AcmeCloud SDK")//设置LogTag
                .build();


            Logger.addLogAdapter(new LogAdapter(config));
            mContext = context;
        }
    }


    /**
     * SDK初始化。
     *
     * @param context     Android context
     * @param appID       游戏key
     * @param environment 环境名，取自域名的第二段
     */
    @Deprecated
    public static void init(Context context, Integer appID, final String environment) {

        SocketLog.info("[Socket],客户端初始化SDK");
        NetFlags.enabled = true;
        // Throws for a null or non-positive key. The environment is stored as given, even null,
        // and replaces the default.
        if (appID == null || appID <= 0) {
            throw new RuntimeException("游戏key不可为空");
        }
        //设置后台地址
        SDKConfig.setAppID(appID);
        SDKConfig.setEnvironment(environment);
        if (!isInit) {
            isInit = true;
            LogFormat config = LogFormat.newBuilder()
                .logcat(false)//是否记入logcat
                .methodCount(0)//显示调用处方法数
                .keepDays(7)//日志保存天数
                .tag("AcmeCloud SDK")//设置LogTag
                .build();

            Logger.addLogAdapter(new LogAdapter(config));
            mContext = context;
        }
    }

    public static boolean isInit() {
        return isInit;
    }

    /**
     * Always logs the code as a warning. The callback is optional and is called directly on the
     * caller's thread.
     */
    public static void runFaildCallBack(int errorcode) {
        SocketLog.warn("error code = " + errorcode);
        if (failureCallBack != null) {
            failureCallBack.onStatus(errorcode);
        }
    }

    /**
     * 设置是否打印日志 {@link SocketLog}
     * @param DEBUG 是否打印日志
     */
    public static void setDEBUG(boolean DEBUG) {
        SocketLog.setEnabled(DEBUG);
    }


    /**
     * 错误回调
     * @param failureCallBack {@link StatusCallback}
     */
    public static void setFailureCallBack(StatusCallback failureCallBack) {
        GYSocket.failureCallBack = failureCallBack;
    }

    /**
     * 设置TCP端口。
     * 如需设置其他协议的端口请用 {@link #setPort(int[], int)}
     *
     * @param port
     */
    public static void setPort(int[] port) {
        // Ports already registered for TCP are skipped, so calling this twice with the same port
        // keeps the first host.
        ChannelRegistry.getInstance().addTcpPorts(port);
    }


    /**
     * 设置SocketHost 启动的端口。
     *
     * @param port
     * @param protocolType
     */
    public static void setPort(int[] port, int protocolType) {
        // An unknown protocol reports code 3002 through the failure callback and registers
        // nothing.
        ChannelRegistry.getInstance().addPorts(port, protocolType);
    }

}
