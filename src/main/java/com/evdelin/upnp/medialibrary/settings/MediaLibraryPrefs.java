/*
 * Reads and writes media-library settings. A per-device sort method for album tracks is stored
 * through PrefStore under a fixed key together with the device id. A global flag that turns UPnP
 * servers on or off lives in the default shared preferences.
 */
package com.evdelin.upnp.medialibrary.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;
import android.text.TextUtils;

import com.evdelin.media.model.DeviceId;
import com.evdelin.upnp.R;
import com.evdelin.util2.PrefStore;

public class MediaLibraryPrefs {
    public static String getSortMethod(Context context, DeviceId deviceId) {
        String defVal = context.getString(R.string.pref_entryvalue_sort_method_for_album_tracks__serversortbytracknum);
        // A device that never had a value saved gets the server-sort-by-track-number entry value.
        return PrefStore.getStringFromContext(context, "usu_kpfsofatc", deviceId.toString(), defVal);
    }

    public static void setSortMethod(Context context, DeviceId did, String val) {
        PrefStore.putString3(context, "usu_kpfsofatc", did.toString(), val);
    }

    /**
     * Compares the stored string with the three entry-value resources and maps them to 1, 2 or 3.
     * Any value that matches none of them gives 1, the same as the default.
     */
    public static int getSortMethodIndex(Context context, DeviceId did) {
        String val = getSortMethod(context, did);
        if (TextUtils.equals(val, context.getString(R.string.pref_entryvalue_sort_method_for_album_tracks__serversortbytracknum))) {
            return 1;
        }
        if (TextUtils.equals(val, context.getString(R.string.pref_entryvalue_sort_method_for_album_tracks__serverdefault))) {
            return 2;
        }
        if (TextUtils.equals(val, context.getString(R.string.pref_entryvalue_sort_method_for_album_tracks__clientsort))) {
            return 3;
        }
        return 1;
    }

    public static boolean isServersEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.pref_key_upnp_servers_enabled);
        // Servers count as enabled until this key has been written.
        return prefs.getBoolean(key, true);
    }

    public static void setServersEnabled(Context context, boolean enabled) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // apply() writes to disk asynchronously, but isServersEnabled sees the new value at once.
        prefs.edit().putBoolean(
                context.getString(R.string.pref_key_upnp_servers_enabled),
                enabled)
                .apply();
    }
}
