/*
 * Sends screen, permission and selection events to Firebase Analytics and tracks per-feature usage
 * counts. Counts persist in the preferences store named by the PrefsOwner base. Each update also
 * publishes a rounded count as a user property, so that property takes only a few distinct values.
 */
package com.evdelin.util2;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Analytics extends PrefsOwner {

    public static Analytics create(Context context) {
        return new Analytics(context);
    }

    public Analytics(Context context) {
        super(context, "analyticsutil");
    }

    public void logScreen(String screenName) {
        logEvent2("Screen_" + screenName);
    }

    public void logPermission(String permission, String mode) {
        // Strips the permission prefix, so mode "granted" with android.permission.CAMERA logs
        // "Perm_granted_CAMERA".
        logEvent2("Perm_" + mode + "_" + permission.replaceFirst("android.permission.", ""));
    }

    public void logSelect(String label) {
        logEvent2("Select_" + label);
    }

    public void logEvent2(String event) {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getAppContext());
        analytics.logEvent(event, null);
    }

    public void countUsage(String feature) {
        SharedPreferences prefs = getPrefs(getAppContext());
        String key = "up_" + feature;
        int count = prefs.getInt(key, 0);
        // The stored counter keeps the exact total; only the reported value is rounded below.
        prefs.edit().putInt(key, ++count).apply();

        // Rounds down to the nearest of 2, 10, 20, 50, 100, 200, 500 or 1000: 37 reports "20",
        // 4000 reports "1000", and 1 stays "1".
        if (count >= 1000) {
            count = 1000;
        } else if (count >= 500) {
            count = 500;
        } else if (count >= 200) {
            count = 200;
        } else if (count >= 100) {
            count = 100;
        } else if (count >= 50) {
            count = 50;
        } else if (count >= 20) {
            count = 20;
        } else if (count >= 10) {
            count = 10;
        } else if (count >= 2) {
            count = 2;
        }

        setUserProperty2(feature, "" + count);
    }

    public void setUsageIfUnset(String feature, int value) {
        SharedPreferences prefs = getPrefs(getAppContext());
        String key = "up_" + feature;
        // Seeds the counter only when it has no entry yet, so a later countUsage continues
        // counting from value.
        if (!prefs.contains(key)) {
            prefs.edit().putInt(key, value).apply();
            setUserProperty2(feature, "" + value);
        }
    }

    public void setUserProperty2(String feature, String value) {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getAppContext());
        analytics.setUserProperty(feature, value);
    }
}
