/*
 * Reads the playing-now display and volume preferences from the default shared preferences and
 * keeps each in a static cache field, so later calls skip the preference lookup. Each getter fills
 * its field on first use, with UNSET_VALUE marking an empty slot. The private read* methods map
 * stored entry-value strings to small integer codes. onPreferenceChanged clears every cache at
 * once and raises a version counter, which lets callers see that cached values may be stale. The
 * keep-screen-on flag is the one setting read afresh on every call.
 */
package com.evdelin.mediarenderer.playback3;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evdelin.app.BaseApplication;
import com.evdelin.mediarenderer.R;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.NumberParser;

/**
 * Cache for the playback prefs.
 */
public class PlayingNowPrefs {
    /**
     * Sentinel for "not read yet". The mode codes and boolean flags fall between 0 and 5, so -1
     * never clashes with them; a stored volume increment of -1 would simply be read again on each
     * call.
     */
    public static int UNSET_VALUE = -1;

    //--------------------------------------------------------
    // region: Private fields

    private static Boolean cachedFlag;

    /**
     * Change counter: it starts at 0 and only onPreferenceChanged raises it, by one per call, so
     * two different getVersion() results mean an invalidation happened in between.
     */
    private static int version;

    private static int cachedComposerMode = UNSET_VALUE;

    private static int cachedBackgroundMode = UNSET_VALUE;

    private static int cachedFormatInfoMode = UNSET_VALUE;

    private static int cachedVolumeControls = UNSET_VALUE;
    /**
     * Holds the foreground image size only; readImageSize itself is given the preference id to
     * read.
     */
    private static int cachedImageSize      = UNSET_VALUE;
    private static int cachedVolumeIncrement = UNSET_VALUE;
    /**
     * Boolean preferences are cached as 1 or 0 in int fields so that UNSET_VALUE can still mark
     * them as unread.
     */
    private static int cachedShowVolumePopup = UNSET_VALUE;

    private static int cachedShowAlbum = UNSET_VALUE;
    private static int cachedShowYear = UNSET_VALUE;

    // endregion


    public static String getKeepScreenOnKey(Context context) {
        return context.getString(R.string.pref_key_playing_now_keep_screen_on);
    }

    /**
     * Not cached: reads the preference on every call, giving false when it was never set.
     */
    public static boolean isKeepScreenOn(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                getKeepScreenOnKey(context), false);
    }

    /**
     * Composer mode: 1 for classical genres only, 2 for all genres, 3 for never.
     */
    public static int getComposerMode(Context context) {
        // The cached code lasts until onPreferenceChanged; a preference written without that call
        // leaves the old code in place.
        if (cachedComposerMode == UNSET_VALUE) {
            cachedComposerMode = readComposerMode(context);
        }
        return cachedComposerMode;
    }

    /**
     * An empty or unrecognized stored value falls back to 1, the same code as the classical-genres
     * entry.
     */
    private static int readComposerMode(Context context) {
        SharedPreferences sharedPreferences =
                android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
        String composerModePrefValue = sharedPreferences.getString(
                context.getString(
                        R.string.pref_renderer_playingnow_showcomposer_key), "");

        if (composerModePrefValue.equals(context.getString(
                R.string.pref_media_libraryui_list_showcomposer_entryvalue__classicalgenres))) {
            return 1;
        }

        if (composerModePrefValue.equals(context.getString(
                R.string.pref_media_libraryui_list_showcomposer_entryvalue__allgenres))) {
            return 2;
        }

        if (composerModePrefValue.equals(context.getString(

                R.string.pref_entryvalue_common__never))) {
            return 3;
        }

        return 1;
    }

    public static int getBackgroundMode(Context context) {
        if (cachedBackgroundMode == UNSET_VALUE) {
            cachedBackgroundMode = readBackgroundMode(context);
        }
        return cachedBackgroundMode;
    }

    /**
     * Codes are 2 for blur, 3 for hide and 1 for show; an empty or unknown value also gives 2, so
     * blur is the default.
     */
    private static int readBackgroundMode(Context context) {
        SharedPreferences sharedPreferences =
                android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
        String pref = sharedPreferences.getString(
                context.getString(R.string.pref_playing_now_background_image_key), "");

        if (pref.equals(context.getString(R.string.pref_playing_now_background_image_entryvalue__blur))) {
            return 2;
        }

        if (pref.equals(context.getString(R.string.pref_entryvalue_common__hide))) {
            return 3;
        }

        if (pref.equals(context.getString(R.string.pref_entryvalue_common__show))) {
            return 1;
        }

        return 2;
    }

    public static int getFormatInfoMode(Context context) {
        if (cachedFormatInfoMode == UNSET_VALUE) {
            cachedFormatInfoMode = readFormatInfoMode(context);
        }
        return cachedFormatInfoMode;
    }

    /**
     * Codes are 1 for hide, 2 for basic and 3 for full; anything else also gives 3, so full format
     * info is the default.
     */
    private static int readFormatInfoMode(Context context) {
        SharedPreferences sharedPreferences =
                android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
        String pref = sharedPreferences.getString(
                context.getString(R.string.pref_playing_now_show_format_info_key), "");

        if (pref.equals(context.getString(R.string.pref_entryvalue_common__hide))) {
            return 1;
        }

        if (pref.equals(
                context.getString(R.string.pref_playing_now_show_format_info_entryvalue__basic))) {
            return 2;
        }

        if (pref.equals(
                context.getString(R.string.pref_playing_now_show_format_info_entryvalue__full))) {
            return 3;
        }

        return 3;
    }


    public static int getVolumeControls(Context context) {
        if (cachedVolumeControls == UNSET_VALUE) {
            cachedVolumeControls = readVolumeControls(context);
        }
        return cachedVolumeControls;
    }

    /**
     * Codes are 1 for hide, 2 for buttons and 3 for buttons with slider; an unset or unknown value
     * gives 1, hiding the controls.
     */
    private static int readVolumeControls(Context context) {
        SharedPreferences sharedPreferences =
                android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
        String pref = sharedPreferences.getString(
                context.getString(R.string.pref_key_playing_now_volume_controls), "");

        if (pref.equals(context.getString(R.string.pref_entryvalue_common__hide))) {
            return 1;
        }

        if (pref.equals(context.getString(R.string.pref_entryvalue_playing_now_volume_controls__buttons))) {
            return 2;
        }

        if (pref.equals(context.getString(R.string.pref_entryvalue_playing_now_volume_controls__buttons_slider))) {
            return 3;
        }

        return 1;
    }

    public static int getForegroundImageSize(Context context) {
        if (cachedImageSize == UNSET_VALUE) {
            cachedImageSize = readImageSize(context, R.string.pref_key_playing_now_foreground_image_size);
        }
        return cachedImageSize;
    }

    /**
     * Shared mapping for an image-size preference: 1 auto, 2 hide, 3 small, 4 medium, 5 large; an
     * unset or unknown value gives 1, the same as auto.
     */
    private static int readImageSize(Context context, int prefId) {
        SharedPreferences sharedPreferences =
                android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
        String pref = sharedPreferences.getString(context.getString(prefId), "");

        if (pref.equals(context.getString(R.string.pref_entryvalue_common__auto))) {
            return 1;
        }

        if (pref.equals(context.getString(R.string.pref_entryvalue_common__hide))) {
            return 2;
        }

        if (pref.equals(context.getString(R.string.pref_entryvalue_common__small))) {
            return 3;
        }

        if (pref.equals(context.getString(R.string.pref_entryvalue_common__medium))) {
            return 4;
        }

        if (pref.equals(context.getString(R.string.pref_entryvalue_common__large))) {
            return 5;
        }

        return 1;
    }

    public static int getVolumeIncrement(Context context) {
        if (cachedVolumeIncrement == UNSET_VALUE) {
            SharedPreferences sharedPreferences =
                    android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
            // The increment is stored as a string, so it is parsed with NumberParser.parseIntOr,
            // with 5 as the fallback value passed in.
            String ts = sharedPreferences.getString(context.getString(
                    R.string.pref_key_playing_now_volume_slider_increment), null);
            int defaultValue = 5;
            cachedVolumeIncrement = NumberParser.parseIntOr(ts, defaultValue);
        }
        return cachedVolumeIncrement;
    }

    public static boolean isShowVolumePopup(Context context) {
        if (cachedShowVolumePopup == UNSET_VALUE) {
            SharedPreferences sharedPreferences =
                    android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
            // Defaults to true when never set, unlike the album and year flags, which default to
            // false.
            boolean enabled = sharedPreferences.getBoolean(
                    context.getString(R.string.pref_key_playing_now_show_volume_level_popup),
                    true);
            cachedShowVolumePopup = enabled ? 1 : 0;
        }
        return (cachedShowVolumePopup != 0);
    }

    public static boolean isShowAlbum(Context context) {
        if (cachedShowAlbum == UNSET_VALUE) {
            SharedPreferences sharedPreferences =
                    android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
            boolean enabled = sharedPreferences.getBoolean(
                    context.getString(R.string.pref_key_playing_now_show_album),
                     false);
            cachedShowAlbum = enabled ? 1 : 0;
        }
        return (cachedShowAlbum != 0);
    }

    public static boolean isShowYear(Context context) {
        if (cachedShowYear == UNSET_VALUE) {
            SharedPreferences sharedPreferences =
                    android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
            boolean enabled = sharedPreferences.getBoolean(
                    context.getString(R.string.pref_key_playing_now_show_year),
                    false);
            cachedShowYear = enabled ? 1 : 0;
        }
        return (cachedShowYear != 0);
    }

    //--------------------------------------------------------
    // region: Invalidation

    public static void onPreferenceChanged(String modifiedPrefId) {
        // The changed key is only logged, and only in debug builds; it does not narrow what gets
        // invalidated.
        if (BaseApplication.isDebugBuild()) {
            Logger2.error("XXX", "onPreferenceChange: " + modifiedPrefId);
        }

        // Every cache is cleared whichever key changed, so each getter reads its preference again
        // on its next call.
        cachedComposerMode = UNSET_VALUE;
        cachedFlag = null;
        cachedBackgroundMode = UNSET_VALUE;
        cachedFormatInfoMode = UNSET_VALUE;
        cachedVolumeControls = UNSET_VALUE;
        cachedImageSize = UNSET_VALUE;
        cachedVolumeIncrement = UNSET_VALUE;
        cachedShowVolumePopup = UNSET_VALUE;
        cachedShowAlbum = UNSET_VALUE;
        cachedShowYear = UNSET_VALUE;

        version++;
    }

    public static int getVersion() {
        return version;
    }

    // endregion
}
