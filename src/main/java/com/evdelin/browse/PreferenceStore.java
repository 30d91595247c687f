/*
 * Keeps one container's preference values in its own SharedPreferences file, using a
 * PreferenceSchema for keys, defaults and label-to-value translation. Enabling fills each missing
 * key with its first listed value and then sets the __IS_ON__ flag; the constructor does this when
 * the schema is enabled. setValue reports whether it changed anything.
 */
package com.evdelin.browse;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.evdelin.app.BaseApplication;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class PreferenceStore {
    final String prefsName;
    final Context context;
    final PreferenceSchema schema;

    public PreferenceStore(Context context, String prefsName, PreferenceSchema schema) {
        this.context = context;
        // The prefix keeps each container's file separate: a name of radio becomes the file
        // mlf_container_prefs_radio.
        this.prefsName = "mlf_container_prefs_" + prefsName;
        this.schema = schema;

        // Runs on each construction, but applyDefaults only fills keys with no stored value, so
        // existing choices survive.
        if (this.schema.isEnabled()) {
            enable();
        }
    }

    private void applyDefaults() {
        Set<Map.Entry<String, PreferenceSchema.PreferenceDefinition>> entrySet = schema.getEntries();
        for (Map.Entry<String, PreferenceSchema.PreferenceDefinition> pair : entrySet) {
            String key = pair.getKey();
            PreferenceSchema.PreferenceDefinition definition = pair.getValue();

            if (definition.type == PreferenceSchema.PreferenceType.SINGLE_SELECT_LIST) {
                List<String> options = definition.values;

                // An empty value list is skipped, leaving its key unset.
                if (options.size() > 0) {
                    if (getValue(key) == null) {
                        setValue(key, options.get(0));
                    }
                }
            } else {
                BaseApplication.assertFail();
            }
        }
    }

    public void enable() {
        applyDefaults();
        // Defaults are written before the flag is set.
        getPrefs().edit().putBoolean("__IS_ON__", true).apply();
    }

    public void disable() {
        getPrefs().edit().putBoolean("__IS_ON__", false).apply();
    }

    public boolean isEnabled() {
        // Returns false when the flag was never written, and also after clearAll, which removes
        // the flag along with every value.
        return getPrefs().getBoolean("__IS_ON__", false);
    }

    public boolean selectOption(String key, String label) {
        PreferenceSchema.PreferenceDefinition definition = schema.getDefinition(key);
        if (definition == null) {
            BaseApplication.assertFail();
            return false;
        }

        // Turns the label into its stored value; an unknown key or label asserts and returns false
        // without writing.
        String value = definition.labelToValue(label);
        if (value == null) {
            BaseApplication.assertFail();
            return false;
        }

        return setValue(key, value);
    }

    public boolean setValue(String key, String newValue) {
        // Skip the write when the stored value is unchanged
        String current = getPrefs().getString(key, null);
        // TextUtils.equals treats two nulls as equal, so writing null to a missing key also
        // returns false.
        if (TextUtils.equals(current, newValue)) {
            return false;
        }

        getPrefs().edit().putString(key, newValue).apply();
        return true;
    }

    public String getDisplayValue(String key) {
        String value = getValue(key);
        if (value == null) {
            return null;
        }

        PreferenceSchema.PreferenceDefinition definition = schema.getDefinition(key);
        if (definition == null) {
            return null;
        }

        // Translates the stored value back to its label; returns null when the key is unset,
        // unknown to the schema or holds a value not in the list.
        return definition.valueToLabel(value);
    }

    public String getValue(String key) {
        return getPrefs().getString(key, null);
    }

    public void clearAll() {
        getPrefs().edit().clear().apply();
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public String getDefaultValue(String key) {
        PreferenceSchema.PreferenceDefinition definition = schema.getDefinition(key);
        if (definition == null) {
            return null;
        }

        // Returns the first entry of the labels list, which is the first value when no labels were
        // given.
        List<String> options = definition.getLabels();
        if (options.size() < 1) {
            return null;
        }
        return options.get(0);
    }
}
