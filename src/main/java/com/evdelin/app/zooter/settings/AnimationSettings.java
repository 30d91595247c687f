/*
 * Reads two boolean animation toggles from the default shared preferences. Each is keyed by a
 * string resource and counts as enabled when it has never been set.
 */
package com.evdelin.app.zooter.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

import com.evdelin.app.radio.R;

public class AnimationSettings {

    /**
     * Returns true when the preference is missing, so the animation stays on until the user turns
     * it off.
     */
    public static boolean isFullscreenAnimationEnabled(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.pref_upnpcast_app_animate_to_fullscreen_activity);
        return preferences.getBoolean(key, true);
    }

    public static boolean isNowPlayingAnimationEnabled(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.pref_upnpcast_app_animate_to_now_playing_screen);
        return preferences.getBoolean(key, true);
    }

}
