/*
 * Stand-in for the SDK's logging library com.logging.core, which is not published: a small working
 * replacement with only the members the SDK calls. See README.
 */
package com.logging.core;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands every entry to each adapter added.
 */
public final class Logger {
    private static final List<LogAdapter> ADAPTERS = new CopyOnWriteArrayList<>();

    private Logger() {
    }

    public static void addLogAdapter(LogAdapter adapter) {
        ADAPTERS.add(adapter);
    }

    public static void debug(Object message) {
        log(Log.DEBUG, String.valueOf(message));
    }

    public static void info(String message) {
        log(Log.INFO, message);
    }

    public static void warn(String message) {
        log(Log.WARN, message);
    }

    public static void error(String message) {
        log(Log.ERROR, message);
    }

    private static void log(int priority, String message) {
        for (LogAdapter adapter : ADAPTERS) {
            adapter.log(priority, message);
        }
    }
}
