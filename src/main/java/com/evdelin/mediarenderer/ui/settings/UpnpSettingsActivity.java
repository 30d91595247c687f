/*
 * Hosts UpnpSettingsFragment under a toolbar with an up button and a fixed title, and logs a
 * screen view on each resume. The up button steps back through the fragment back stack before
 * finishing the activity.
 */
package com.evdelin.mediarenderer.ui.settings;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.evdelin.upnp.R;
import com.evdelin.util2.Analytics;

public class UpnpSettingsActivity extends com.evdelin.activity.ThemedActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upnp_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.activity_title_upnpcast_app_upnp_settings);
        }

        // Adds the fragment only on first creation; the fragment manager restores it after
        // recreation, so adding it again would duplicate it.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.activity_upnp_settings_fragment, new UpnpSettingsFragment())
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Analytics analytics = Analytics.create(this);
        // Logged on every resume, including returns from other screens.
        analytics.logScreen("UpnpSettings");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Pops a back stack entry if there are any, and otherwise closes the activity;
                // either way the item is consumed.
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    fragmentManager.popBackStack();
                }
                else {
                    finish();
                }

                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }
}
