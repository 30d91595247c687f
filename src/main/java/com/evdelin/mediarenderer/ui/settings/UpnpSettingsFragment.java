/*
 * Loads the general UPnP preferences and gives two items click actions: one opens the UPnP
 * settings help page, and the other opens the playback devices screen. Both handlers act only
 * while the fragment still has an activity, and both return false.
 */
package com.evdelin.mediarenderer.ui.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.preference.Preference;

import com.evdelin.activity.HelpActivity;
import com.evdelin.browse.BaseMusicApplication;
import com.evdelin.mediarenderer.R;
import com.evdelin.preference.SummaryPreferenceFragment;

public class UpnpSettingsFragment extends SummaryPreferenceFragment {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.upnp_preferences);

        Preference infoPreference = findPreference(getString(R.string.pref_upnp_settings_help));
        infoPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                android.support.v4.app.FragmentActivity activity = getActivity();
                if (activity != null) {
                    showHelp(activity);
                }
                return false;
            }
        });

        Preference rendererSpecificPreference = findPreference(getString(R.string.pref_key_upnp_renderer_specific));
        rendererSpecificPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                android.support.v4.app.FragmentActivity activity = getActivity();
                if (activity != null) {
                    BaseMusicApplication.openPlaybackDevices(activity, 2);
                }
                return false;
            }
        });
    }

    /**
     * Static so other screens can open the same help page with any Context.
     */
    public static void showHelp(Context context) {
        HelpActivity.start(context, "help/upnp_settings.html");
    }
}
