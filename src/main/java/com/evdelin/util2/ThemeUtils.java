/*
 * Maps the theme choice stored in the default SharedPreferences to style and dimension resources.
 * getCurrentTheme compares the stored value with entry values read from string resources and
 * returns a NoActionBar style. The other getters call it and translate that style into their own
 * variant, so every lookup reads the preference again. Most getters assert on an unexpected value
 * before returning a fallback.
 */
package com.evdelin.util2;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

import com.evdelin.app.BaseApplication;
import com.evdelin.app.radio.R;

/**
 * Manages setting of the theme based on Preference value
 */
public class ThemeUtils {

    /**
     * These static fields are filled from string resources on the first call, shared by all
     * callers, and never reloaded afterwards.
     */
    private static String themeKey;
    private static String lightThemeValue;
    private static String darkThemeValue;
    private static String blackThemeValue;
    private static String defaultThemeValue;

    public static int getCurrentTheme(Context context) {
        // themeKey doubles as the loaded flag, so all five fields are filled together on the first
        // call.
        if (themeKey == null) {
            themeKey = context.getString(R.string.pref_theme_key);

            lightThemeValue = context.getString(R.string.pref_theme_entryvalue__light);
            darkThemeValue = context.getString(R.string.pref_theme_entryvalue__dark);
            blackThemeValue = context.getString(R.string.pref_theme_entryvalue__black);

            // When no preference has been saved, the dark theme is used.
            defaultThemeValue = darkThemeValue;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String theme = preferences.getString(themeKey, defaultThemeValue);

        if (lightThemeValue.equals(theme)) {
            return R.style.AppTheme_NoActionBar;
        } else if (darkThemeValue.equals(theme)) {
            return R.style.DarkAppTheme_NoActionBar;
        } else if (blackThemeValue.equals(theme)) {
            return R.style.BlackAppTheme_NoActionBar;
        }

        // Unknown theme value: fall back to the light theme.
        BaseApplication.assertFail();
        return R.style.AppTheme_NoActionBar;
    }

    public static int getMainTheme(Context context) {
        int theme = getCurrentTheme(context);

        if (theme == R.style.AppTheme_NoActionBar) {
            return R.style.AppTheme;
        } else if(theme == R.style.DarkAppTheme_NoActionBar) {
            return R.style.DarkAppTheme;
        } else if(theme == R.style.BlackAppTheme_NoActionBar) {
            return R.style.BlackAppTheme;
        }

        BaseApplication.assertFail();
        return R.style.AppTheme;
    }

    public static int getNavDrawerTheme(Context context) {
        int theme = getCurrentTheme(context);

        if (theme == R.style.AppTheme_NoActionBar) {
            return R.style.AppThemeNavDrawer;
        } else if(theme == R.style.DarkAppTheme_NoActionBar) {
            return R.style.DarkAppThemeNavDrawer;
        } else if(theme == R.style.BlackAppTheme_NoActionBar) {
            return R.style.BlackAppThemeNavDrawer;
        }

        BaseApplication.assertFail();
        return R.style.AppThemeNavDrawer;
    }

    public static int getPopupOverlayTheme(Context context) {
        int theme = getCurrentTheme(context);

        // Only the light theme gets the light popup overlay; dark, black and any fallback all use
        // the dark overlay.
        if (theme == R.style.AppTheme_NoActionBar) {
            return R.style.AppTheme_PopupOverlay;
        }
        return R.style.AppTheme_PopupOverlay_Dark;
    }

    public static int getDividerResource(Context context) {
        int theme = getCurrentTheme(context);

        if (theme == R.style.AppTheme_NoActionBar) {
            return R.dimen.line_divider;
        } else if(theme == R.style.DarkAppTheme_NoActionBar) {
            return R.dimen.line_divider_black;
        } else if(theme == R.style.BlackAppTheme_NoActionBar) {
            return R.dimen.line_divider_black;
        }

        BaseApplication.assertFail();
        return R.dimen.line_divider_dark;
    }
}
