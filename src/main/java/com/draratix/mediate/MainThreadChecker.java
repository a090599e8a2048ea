/*
 * Provides one shared switch that makes main-thread assertions throw in debug mode and do nothing
 * otherwise.
 */
package com.draratix.mediate;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.support.annotation.NonNull;

class MainThreadChecker {
    //Singleton
    private static MainThreadChecker instance;
    /**
     * Off by default, so violations are ignored until setDebugMode(true) is called.
     */
    private boolean debugMode = false;

    static synchronized MainThreadChecker getInstance() {
        if (instance == null) {
            instance = new MainThreadChecker();
        }
        return instance;
    }

    static boolean isDebuggable(@NonNull Context context) {
        ApplicationInfo appinfo = context.getApplicationInfo();
        // True when the FLAG_DEBUGGABLE bit is set in the app's flags.
        return 0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE);
    }

    void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    void check(boolean expression, String message) {
        if (!expression) {
            if (this.debugMode) {
                throw new RuntimeException(message);
            }
        }
    }

    void assertMainThread() {
        // Compares the calling thread's looper with the main looper; a thread without a looper
        // gets null and fails the check.
        check(Looper.getMainLooper().equals(Looper.myLooper()), "expected myLooper to be mainLooper");
    }
}
