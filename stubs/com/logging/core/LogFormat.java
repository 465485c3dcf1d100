/*
 * Stand-in for the SDK's logging library com.logging.core, which is not published: a small working
 * replacement with only the members the SDK calls. See README.
 */
package com.logging.core;

/**
 * How a {@link LogAdapter} writes: to logcat or not, how many calling methods it shows, how many
 * days its daily log files are kept, and under which tag.
 */
public class LogFormat {
    final boolean logcat;
    final int methodCount;
    final int keepDays;
    final String tag;

    private LogFormat(Builder builder) {
        logcat = builder.logcat;
        methodCount = builder.methodCount;
        keepDays = builder.keepDays;
        tag = builder.tag;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private boolean logcat = true;
        private int methodCount = 0;
        private int keepDays = 7;
        private String tag = "Logger";

        public Builder logcat(boolean logcat) {
            this.logcat = logcat;
            return this;
        }

        public Builder methodCount(int methodCount) {
            this.methodCount = methodCount;
            return this;
        }

        public Builder keepDays(int keepDays) {
            this.keepDays = keepDays;
            return this;
        }

        public Builder tag(String tag) {
            this.tag = tag;
            return this;
        }

        public LogFormat build() {
            return new LogFormat(this);
        }
    }
}
