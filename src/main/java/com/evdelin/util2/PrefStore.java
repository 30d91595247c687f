/*
 * Static helpers over SharedPreferences that namespace every key as tag + "-" + key, so callers
 * can keep values for many tags in one preferences file. The Context overloads open the default
 * shared preferences and delegate to the SharedPreferences overloads. Every write goes through
 * edit().apply(). getPrefs opens a separate, private file named after the package.
 */
package com.evdelin.util2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

@SuppressWarnings({"WeakerAccess", "UnusedReturnValue", "unused"})
public class PrefStore {

    public PrefStore() {
    }

    // For example, tag "player" and key "volume" give "player-volume"; tag "a-b" with key "c" and
    // tag "a" with key "b-c" both map to "a-b-c".
    public static String joinKey(String tag, String key){
        return tag + "-" + key;
    }

    // ================================================================
    // STRING
    // ================================================================

    public static void putString3(Context context, String tag, String key, String value) {
        SharedPreferences out = PreferenceManager.getDefaultSharedPreferences(context);
        putString2(out, tag, key, value);
    }

    public static void putString2(SharedPreferences out, String tag, String key, String value) {
        String joinedKey = joinKey(tag, key);
        // apply() updates the in-memory values at once, writes to disk in the background and
        // reports no failure.
        out.edit().putString(joinedKey, value).apply();
    }

    public static String getString4(Context context, String tag, String key) {
        // Returns null when the joined key is absent.
        return getString3(context, tag, key, null);
    }

    public static String getString3(Context context, String tag, String key, String missingValue) {
        SharedPreferences source = PreferenceManager.getDefaultSharedPreferences(context);
        return getString2(source, tag, key, missingValue);
    }

    public static String getString2(SharedPreferences prefs, String tag, String key, String missingValue) {
        String joinedKey = joinKey(tag, key);
        // The default is returned only when the joined key is absent; a non-String value stored
        // under it makes getString throw ClassCastException.
        return prefs.getString(joinedKey, missingValue);
    }

    // Same result as getString3, with the lookup done inline.
    public static String getStringFromContext(Context context, String tag, String key, String missingValue) {
        String joinedKey = joinKey(tag, key);
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        return p.getString(joinedKey, missingValue);
    }


    // ================================================================
    // BOOLEAN
    // ================================================================

    public static boolean getBoolean(SharedPreferences p, String tag , String key, boolean missingValue) {
        String joinedKey = joinKey(tag, key);
        // The default applies only when the key is absent, not when it holds false.
        boolean result = p.getBoolean(joinedKey, missingValue);
        return result;
    }

    public static void putBoolean2(SharedPreferences prefs, String tag , String key, boolean value) {
        String joinedKey = joinKey(tag, key);
        prefs.edit().putBoolean(joinedKey, value).apply();
    }

    // ================================================================
    // INT
    // ================================================================

    public static int getInt(SharedPreferences p, String tag, String key, int missingValue) {
        String joinedKey = joinKey(tag, key);
        int result = p.getInt(joinedKey, missingValue);
        return result;
    }

    public static void putInt2(SharedPreferences prefs, String tag, String key, int value) {
        String joinedKey = joinKey(tag, key);
        // The value is stored under the joined key, so getInt must be called with the same tag and
        // key to read it back.
        prefs.edit().putInt(joinedKey, value).apply();
    }


    // ================================================================
    // MISC
    // ================================================================

    public static boolean contains(SharedPreferences p, String tag, String key) {
        String joinedKey = joinKey(tag, key);
        // Checks presence only, whatever the stored type.
        return p.contains(joinedKey);
    }

    public static void remove(SharedPreferences.Editor editor, String group, String key) {
        // Only stages the removal on the caller's editor; nothing changes until the caller calls
        // apply() or commit() on it.
        editor.remove(joinKey(group, key));
    }


    public static SharedPreferences getPrefs(Context context, String prefsName) {
        // For a package "org.sample" and prefsName "state" this opens the private file
        // "org.sample_state", separate from the default preferences used above.
        return context.getSharedPreferences(context.getPackageName() + "_" + prefsName,
                Context.MODE_PRIVATE);
    }


}
