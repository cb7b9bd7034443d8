package com.logs.output;

import android.util.Log;

/**
 * Writes log lines to android.util.Log under the library's tag.
 */
public final class LogOutput {
    /**
     * Every line shares this tag, and tests read the log by it.
     */
    private static final String TAG = "evlarex";

    private LogOutput() {
        // static methods only
    }

    public static void debug(String message) {
        // String.valueOf turns null into "null", since Log rejects a null message.
        Log.d(TAG, String.valueOf(message));
    }

    public static void info(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void warning(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void error(String message) {
        Log.e(TAG, String.valueOf(message));
    }
}
