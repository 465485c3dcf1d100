package com.a00123.javasocket.log;

import com.b.a.j;

/**
 * 日志工具类
 */
public class SocketLog {

    private static final String TAG = "[Socket]";

    private static boolean enabled = false;


    private SocketLog() {

    }

    public static void setEnabled(boolean enabled) {
        SocketLog.enabled = enabled;
    }


    public static void debug(String contents) {
        if (enabled)
            j.a((Object) contents);
    }

    public static void info(String contents) {
        if (enabled)
            j.c(contents);
    }

    public static void warn(String contents) {
        if (enabled)
            j.b(contents);
    }

    public static void error(String contents) {
        if (enabled)
            j.e(contents);
    }

}
