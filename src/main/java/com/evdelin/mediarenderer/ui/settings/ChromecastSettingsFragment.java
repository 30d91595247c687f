/*
 * Shows the Chromecast settings screen from an XML resource and keeps each watched preference's
 * summary in step with its stored value. initPreference registers the fragment as change listener
 * and immediately runs handlePreferenceChange with the stored value and isStart true, so summaries
 * are correct on first display. Later user changes go through onPreferenceChange with isStart
 * false. Two preferences also request a do-not-show-again dialog when clicked, and a help entry
 * opens a help page.
 */
package com.evdelin.mediarenderer.ui.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

import com.evdelin.activity.HelpActivity;
import com.evdelin.dialog.DontShowAgainDialog;
import com.evdelin.mediarenderer.R;
import com.evdelin.util.PromptQueue;
import com.evdelin.util2.Analytics;

public class ChromecastSettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Every key looked up below must exist in this resource, since findPreference returns null
        // otherwise and the calls that follow would throw.
        addPreferencesFromResource(R.xml.chromecast_preferences);

        initPreference(findPreference(getString(R.string.pref_key_renderer_incompatible_format_action)));

        Preference gaplessModePreference = findPreference(getString(R.string.pref_key_renderer_cc_mediaproxy_gapless_mode));
        initPreference(gaplessModePreference);
        // Returning false keeps the preference's normal click handling, so the list still opens
        // after the dialog is requested.
        gaplessModePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FragmentActivity activity = getActivity();
                if (activity instanceof AppCompatActivity) {
                    // The string tag identifies this dialog for its do-not-show-again choice, so
                    // each preference keeps its own separate choice.
                    DontShowAgainDialog.show((AppCompatActivity)activity,
                            "ChromecastSettingsFragment.GaplessModeClick",
                            R.string.chromecast_settings_cc_mediaproxy_gapless_click_message);
                }

                return false;
            }
        });

        initPreference(findPreference(getString(R.string.pref_key_renderer_cc_mediaproxy_max_bitrate)));

        Preference normPreference = findPreference(getString(R.string.pref_key_renderer_cc_mediaproxy_volume_normalisation_mode));
        initPreference(normPreference);
        normPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FragmentActivity activity = getActivity();
                if (activity instanceof AppCompatActivity) {
                    DontShowAgainDialog.show((AppCompatActivity)activity,
                            "ChromecastSettingsFragment.VolumeNormClick",
                            R.string.chromecast_settings_volume_norm_click_message);
                }

                return false;
            }
        });

        // Help opens only while the fragment is attached to an activity.
        findPreference(getString(R.string.pref_chromecast_settings_help_key)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    showHelp(activity);
                }

                return false;
            }
        });
    }

    /**
     * The stored value is read as a String, with "" when unset; "" matches no list entry, so a
     * list preference then keeps its existing summary.
     */
    private void initPreference(Preference preference) {
        preference.setOnPreferenceChangeListener(this);

        // Trigger the listener immediately with the preference's current value.
        handlePreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                .getString(preference.getKey(), ""), true);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        return handlePreferenceChange(preference, value, false);
    }

    /**
     * Returns true to accept a change, or false to reject it when the fragment has no activity.
     * Example: for a list with values "a","b" and entries "Alpha","Beta", the value "b" gives
     * index 1 and the summary "Beta", while a value not in the list gives -1 and leaves the
     * summary unchanged. For the max bitrate list, the entry is inserted into a formatted message
     * instead of being shown alone.
     */
    public boolean handlePreferenceChange(Preference preference, Object value, boolean isStart) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }

        // value must not be null; initPreference supplies "" for missing values.
        String stringValue = value.toString();

        if (preference instanceof ListPreference) {
            // For list preferences, look up the correct display value in
            // the preference's 'entries' list.
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(stringValue);

            // Set the summary to reflect the new value.
            if (index >= 0) {
                CharSequence listItemValue = listPreference.getEntries()[index];

                if (preference.getKey().equals(getString(R.string.pref_key_renderer_cc_mediaproxy_max_bitrate)) &&
                        getActivity() != null) {
                    listItemValue = activity.getString(R.string.zmp_songs_greater_than_x_will_not_play_gapless,
                            listItemValue);
                }
                preference.setSummary(listItemValue);
            }
        } else {
            // For all other preferences, set the summary to the value's
            // simple string representation.
            preference.setSummary(stringValue);
        }

        // Only the gapless mode preference triggers the side effects below.
        boolean isGaplessModePreference = preference.getKey().equals(getString(R.string.pref_key_renderer_cc_mediaproxy_gapless_mode));

        // Skipped for the initial summary pass, so opening the screen does not count as a change.
        if (!isStart) {
            if (isGaplessModePreference) {
                // A real change to gapless mode marks a pending prompt in the shared PromptQueue.
                PromptQueue.getInstance().markPending(1);
            }

            boolean isVolumeNormPreference = !isGaplessModePreference &&
                    preference.getKey().equals(getString(R.string.pref_key_renderer_cc_mediaproxy_volume_normalisation_mode));

            if (isVolumeNormPreference) {
                // Nothing here yet.
            }
        }

        // Unlike the prompt above, this runs for the initial pass as well as for changes.
        if (isGaplessModePreference) {
            Analytics analytics = Analytics.create(getActivity());
            recordSettingsEvent(analytics, stringValue);
        }

        return true;
    }

    public static void recordSettingsEvent(Analytics analytics, String mode) {
    }

    /**
     * Static so that other screens can open the same help page with any Context.
     */
    public static void showHelp(Context context) {
        HelpActivity.start(context, "help/chromecast_settings.html");
    }
}
