/*
 * Wraps android.util.Log behind one process-wide debug switch. d and log only forward to debug.
 * Every call passes the message through String.valueOf, so a null message prints as "null" instead
 * of throwing.
 */
package app.permission;

import android.util.Log;

/**
 * Static logger over android.util.Log. The debug-level calls (debug, d, log) print only after
 * setDebug(true); info, warn and error always print.
 */
public class Logger {

    /**
     * volatile, so a setDebug made on one thread is seen by logging calls on other threads without
     * further locking.
     */
    private static volatile boolean debug = false;

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static void debug(String tag, String msg) {
        if (debug) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void log(String tag, String msg) {
        debug(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
