/*
 * Reads and writes renderer playback preferences in the default SharedPreferences, taking keys and
 * accepted values from string resources. Gapless and volume-normalisation modes are stored as
 * strings and turned into booleans together with the PlayerController shuffle state. The
 * incompatible-format action maps to one of three int codes, and the max bitrate is parsed from a
 * string. initDefaults seeds both mode keys with their "off" values when they are missing, and
 * describeSettings builds a text summary from the same getters.
 */
package com.evdelin.mediarenderer.playback3;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.evdelin.app.BaseApplication;
import com.evdelin.mediarenderer.R;
import com.evdelin.queue.PlayerController;

public class CastPlaybackSettings {

    /**
     * Codes returned by getIncompatibleFormatAction and printed as plain numbers by
     * describeSettings.
     */
    public static int INCOMPATIBLE_ACTION_CONTINUE = 1;
    public static int INCOMPATIBLE_ACTION_SKIP = 2;
    public static int INCOMPATIBLE_ACTION_STOP = 3;

    /**
     * Sets up the settings if needed
     * @return true if the defaults were set
     */
    public static boolean initDefaults(Context context) {
        // Returns true and writes the "off" value for whichever of the two mode keys is missing.
        // It returns false and writes nothing when both are present. The two values go through
        // separate editors, each applied.
        SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(context);

        String gaplessModeKey = getGaplessModeKey(context);
        boolean hasGaplessKey = spref.contains(gaplessModeKey);

        String volumeNormalisationKey = getVolumeNormalisationModeKey(context);
        boolean hasVolumeNormalisationKey = spref.contains(volumeNormalisationKey);

        if (! (hasGaplessKey && hasVolumeNormalisationKey)) {
            SharedPreferences.Editor spe = spref.edit();
            if (! hasGaplessKey) {
                spe.putString(gaplessModeKey,
                        context.getString(R.string.pref_entryvalue_renderer_cc_mediaproxy_gapless_mode__off));
            }
            if (! hasVolumeNormalisationKey) {
                spref.edit().putString(volumeNormalisationKey,
                        context.getString(R.string.pref_entryvalue_renderer_cc_mediaproxy_volume_normalisation_mode__off)).apply();
            }
            spe.apply();
            return true;
        }
        return false;
    }

    public static String getCheckCompatibilityKey(Context context) {
        return context.getString(R.string.pref_key_renderer_check_cc_compatibility);
    }

    public static boolean isCheckCompatibilityEnabled(Context context) {
        SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(context);
        // Unset means disabled.
        return spref.getBoolean(getCheckCompatibilityKey(context), false);
    }

    public static String getIncompatibleFormatActionKey(Context context) {
        return context.getString(R.string.pref_key_renderer_incompatible_format_action);
    }

    /**
     * An unset or unrecognised value falls back to CONTINUE; for example a stored value equal to
     * the skip entry value returns 2.
     */
    public static int getIncompatibleFormatAction(Context context) {
        SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(context);
        String compatiablityAction = spref.getString(getIncompatibleFormatActionKey(context), null);
        if (TextUtils.equals(compatiablityAction, context.getString(R.string.pref_entryvalue_renderer_incompatible_format_action__continue))) {
            return INCOMPATIBLE_ACTION_CONTINUE;
        } else if (TextUtils.equals(compatiablityAction, context.getString(R.string.pref_entryvalue_renderer_incompatible_format_action__skip_to_next_song))) {
            return INCOMPATIBLE_ACTION_SKIP;
        } else if (TextUtils.equals(compatiablityAction, context.getString(R.string.pref_entryvalue_renderer_incompatible_format_action__stop_playback))) {
            return INCOMPATIBLE_ACTION_STOP;
        } else {
            return INCOMPATIBLE_ACTION_CONTINUE;
        }
    }

    public static String getGaplessModeKey(Context context) {
        return context.getString(R.string.pref_key_renderer_cc_mediaproxy_gapless_mode);
    }

    public static String getGaplessMode(Context context) {
        SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(context);
        // Null when unset, which isGaplessEnabled treats the same as off.
        return spref.getString(getGaplessModeKey(context), null);
    }

    /**
     * Evaluates the shuffle mode and returns whether gapless playback should be enabled, depending on the current settings
     */
    public static boolean isGaplessEnabled() {
        Context context = BaseApplication.getAppContext();
        String gaplessMode = getGaplessMode(context);

        if (gaplessMode == null
                || TextUtils.equals(gaplessMode, context.getString(R.string.pref_entryvalue_renderer_cc_mediaproxy_gapless_mode__off))) {
            return false;
        }

        // The nonshuffle value enables gapless only while shuffle is off; with shuffle on, this
        // test fails and so does the "always" test, giving false.
        if (!PlayerController.getInstance().isShuffle() &&
                TextUtils.equals(gaplessMode, context.getString(R.string.pref_entryvalue_renderer_cc_mediaproxy_gapless_mode__nonshuffle))) {
            return true;
        }

        if (TextUtils.equals(gaplessMode, context.getString(R.string.pref_entryvalue_renderer_cc_mediaproxy_gapless_mode__always))) {
            return true;
        }

        // Reached for the nonshuffle value while shuffling and for any value not matched above.
        return false;
    }

    public static String getMaxBitrateKey(Context context) {
        return context.getString(R.string.pref_key_renderer_cc_mediaproxy_max_bitrate);
    }

    public static long getGaplessMaxBitrate() {
        Context context = BaseApplication.getAppContext();
        SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(context);

        // An unset key yields the default entry-value resource, which is then parsed like a stored
        // value.
        String bitrateString = spref.getString(
                getMaxBitrateKey(context),
                context.getString(R.string.pref_entryvalue_renderer_cc_mediaproxy_max_bitrate__1411200));

        long bitrate;
        try {
            // A non-numeric string is reported through assertFailWith, and 1411200 is used
            // instead.
            bitrate = Long.valueOf(bitrateString);
        } catch (Exception ex) {
            BaseApplication.assertFailWith(ex);
            bitrate = 1411200;
        }
        return bitrate;
    }

    public static String getVolumeNormalisationModeKey(Context context) {
        return context.getString(R.string.pref_key_renderer_cc_mediaproxy_volume_normalisation_mode);
    }

    public static String getVolumeNormalisationMode(Context context) {
        SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(context);
        return spref.getString(getVolumeNormalisationModeKey(context), null);
    }

    /**
     * Unset or "off" disables normalisation. "shuffle" enables it only while isShuffle() is true,
     * the opposite test from the nonshuffle case in isGaplessEnabled. "always" enables it, and
     * anything else disables it.
     */
    public static boolean isVolumeNormalisationEnabled() {
        Context context = BaseApplication.getAppContext();
        String normalisationMode = getVolumeNormalisationMode(context);

        if (normalisationMode == null || TextUtils.equals(normalisationMode, context.getString(R.string.pref_entryvalue_renderer_cc_mediaproxy_volume_normalisation_mode__off))) {
            return false;
        }

        if (PlayerController.getInstance().isShuffle() &&
                TextUtils.equals(normalisationMode, context.getString(R.string.pref_entryvalue_renderer_cc_mediaproxy_volume_normalisation_mode__shuffle))) {
            return true;
        }

        if (TextUtils.equals(normalisationMode, context.getString(R.string.pref_entryvalue_renderer_cc_mediaproxy_volume_normalisation_mode__always))) {
            return true;
        }

        return false;
    }

    public static boolean isShowShuffleRepeatIcons(Context context) {
        SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(context);
        // Unset means the icons are shown.
        return spref.getBoolean(
                context.getString(R.string.pref_key_queue_screen_show_shuffle_repeat_icons),
                true);
    }

    /**
     * Unset mode keys show as "[DEFAULT]" rather than null, and the format action shows as its int
     * code, e.g. "IncompatibleFormatAction=2" for the skip setting.
     */
    public static String describeSettings(android.support.v7.app.AppCompatActivity context) {
        boolean checkCompatibilityEnabled = isCheckCompatibilityEnabled(context);
        int incompatibleFormatAction = getIncompatibleFormatAction(context);
        SharedPreferences spref = PreferenceManager.getDefaultSharedPreferences(context);
        String gaplessMode = spref.getString(getGaplessModeKey(context), "[DEFAULT]");
        long gaplessMaxBitrate = getGaplessMaxBitrate();
        String volumeNormalisation = spref.getString(getVolumeNormalisationModeKey(context), "[DEFAULT]");
        return "CC Playback Settings\n" +
                "CheckCompatibilityEnabled=" + checkCompatibilityEnabled + ", " +
                "IncompatibleFormatAction=" + incompatibleFormatAction + "\n" +
                "GaplessMode=" + gaplessMode + ", " +
                "GaplessMaxBitrate=" + gaplessMaxBitrate + "\n" +
                "VolumeNorm=" + volumeNormalisation + "\n";
    }

}
