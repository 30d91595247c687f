/*
 * Shows the look-and-feel preferences, keeps the theme preference's summary current, opens a help
 * page, and recreates the activity when a theme value is applied. openHelp is static, so it can be
 * called without an instance of this fragment.
 */
package com.evdelin.app.zooter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.Preference;

import com.evdelin.activity.HelpActivity;
import com.evdelin.app.radio.R;
import com.evdelin.preference.SummaryPreferenceFragment;
import com.evdelin.util2.Analytics;

public class LookAndFeelSettingsFragment extends SummaryPreferenceFragment {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.upnpcast_lookandfeel_preferences);

        Preference pref;
        pref = findPreference(getString(R.string.pref_theme_key));
        // The theme preference gets its summary from the base fragment's summary handling.
        initSummary(pref);

        Preference pref_help = findPreference(getString(R.string.pref_upnpcast_app_lookandfeel_help));
        pref_help.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    openHelp(activity);
                }

                // Returning false leaves the click unconsumed, so default preference handling
                // still runs after the help page opens.
                return false;
            }
        });
    }

    @Override
    public boolean applyValue(Preference pref, Object value, boolean sticky) {
        super.applyValue(pref, value, sticky);

        // Only non-sticky applications of the theme key have side effects: the activity is
        // recreated so the new theme takes effect, and the value is recorded as analytics user
        // property experiment3, e.g. value "dark" gives "theme_dark" and a null value gives
        // "theme_null".
        if (!sticky && pref.getKey().equals(getString(R.string.pref_theme_key))) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.recreate();
            }

            String valueString = value == null ? "null" : value.toString();
            Analytics.create(getActivity()).setUserProperty2("experiment3", "theme_" + valueString);
        }

        // Reports true whatever the base call returned.
        return true;
    }

    public static void openHelp(Context context) {
        HelpActivity.start(context, "help/look_and_feel_settings.html");
    }
}
