/*
 * Stand-in for the SDK's logging library com.logging.core, which is not published: a small working
 * replacement with only the members the SDK calls. See README.
 */
package com.logging.core;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes each entry to logcat (when the format asks for it) and appends it to a daily file
 * logger/&lt;tag&gt;-&lt;yyyyMMdd&gt;.log in external storage, deleting files older than keepDays.
 */
public class LogAdapter {
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private final LogFormat format;

    public LogAdapter(LogFormat format) {
        this.format = format;
        deleteOldFiles();
    }

    private static File dir() {
        return new File(Environment.getExternalStorageDirectory(), "logger");
    }

    synchronized void log(int priority, String message) {
        StringBuilder text = new StringBuilder(message);
        if (format.methodCount > 0) {
            StackTraceElement[] stack = new Throwable().getStackTrace();
            // Skips this adapter, Logger's two frames and the caller's own log wrapper.
            for (int i = 4; i < stack.length && i < 4 + format.methodCount; i++) {
                text.append("\n    at ").append(stack[i]);
            }
        }
        if (format.logcat) {
            Log.println(priority, format.tag, text.toString());
        }
        File dir = dir();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return;
        }
        Date now = new Date();
        String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(now);
        String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now);
        try (FileWriter writer = new FileWriter(new File(dir, format.tag + "-" + day + ".log"), true)) {
            writer.write(time + " " + "VDIWEA".charAt(priority - Log.VERBOSE) + " " + text + "\n");
        } catch (IOException e) {
            Log.w(format.tag, "log file not written", e);
        }
    }

    private void deleteOldFiles() {
        File[] files = dir().listFiles();
        if (files == null) {
            return;
        }
        long oldest = System.currentTimeMillis() - format.keepDays * DAY_MS;
        for (File file : files) {
            if (file.getName().startsWith(format.tag + "-") && file.lastModified() < oldest) {
                file.delete();
            }
        }
    }
}
