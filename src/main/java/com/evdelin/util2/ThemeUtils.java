package com.evdelin.util2;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

import com.evdelin.app.BaseApplication;
import com.evdelin.resources.AppResources;

/**
 * Manages setting of the theme based on Preference value
 */
public class ThemeUtils {

    /**
     * The preference key and entry values are read from resources on the first call and then kept
     * for the life of the process.
     */
    private static String themeKey;
    private static String lightThemeValue;
    private static String darkThemeValue;
    private static String blackThemeValue;
    private static String defaultThemeValue;

    public static int getCurrentTheme(Context context) {
        // All four values are set in one block, so once themeKey is non-null the others are set
        // too.
        if (themeKey == null) {
            themeKey = context.getString(AppResources.StringRes.pref_theme_key);

            lightThemeValue = context.getString(AppResources.StringRes.pref_theme_entryvalue__light);
            darkThemeValue = context.getString(AppResources.StringRes.pref_theme_entryvalue__dark);
            blackThemeValue = context.getString(AppResources.StringRes.pref_theme_entryvalue__black);

            // When the preference has never been set, the dark theme applies.
            defaultThemeValue = darkThemeValue;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String theme = preferences.getString(themeKey, defaultThemeValue);

        // The stored value must equal one of the three entry values. Anything else hits the assert
        // and falls back to the light theme.
        if (lightThemeValue.equals(theme)) {
            return AppResources.Style.AppTheme_NoActionBar;
        } else if (darkThemeValue.equals(theme)) {
            return AppResources.Style.DarkAppTheme_NoActionBar;
        } else if (blackThemeValue.equals(theme)) {
            return AppResources.Style.BlackAppTheme_NoActionBar;
        }

        // Unknown theme value: fall back to the light theme.
        BaseApplication.assertFail();
        return AppResources.Style.AppTheme_NoActionBar;
    }

    /**
     * Maps the current NoActionBar style to its matching style with an action bar. An unmatched
     * style falls back to light.
     */
    public static int getMainTheme(Context context) {
        int theme = getCurrentTheme(context);

        if (theme == AppResources.Style.AppTheme_NoActionBar) {
            return AppResources.Style.AppTheme;
        } else if(theme == AppResources.Style.DarkAppTheme_NoActionBar) {
            return AppResources.Style.DarkAppTheme;
        } else if(theme == AppResources.Style.BlackAppTheme_NoActionBar) {
            return AppResources.Style.BlackAppTheme;
        }

        BaseApplication.assertFail();
        return AppResources.Style.AppTheme;
    }

    public static int getNavDrawerTheme(Context context) {
        int theme = getCurrentTheme(context);

        if (theme == AppResources.Style.AppTheme_NoActionBar) {
            return AppResources.Style.AppThemeNavDrawer;
        } else if(theme == AppResources.Style.DarkAppTheme_NoActionBar) {
            return AppResources.Style.DarkAppThemeNavDrawer;
        } else if(theme == AppResources.Style.BlackAppTheme_NoActionBar) {
            return AppResources.Style.BlackAppThemeNavDrawer;
        }

        BaseApplication.assertFail();
        return AppResources.Style.AppThemeNavDrawer;
    }

    /**
     * Only the light theme uses the light popup overlay, and dark and black share the dark one.
     */
    public static int getPopupOverlayTheme(Context context) {
        int theme = getCurrentTheme(context);

        if (theme == AppResources.Style.AppTheme_NoActionBar) {
            return AppResources.Style.AppTheme_PopupOverlay;
        }
        return AppResources.Style.AppTheme_PopupOverlay_Dark;
    }

    public static int getDividerResource(Context context) {
        int theme = getCurrentTheme(context);

        // Dark and black both use line_divider_black. line_divider_dark is returned only on the
        // unmatched path.
        if (theme == AppResources.Style.AppTheme_NoActionBar) {
            return AppResources.DimenRes.line_divider;
        } else if(theme == AppResources.Style.DarkAppTheme_NoActionBar) {
            return AppResources.DimenRes.line_divider_black;
        } else if(theme == AppResources.Style.BlackAppTheme_NoActionBar) {
            return AppResources.DimenRes.line_divider_black;
        }

        BaseApplication.assertFail();
        return AppResources.DimenRes.line_divider_dark;
    }
}
