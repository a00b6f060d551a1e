package com.galnelix.tracker;

import android.util.Log;

/**
 * The library's log: written only when enabled and at lowestLevel or above.
 */
class AdsLog {
    private static final String TAG = "GalneLixTracker";

    static boolean logEnabled;
    static int lowestLevel = Log.ERROR;

    static void d(String message) {
        log(Log.DEBUG, message);
    }

    static void w(String message) {
        log(Log.WARN, message);
    }

    private static void log(int level, String message) {
        if (logEnabled && level >= lowestLevel) {
            Log.println(level, TAG, message);
        }
    }
}
