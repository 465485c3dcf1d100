/*
 * Collects timestamped log lines and integer codes in one process-wide instance, then hands them
 * to TraceReporter when flushed on exit, on error or to local storage. Each flush does nothing
 * while disabled or while the entries list is empty, so codes alone never trigger one. Otherwise
 * it snapshots entries and codes, clears both, and then reports, uploads the stored trace, saves
 * locally or just discards, depending on the level.
 */
package com.a00123.javasocket.log;

import com.a00123.javasocket.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 日志缓冲区
 */

public class LogBuffer {

    private boolean enabled = true;

    /**
     * Starts at LEVEL_OFF, and setLevel stores any int without a range check, so any value other
     * than LEVEL_REPORT, and for two of the flushes LEVEL_OFF, takes the else branch.
     */
    private int level = 0;

    private static final int LEVEL_OFF = 0;

    private static final int LEVEL_REPORT = 1;

    private static final int LEVEL_ALL = 2;

    private static LogBuffer INSTANCE = new LogBuffer();

    public static LogBuffer getInstance() {
        return INSTANCE;
    }

    private LogBuffer() {
    }

    public void setLevel(int level) {
        this.level = level;
    }

    private List<String> entries = new ArrayList<>();

    private List<Integer> codes = new ArrayList<>();

    public void add(String log) {
        if (enabled) {
            entries.add(CommonUtils.getTimeStringMillis() + "   " + log);
        }
    }

    public void clear() {
        entries.clear();
        codes.clear();
    }

    public void addCode(int code) {
        if (enabled) {
            codes.add(code);
        }
    }

    /**
     * Only at LEVEL_REPORT are the buffered entries sent as a new trace; at any other level, OFF
     * included, they are discarded and only the trace stored in the file is uploaded.
     */
    public void flushOnExit() {
        if (!enabled) {
            return;
        }
        if (entries.isEmpty())
            return;
        if (level == LEVEL_REPORT) {
            // List.toString renders the entries as "[a, b]", while codes are joined with no
            // separator, so codes 12 and 3 become "123".
            String msg = entries.toString();
            StringBuilder errorCodes = new StringBuilder();
            for (int code : codes) {
                errorCodes.append(code);
            }
            clear();
            TraceReporter.reportTrace(msg, errorCodes.toString());
        } else {
            clear();
            TraceReporter.uploadCachedTrace();
        }
    }

    public void flushOnError() {
        if (!enabled) {
            return;
        }
        if (entries.isEmpty())
            return;


        // Unlike flushOnExit, the default LEVEL_OFF is treated like LEVEL_REPORT here, so errors
        // are reported without a level being set.
        if ((level == LEVEL_REPORT) || (level == LEVEL_OFF)) {
            String msg = entries.toString();
            StringBuilder errorCodes = new StringBuilder();
            for (int code : codes) {
                errorCodes.append(code);
            }
            clear();
            TraceReporter.reportTrace(msg, errorCodes.toString());
        } else {
            clear();
            TraceReporter.uploadCachedTrace();
        }
    }

    public void flushToLocal() {
        if (!enabled) {
            return;
        }
        if (entries.isEmpty())
            return;

        if ((level == LEVEL_REPORT) || (level == LEVEL_OFF)) {
            String msg = entries.toString();
            StringBuilder errorCodes = new StringBuilder();
            for (int code : codes) {
                errorCodes.append(code);
            }
            clear();
            TraceReporter.saveTraceLocally(msg, errorCodes.toString());
        } else {
            clear();
        }
    }

}
