package com.evdelin.util2;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Base class for a object that saves map values, such as preferences
 */
public class PrefsOwner {

    private Context appContext;
    private String prefsName;

    /**
     * Keeps only the application context, so holding this object never retains an Activity.
     * Preferences are looked up by name on each call.
     */
    protected PrefsOwner(Context context, String prefsName) {
        this.appContext = context.getApplicationContext();
        this.prefsName = prefsName;
    }

    public Context getAppContext() {
        return appContext;
    }

    protected SharedPreferences getPrefs(Context context) {
        return PrefStore.getPrefs(context, prefsName);
    }
}
