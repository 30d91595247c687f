// Stand-in for the Cast Companion Library's Utils (the library is not served): time formatting.
package com.google.android.libraries.cast.companionlibrary.utils;

import java.util.Locale;

public final class Utils {
    private Utils() {
    }

    /** "m:ss", or "h:mm:ss" from an hour on. */
    public static String formatMillis(int millis) {
        int seconds = Math.max(0, millis) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
