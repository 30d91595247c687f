/*
 * Chains setup screens by carrying, in Intent extras, a setup-mode flag and the class names of the
 * next and last activity. createSetupIntent starts the chain. Each screen calls nextIntent or
 * lastIntent, which read a class name from its own starting intent and build an intent for it
 * through buildIntent. That copies both names forward, so every screen in the chain sees the same
 * endpoints. shouldRunSetup uses a preferences marker to decide, once per process, whether setup
 * should run.
 */
package com.evdelin.util2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.evdelin.app.radio.R;

public class SetupMode {

  /**
   * The class-name prefix keeps these extra keys from clashing with other extras on the same
   * intent.
   */
  public static final String setupModeExtra = SetupMode.class.getName() + "setupmode";
  public static final String nextActivityExtra = SetupMode.class.getName() + "nextactivityclassname";
  public static final String lastActivityExtra = SetupMode.class.getName() + "lastactivityclassname";

  public static boolean isSetupMode(Intent i) {
    // False when the intent never carried the flag.
    return (i.getBooleanExtra(setupModeExtra, false));
  }

  public static Intent createSetupIntent(Context c,
      Class currentActivityClass,
      Class nextActivityClass,
      Class lastActivityClass) {
    Intent i = new Intent(c, currentActivityClass);
    i.putExtra(setupModeExtra, true);
    // Names are stored as strings and turned back into classes with Class.forName in intentFor.
    i.putExtra(nextActivityExtra, nextActivityClass.getName());
    i.putExtra(lastActivityExtra, lastActivityClass.getName());
    return i;
  }

  public static Intent buildIntent(AppCompatActivity c, Class targetClass) {
    Intent i = new Intent(c, targetClass);
    i.putExtra(setupModeExtra, true);
    // Copied from the current activity's own intent; if it wasn't started in setup mode these are
    // null and nextIntent/lastIntent later return null.
    i.putExtra(nextActivityExtra, c.getIntent().getStringExtra(nextActivityExtra));
    i.putExtra(lastActivityExtra, c.getIntent().getStringExtra(lastActivityExtra));
    return i;
  }

  public static Intent nextIntent(AppCompatActivity c) {
    return intentFor(c, nextActivityExtra);
  }

  public static Intent lastIntent(AppCompatActivity c) {
    Intent i = intentFor(c, lastActivityExtra);
    if (i != null) {
      // When going back, clear the activities above the target (ClearTop)
      i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
    return i;
  }

  private static Intent intentFor(AppCompatActivity c, String key) {
    String className = c.getIntent().getStringExtra(key);
    // A missing name yields null, which tells the caller there is no next or previous screen.
    if (TextUtils.isEmpty(className)) {
      return null;
    }
    try {
      return buildIntent(c, Class.forName(className));
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
      // An unknown class name also yields null, after printing the stack trace.
      return null;
    }
  }

  public static void applySlideInTransition(AppCompatActivity c) {
    // Forward step: the new screen slides in from the right while the old one leaves to the left.
    c.overridePendingTransition(R.anim.slide_in_right2, R.anim.slide_out_left2);
  }

  public static void applySlideOutTransition(AppCompatActivity c) {
    // Framework animations
    c.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
  }

  /**
   * Static, so it resets only when the process restarts; it isn't synchronized.
   */
  private static boolean setupChecked = false;

  public static boolean shouldRunSetup(Context context) {
    // Checked only once per process
    if (setupChecked) {
      return false;
    }

    // Set before the preferences are read, so any later call in this process returns false.
    setupChecked = true;
    SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
    // The key's presence is the marker; its stored value, false, is never read.
    if (prefs.contains("SU.SETUP_REQUIRED")) {
      // Setup has been handled before
      return false;
    }

    // Mark setup as handled
    prefs.edit().putBoolean("SU.SETUP_REQUIRED", false).apply();

    // True only on the first call in a process whose preferences don't yet hold the marker.
    return true;
  }

}
