package com.evdelin.preference;

import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * Extension of {@link android.support.v7.preference.PreferenceFragmentCompat}
 * that provides a simple way to update preference summary texts to display the
 * current value.
 */
public abstract class SummaryPreferenceFragment extends android.support.v7.preference.PreferenceFragmentCompat
        implements Preference.OnPreferenceChangeListener {

    /**
     * Sets up the summary up to update when the fragment or when it is changed.
     *
     * @param pref Preference
     */
    protected void initSummary(Preference pref) {
        // Done before the check box early return, so every preference passed in gets this call.
        pref.setOnPreferenceChangeListener(this);
        if (pref instanceof CheckBoxPreference)
            return; // Will listen to checked state, not summary field for display.

        // Set the summary to reflect the new value.
        SharedPreferences sp = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(pref.getContext());
        // Check boxes returned above, so boolean values are never read as strings here; a missing
        // key gives "".
        String initValue = sp.getString(pref.getKey(), "");
        applyValue(pref, initValue, true);
    }

    /**
     * Sets up the summary up to update when the fragment or when it is changed.
     *
     * @param pref  Preference
     * @param value Preference value
     */
    protected void applySummary(Preference pref, String value) {
        pref.setOnPreferenceChangeListener(this);
        // A null value leaves the summary unchanged, but the registration above has already
        // happened.
        if (value == null) return;

        if (pref instanceof CheckBoxPreference)
            return; // Will listen to checked state, not summary field for display.

        applyValue(pref, value, true);
    }

    /**
     * Sets the checked state of the {@link CheckBoxPreference} associated with the specified preferenceKey.
     *
     * @param preferenceKey    String resource id of the preference key.
     * @param checked          Checked state
     */
    protected void setCheckBoxChecked(int preferenceKey, boolean checked) {
        // With no activity the key string cannot be resolved, so the call does nothing.
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        Preference pref = findPreference(activity.getString(preferenceKey));
        // Also covers a key that matches no preference, since null is not an instance.
        if (!(pref instanceof CheckBoxPreference)) return;

        ((CheckBoxPreference) pref).setChecked(checked);
        pref.setOnPreferenceChangeListener(this);
    }

    /**
     * Triggered when value is changed to ensure summary is updated.
     *
     * @param pref     Preference
     * @param newValue New value
     * @return boolean
     */
    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {
        // applyValue always returns true, so every change is accepted.
        return applyValue(pref, newValue, false);
    }

    /**
     * Applied when a preference changes to update the summary.
     * @param pref Preference
     * @param value  From {@link Object}
     * @return boolean
     */
    public boolean applyValue(Preference pref, Object value, boolean isInit) {
        // The value must be non-null. initSummary and applySummary ensure this, but onPreferenceChange(Preference,
        // Object) passes newValue unchecked.
        String stringValue = value.toString();
        if (pref instanceof ListPreference) {
            // The summary becomes null when the value matches no list entry.
            pref.setSummary(getListEntry(((ListPreference) pref), stringValue));
        } else if (pref instanceof CheckBoxPreference) {
            // Don't set summary
        } else {
            pref.setSummary(stringValue);
        }
        // isInit does not change the result.
        return true;
    }

    /**
     * Returns the {@link ListPreference} entry value as a string.
     *
     * @param pref  Preference
     * @param value Value
     * @return String (may be null)
     */
    protected String getListEntry(ListPreference pref, Object value) {
        // A negative index means no match and yields null instead of indexing out of range.
        int index = pref.findIndexOfValue(value == null ? null : value.toString());
        CharSequence sequence = (index >= 0 ? pref.getEntries()[index] : null);
        return sequence == null ? null : sequence.toString();
    }
}
