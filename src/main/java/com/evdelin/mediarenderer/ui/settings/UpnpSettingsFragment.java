package com.evdelin.mediarenderer.ui.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.preference.Preference;

import com.evdelin.activity.HelpActivity;
import com.evdelin.browse.BaseMusicApplication;
import com.evdelin.mediarenderer.R2;
import com.evdelin.preference.SummaryPreferenceFragment;

public class UpnpSettingsFragment extends SummaryPreferenceFragment {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        e(R2.XmlRes.upnp_preferences);

        // This preference must exist in the XML, or the next call throws a NullPointerException.
        Preference infoPreference = a(a(R2.StringRes.pref_upnp_settings_help));
        infoPreference.a(new Preference.c_2() {
            @Override
            public boolean a(Preference preference) {
                android.support.v4.app.j activity = t();
                if (activity != null) {
                    showHelp(activity);
                }
                return false;
            }
        });

        // Like the help entry, this lookup has no null check.
        Preference rendererSpecificPreference = a(a(R2.StringRes.pref_key_upnp_renderer_specific));
        rendererSpecificPreference.a(new Preference.c_2() {
            @Override
            public boolean a(Preference preference) {
                android.support.v4.app.j activity = t();
                if (activity != null) {
                    BaseMusicApplication.openPlaybackDevices(activity, 2);
                }
                return false;
            }
        });
    }

    /**
     * Static, so other screens can open the same help page without this fragment.
     */
    public static void showHelp(Context context) {
        HelpActivity.start(context, "help/upnp_settings.html");
    }
}
