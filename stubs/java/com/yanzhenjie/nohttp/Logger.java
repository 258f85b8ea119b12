// Stand-in for the HTTP client library's Logger: a debug switch and tag for its own log lines.
package com.yanzhenjie.nohttp;

import android.util.Log;

public final class Logger {

    private static volatile boolean debug;
    private static volatile String tag = "NoHttp";

    private Logger() {
    }

    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void setTag(String newTag) {
        tag = newTag == null ? "NoHttp" : newTag;
    }

    public static String getTag() {
        return tag;
    }

    /** Logs only when debug is on. */
    public static void d(String message) {
        if (debug) {
            Log.d(tag, message);
        }
    }

    /** Logs only when debug is on. */
    public static void e(String message, Throwable error) {
        if (debug) {
            Log.e(tag, message, error);
        }
    }
}
