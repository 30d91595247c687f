/*
 * Keeps the app's locale. At init it records the system default, reads a stored override tag from
 * the default SharedPreferences, and applies either the override or the system locale to the
 * process default and the app resources. A receiver refreshes the remembered system locale when
 * the OS broadcasts a change. setLocaleOverride reapplies only when the new override differs from
 * the last one resolved. init must run first, since it sets the preference key that the other
 * paths check.
 */
package com.evdelin.util2;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;

import com.evdelin.app.BaseApplication;
import com.evdelin.app.radio.R;

import java.util.Locale;

public class LocaleManager {

  private static String localePrefKey;
  private static String localeOverride;
  /**
   * System locale as last seen; it is applied when no override is set.
   */
  private static Locale currentLocale;
  /**
   * Override that was last resolved, or null for the system locale; resolveLocale compares against
   * it to skip redundant work.
   */
  private static String resolvedLocale;

  public static void init(Application application) {
    currentLocale = Locale.getDefault();
    localePrefKey = application.getApplicationContext().getString(R.string.pref_bcp47_lang_key);
    Context context = application.getApplicationContext();
    localeOverride = loadStoredOverride(context);
    // With previous null, a stored override is applied immediately. With no override both values
    // are null, nothing is changed, and the system locale stays in effect.
    resolvedLocale = resolveLocale(context, null);
    // Listen for locale changes broadcast by OS.
    context.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Only the remembered value is updated; nothing is reapplied here.
        currentLocale = Locale.getDefault();
      }
    }, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
  }

  public static void setLocaleOverride(Context context, String locale) {
    if (localePrefKey == null) {
      BaseApplication.assertFail();
      return;
    }
    // The sentinel "default" clears the override so that the system locale is used; locale must be
    // non-null.
    localeOverride = locale.equals("default") ? null : locale;
    resolvedLocale = resolveLocale(context.getApplicationContext(), resolvedLocale);
  }

  public static String resolveLocale(Context context, String previous) {
    // An unchanged override, e.g. "de" followed by "de", returns early without touching the
    // resources.
    if (TextUtils.equals(localeOverride, previous)) {
      return localeOverride;
    }
    if (localeOverride == null) {
      applyLocale(context, currentLocale);
    } else {
      applyLocaleTag(context, localeOverride);
    }
    return localeOverride;
  }

  private static void applyLocaleTag(Context context, String locale) {
    Locale parsed = parseLocale(locale);
    if (parsed != null) {
      applyLocale(context, parsed);
    } else {
      Logger2.error("LU", "Failed to get locale: " + locale);
      BaseApplication.assertFail();
    }
  }

  public static void applyLocale(Context context, Locale locale) {
    if (locale == null) {
      BaseApplication.assertFail();
      return;
    }

    // Sets both the JVM default and the resources' configuration, so Locale-based formatting and
    // resource lookups use the same locale.
    Locale.setDefault(locale);
    Configuration configuration = new Configuration();
    configuration.locale = locale;
    context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
  }

  public static Locale parseLocale(String locale) {
    try {
      // forLanguageTag exists from API 21. Older releases split on hyphens and accept only a
      // language or a language-region pair, e.g. "pt-BR" gives pt and BR, while "zh-Hant-TW"
      // yields null.
      if (Build.VERSION.SDK_INT >= 21) {
        return Locale.forLanguageTag(locale);
      } else {
        String[] tokens = locale.split("-");
        if (tokens.length == 1) {
          return new Locale(tokens[0]);
        } else if (tokens.length == 2) {
          return new Locale(tokens[0], tokens[1]);
        } else {
          return null;
        }
      }
    } catch (Exception e) {
      BaseApplication.assertFailWith(e);
      return null;
    }
  }

  /**
   * Gets stored locale override. A stored value of "default" is returned as null.
   */
  private static String loadStoredOverride(Context context) {
    if (localePrefKey == null) {
      BaseApplication.assertFail();
      return null;
    }
    SharedPreferences prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
    String locale = prefs.getString(localePrefKey, null);
    // Maps the sentinel "default" to null; any other stored value, including null, is returned as
    // is.
    return locale == null || !locale.equals("default") ? locale : null;
  }
}
