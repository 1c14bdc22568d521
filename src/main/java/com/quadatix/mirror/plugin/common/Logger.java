package com.quadatix.mirror.plugin.common;

import android.util.Log;

public class Logger {

    /**
     * Switches the plain log lines on or off.
     */
    public static boolean enabled = true;

    /**
     * Switches the detailed debug lines on or off.
     */
    public static boolean isDebug = false;

    public static void log(String tag, String msg) {
        if (enabled) {
            Log.i(tag, msg);
        }
    }

    public static void verbose(String tag, String msg) {
        if (enabled) {
            Log.v(tag, msg);
        }
    }

    public static void debug(String tag, String msg) {
        if (isDebug) {
            Log.d(tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        if (enabled) {
            Log.i(tag, msg);
        }
    }
}
