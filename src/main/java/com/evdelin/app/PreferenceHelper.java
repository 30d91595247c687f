package com.evdelin.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evdelin.app.radio.R;

public class PreferenceHelper {

  public static boolean isWifiCheckEnabled(Context context) {
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    // A missing value counts as enabled, so the network checks in BaseApplication apply by
    // default.
    return prefs.getBoolean(getWifiCheckPrefKey(context), true);
  }

  public static String getWifiCheckPrefKey(Context context) {
    // Changing this string resource changes the stored key, so an earlier setting would no longer
    // be found.
    return context.getString(R.string.content_app_pref_key_wifi_check_enabled);
  }

}
