package com.evlarex.widget.logging;

import android.util.Log;

import com.logs.output.LogOutput;

/**
 * Static level gate in front of LogOutput; each method writes only when the current level's value
 * is at or below the message level's value.
 */
public final class Logger {
    /**
     * Defaults to info, so debug and debugTagged print nothing until the level is lowered; no
     * setter exists, so getLevel always returns info.
     */
    private static LogLevel level = LogLevel.info;

    // Messages are written only when the current level is at or below the message's level
    public enum LogLevel {
        verbose(1),
        debug(2),
        info(3),
        warning(4),
        error(5),
        /**
         * Value 6 exceeds every message level, so none suppresses all output, including errors.
         */
        none(6);

        private int value;

        LogLevel(int value) {
            this.value = value;
        }

        public final int getValue() {
            return this.value;
        }
    }

    public static void debug(String message) {
        if (level.getValue() <= LogLevel.debug.getValue()) {
            LogOutput.debug(message);
        }
    }

    public static void error(String message) {
        if (level.getValue() <= LogLevel.error.getValue()) {
            LogOutput.error(message);
        }
    }

    public static void info(String message) {
        if (level.getValue() <= LogLevel.info.getValue()) {
            LogOutput.info(message);
        }
    }

    /**
     * Writes the throwable's description and stack trace at error level.
     */
    public static void error(Throwable error) {
        if (level.getValue() <= LogLevel.error.getValue()) {
            LogOutput.error(Log.getStackTraceString(error));
        }
    }

    public static void warning(String message) {
        if (level.getValue() <= LogLevel.warning.getValue()) {
            LogOutput.warning(message);
        }
    }

    /**
     * The tag is wrapped as "[tag] ", so tag "net" and message "up" give "[net] up".
     */
    public static void debugTagged(String tag, String message) {
        if (level.getValue() <= LogLevel.debug.getValue()) {
            LogOutput.debug("[" + tag + "] " + message);
        }
    }

    public static void errorTagged(String tag, String message) {
        if (level.getValue() <= LogLevel.error.getValue()) {
            LogOutput.error("[" + tag + "] " + message);
        }
    }

    public static void infoTagged(String tag, String message) {
        if (level.getValue() <= LogLevel.info.getValue()) {
            LogOutput.info("[" + tag + "] " + message);
        }
    }

    public static void warningTagged(String tag, String message) {
        if (level.getValue() <= LogLevel.warning.getValue()) {
            LogOutput.warning("[" + tag + "] " + message);
        }
    }

    public static LogLevel getLevel() {
        return level;
    }
}
