/*
 * Reads and writes the Shoutcast on/off setting in default shared preferences, under a key from
 * string resources. When the setting was never stored, it reads as enabled.
 */
package com.evdelin.shoutcast;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

import com.evdelin.app.radio.R;

public class ShoutcastPrefs {
  public static boolean isShoutcastEnabled(Context ctx) {
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    return prefs.getBoolean(ctx.getString(R.string.pref_shoutcast_enabled), true);
  }

  public static void setShoutcastEnabled(Context ctx, boolean enable) {
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    // apply saves in the background, yet a following isShoutcastEnabled call already sees the new
    // value.
    prefs.edit().putBoolean(ctx.getString(R.string.pref_shoutcast_enabled), enable).apply();
  }
}
