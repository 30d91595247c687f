// Stand-in for the Cast Companion Library's log helpers (the library is not served).
package com.google.android.libraries.cast.companionlibrary.utils;

import android.util.Log;

public final class LogUtils {
    private static boolean debugEnabled;

    private LogUtils() {
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void LOGD(String tag, String message) {
        if (debugEnabled) {
            Log.d(tag, message);
        }
    }

    public static void LOGE(String tag, String message) {
        Log.e(tag, message);
    }
}
