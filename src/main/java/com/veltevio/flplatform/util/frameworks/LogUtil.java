/*
 * Sends debug text to Android's debug log under a tag, gated by one static flag shared by every
 * caller.
 */
package com.veltevio.flplatform.util.frameworks;

import android.util.Log;

/**
 * Debug logging of the game shell. Turning enabled off silences every call.
 */
public class LogUtil {
    public static boolean enabled = true;
    private static final String TAG = "LogUtil";

    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void log(String tag, String msg) {
        if (!enabled) {
            return;
        }
        // String.valueOf logs a null msg as the text "null".
        Log.d(tag, String.valueOf(msg));
    }
}
