/*
 * Stores and reads a descriptor URL per device UDN through PrefStore, and reads the
 * connection-info caching switch from the default shared preferences, where an unset value counts
 * as true.
 */
package com.evdelin.upnp.medialibrary.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

import com.evdelin.app.BaseApplication;
import com.evdelin.upnp.R;
import com.evdelin.util2.PrefStore;

public class UpnpCacheSettings {

    public static void setDescriptorUrl(Context context, String udn, String descriptorUrl) {
        PrefStore.putString3(
                context,
                "_usu_udn_descriptor_url",
                udn,
                descriptorUrl);
    }

    public static String getDescriptorUrl(Context context, String udn) {
        return PrefStore.getString4(
                context,
                "_usu_udn_descriptor_url",
                udn);
    }


    public static boolean isCacheConnectionInfo(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(R.string.pref_key_upnp_cache_connection_info2);
        return prefs.getBoolean(key, true);
    }

    /**
     * Same check as isCacheConnectionInfo, using the application context so the caller needs no
     * Context of its own.
     */
    public static boolean isCacheConnectionInfoEnabled() {
        return isCacheConnectionInfo(BaseApplication.getAppContext());
    }

    /**
     * Returns a constant false, whatever the two preferences above hold.
     */
    public static boolean isCacheSupported(){
        return false;
    }
}
