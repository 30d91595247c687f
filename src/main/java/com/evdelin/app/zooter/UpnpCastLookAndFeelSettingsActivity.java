/*
 * Look-and-feel settings screen that builds its toolbar layout through the base class helper,
 * hosts LookAndFeelSettingsFragment, and logs a screen view on each resume.
 */
package com.evdelin.app.zooter;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.evdelin.activity.ThemedActivity;
import com.evdelin.app.radio.R;
import com.evdelin.util2.Analytics;

public class UpnpCastLookAndFeelSettingsActivity extends ThemedActivity {

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // onCreate calls setUpLayout from ThemedActivity instead of calling super.onCreate
        // directly, and the lint check for the missing super call is suppressed for that reason.
        super.setUpLayout(savedInstanceState, R.layout.activity_lookand_feel_settings,
                R.id.toolbar, R.string.activity_title_upnpcast_app_lookandfeel_settings, false);

        // The fragment is added only when there is no saved state, so restored instances keep
        // their existing fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.upnpcast_activity_lookandfeel_settings_fragment, new LookAndFeelSettingsFragment())
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics analytics = Analytics.create(this);
        analytics.logScreen("LookAndFeelSettings");
    }

}
