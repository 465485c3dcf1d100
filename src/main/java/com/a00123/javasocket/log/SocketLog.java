/*
 * Static facade that forwards debug, info, warn and error messages to the Logger library only
 * after setEnabled(true); until then every call is dropped.
 */
package com.a00123.javasocket.log;

import com.logging.core.Logger;

/**
 * 日志工具类
 */
public class SocketLog {

    private static final String TAG = "[Socket]";

    /**
     * Static, so one switch governs every caller.
     */
    private static boolean enabled = false;


    private SocketLog() {

    }

    public static void setEnabled(boolean enabled) {
        SocketLog.enabled = enabled;
    }


    public static void debug(String contents) {
        if (enabled)
            Logger.debug(contents);
    }

    public static void info(String contents) {
        if (enabled)
            Logger.info(contents);
    }

    public static void warn(String contents) {
        if (enabled)
            Logger.warn(contents);
    }

    public static void error(String contents) {
        if (enabled)
            Logger.error(contents);
    }

}
