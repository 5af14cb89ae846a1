// Stand-in for Capacitor's Logger: writes the bridge's messages to the Android log under one tag.
package com.getcapacitor;

import android.util.Log;

public class Logger {

    private static final String TAG = "Capacitor";

    public static boolean shouldLog() {
        // Always true here, while Capacitor's Logger asks the app's config whether logging is on.
        return true;
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String message, Throwable ex) {
        Log.e(TAG, message, ex);
    }
}
