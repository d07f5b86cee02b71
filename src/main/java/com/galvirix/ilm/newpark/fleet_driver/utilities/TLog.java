/*
 * Wraps android.util.Log at the error, debug and info levels, printing only while SHOW_LOGS is
 * true.
 */
package com.galvirix.ilm.newpark.fleet_driver.utilities;

import android.util.Log;

/**
 * Log printing, switched on and off by SHOW_LOGS
 */

public class TLog {
    /**
     * Set to true and never changed here, so every call logs.
     */
    private static boolean SHOW_LOGS = true;

    public static void e(String tag, String msg) {
        if (SHOW_LOGS) {
            Log.e(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (SHOW_LOGS) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (SHOW_LOGS) {
            Log.i(tag, msg);
        }
    }
}
