/*
 * Settings screen that shows LastFmSettingsFragment under a toolbar with up navigation, and logs a
 * screen view each time it resumes.
 */
package com.evdelin.app.zooter;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.evdelin.activity.ThemedActivity;
import com.evdelin.app.radio.R;
import com.evdelin.util2.Analytics;

public class UpnpCastGeneralSettingsActivity extends ThemedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.zmp_general_settings_titlecase);
        }

        // The fragment is added only on a fresh start; after recreation the FragmentManager
        // restores it, and adding it again would give a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.upnpcast_activity_general_settings_fragment, new LastFmSettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FragmentManager fm = getSupportFragmentManager();
        int id = item.getItemId();

        // Home is consumed here (returns true) and finishes the activity only when the back stack is empty.
        if (id == android.R.id.home) {
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            } else {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics analytics = Analytics.create(this);
        // Logged on every resume, so returning from another screen counts as another view.
        analytics.logScreen("GeneralSettings");
    }
}
