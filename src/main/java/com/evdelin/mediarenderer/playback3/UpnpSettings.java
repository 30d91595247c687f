/*
 * Reads and writes UPnP renderer settings: two global flags in the default shared preferences, and
 * a set of per-route values in the route settings preferences from RouteUtil. PrefStore stores
 * each per-route value under a key joined from a suffix such as "_gapless" and the route id. Each
 * matches* method rebuilds that key, so a changed preference key can be tested against one setting
 * of one route. resolveMaxVolume and applyDefaults write per-route values only when none is
 * stored, so existing values are kept. The describe* methods format the current values as text.
 */
package com.evdelin.mediarenderer.playback3;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;
import android.text.TextUtils;

import com.evdelin.app.BaseApplication;
import com.evdelin.mediarenderer.R;
import com.evdelin.mediarenderer.playback2.RouteUtil;
import com.evdelin.upnp.medialibrary.settings.UpnpCacheSettings;
import com.evdelin.upnp.util.DeviceIdentity2;
import com.evdelin.util2.PrefStore;

import org.jupnp.model.meta.RemoteDevice;

public class UpnpSettings {
    public static String getMultiCpModeKey(Context context) {
        return context.getString(R.string.pref_key_upnp_multi_cp_mode_enabled);
    }

    /**
     * Off by default; setMultiCpModeEnabled writes the same key through apply(), which saves the
     * change asynchronously.
     */
    public static boolean isMultiCpModeEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context
                .getString(R.string.pref_key_upnp_multi_cp_mode_enabled), false);
    }

    public static void setMultiCpModeEnabled(Context context, boolean enabled) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().putBoolean(context
                .getString(R.string.pref_key_upnp_multi_cp_mode_enabled), enabled).apply();
    }

    /**
     * On by default when never set.
     */
    public static boolean isIncompatibleAudioNotificationEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context
                .getString(
                        R.string.pref_key_upnp_show_incompatible_audio_format_notification),
                true);
    }

    public static boolean isRenderingEnabled(Context context) {
        return true;
    }

    public static void disableMultiCpMode(Context context) {
        setMultiCpModeEnabled(context, false);
    }

    /**
     * Removes the gapless, eventing, volume and duration_ta entries for deviceId through a single
     * editor, applied once at the end.
     */
    public static void clearDeviceSettings(Context context, String deviceId) {
        SharedPreferences prefs = RouteUtil.getRouteSettingsPrefs(context);

        SharedPreferences.Editor editor = prefs.edit();
        PrefStore.remove(editor, "_gapless", deviceId);
        PrefStore.remove(editor, "_eventing", deviceId);
        PrefStore.remove(editor, "_volume", deviceId);
        PrefStore.remove(editor, "_duration_ta", deviceId);
        editor.apply();
    }

    /**
     * prefId must equal the joined key exactly; TextUtils.equals treats a null prefId as a plain
     * mismatch.
     */
    public static boolean matchesGapless(String routeId, String prefId) {
        return TextUtils.equals(prefId, PrefStore.joinKey(
                "_gapless", routeId));
    }

    /**
     * Per-route defaults: gapless and duration_ta off, volume and eventing on, max volume -1.
     */
    public static boolean isGaplessEnabled(Context context, String routeId) {
        return PrefStore.getBoolean(RouteUtil.getRouteSettingsPrefs(context),
                "_gapless", routeId, false);
    }

    public static boolean matchesVolume(String routeId, String prefId) {
        return TextUtils.equals(prefId, PrefStore.joinKey(
                "_volume", routeId));
    }

    public static boolean isVolumeEnabled(Context context, String routeId) {
        return PrefStore.getBoolean(RouteUtil.getRouteSettingsPrefs(context),
                "_volume", routeId, true);
    }

    public static boolean matchesMaxVolume(String routeId, String prefId) {
        return TextUtils.equals(prefId, PrefStore.joinKey(
                "_max_volume", routeId));
    }

    /**
     * Gives -1 when nothing is stored, and resolveMaxVolume treats any negative value as not
     * configured.
     */
    public static int getMaxVolume(Context context, String routeId) {
        return PrefStore.getInt(RouteUtil.getRouteSettingsPrefs(context),
                "_max_volume", routeId, -1);
    }

    public static boolean matchesEventing(String routeId, String prefId) {
        return TextUtils.equals(prefId, PrefStore.joinKey(
                "_eventing", routeId));
    }

    public static boolean isEventingEnabled(Context context, String routeId) {
        return PrefStore.getBoolean(RouteUtil.getRouteSettingsPrefs(context),
                "_eventing", routeId, true);
    }

    public static boolean matchesDurationTa(String routeId, String prefId) {
        return TextUtils.equals(prefId, PrefStore.joinKey(
                "_duration_ta", routeId));
    }

    public static boolean isDurationTa(Context context, String routeId) {
        return PrefStore.getBoolean(RouteUtil.getRouteSettingsPrefs(context),
                "_duration_ta", routeId, false);
    }

    public static void setDurationTa(Context context, String routeId, boolean value) {
        PrefStore.putBoolean2(RouteUtil.getRouteSettingsPrefs(context),
                "_duration_ta", routeId, value);
    }

    public static void setMaxVolume(Context context, String routeId, int value) {
        PrefStore.putInt2(RouteUtil.getRouteSettingsPrefs(context),
                "_max_volume", routeId, value);
    }

    // Guess max volume if user has not configured it.
    public static int resolveMaxVolume(
            Context context, String routeId, int safeMinVol, int minVol, int maxVol) {
        // Requires a zero minimum, a positive maximum and a non-negative safe volume; otherwise it
        // reports an assertion failure and returns -1 without touching storage.
        if (safeMinVol < 0 || maxVol <= 0 || minVol != 0) {
            BaseApplication.assertFail();
            return -1;
        }

        // Apply user preference volume, if configured
        int pref = getMaxVolume(context, routeId);
        if (pref >= 0) {
            return pref;
        }

        // Integer percentage of the range, then mapped to a cap: below 10 gives 20, below 15 gives
        // 30, below 25 gives 50, below 38 gives 75, otherwise 100. Example: safeMinVol 12 and
        // maxVol 60 give 1200 / 60 = 20, which maps to 50.
        int relVol = safeMinVol * 100 / maxVol;
        int newVol = (relVol < 10) ? 20 :
                (relVol < 15) ? 30 :
                        (relVol < 25) ? 50 :
                                (relVol < 38) ? 75 :
                                        100;

        // The guess is stored, so later calls return it from the preference branch above instead
        // of computing it again.
        setMaxVolume(context, routeId, newVol);

        return newVol;
    }

    public static String describeSettings(Context context) {
        return "UPnP Settings\n" +
                "CacheConnection=" + UpnpCacheSettings.isCacheConnectionInfo(context) +
                ", RenderingEnabled=" + UpnpSettings.isRenderingEnabled(context) +
                ", MCPMode=" + UpnpSettings.isMultiCpModeEnabled(context) +
                "\n";
    }

    /**
     * A null routeId gives a fixed line instead of building keys from null.
     */
    public static String describeDeviceSettings(Context context, String routeId) {
        if (routeId == null) {
            return "UPnP Renderer Settings: deviceId=null\n";
        }
        return "UPnP Renderer Settings (" + routeId + "): " +
                "Gapless=" + UpnpSettings.isGaplessEnabled(context, routeId) +
                ", Eventing=" + UpnpSettings.isEventingEnabled(context, routeId) +
                ", Force=" + UpnpSettings.isDurationTa(context, routeId) +
                ", Volume=" + UpnpSettings.isVolumeEnabled(context, routeId) +
                ", VolumeMax=" + UpnpSettings.getMaxVolume(context, routeId) +
                "\n";
    }

    /**
     * Computed in long arithmetic and boxed as a Long: 2147483646.
     */
    public static Long getMaxDuration() {
        return Integer.MAX_VALUE - 1L;
    }

    /**
     * Only devices matched by the DeviceIdentity2 check get defaults: duration_ta on and a max
     * volume of 50, each written only when the route has no stored value, so any existing value
     * stays.
     */
    public static void applyDefaults(Context context, RemoteDevice device, String routeId) {
        if (DeviceIdentity2.isBoseSoundtouch(device)) {
            SharedPreferences prefs = RouteUtil.getRouteSettingsPrefs(context);
            if (!PrefStore.contains(prefs, "_duration_ta", routeId)) {
                setDurationTa(context, routeId, true);
            }
            if (!PrefStore.contains(prefs, "_max_volume", routeId)) {
                setMaxVolume(context, routeId, 50);
            }
        }
    }
}
