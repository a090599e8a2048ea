/*
 * Static wrappers over android.util.Log that tag every message HyprMediate, so the SDK's output
 * can be filtered by one tag; the two-argument e also logs the exception.
 */
package com.draratix.mediate;

import android.util.Log;

/**
 * Logging for the mediation SDK, under one tag.
 */
class HyprMediateLog {
    private static final String TAG = "HyprMediate";

    static void d(String message) {
        Log.d(TAG, message);
    }

    static void i(String message) {
        Log.i(TAG, message);
    }

    static void w(String message) {
        Log.w(TAG, message);
    }

    static void e(String message) {
        Log.e(TAG, message);
    }

    static void e(String message, Exception exception) {
        Log.e(TAG, message, exception);
    }
}
