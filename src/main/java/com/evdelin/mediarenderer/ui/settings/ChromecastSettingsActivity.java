/*
 * Hosts ChromecastSettingsFragment under a toolbar with an up button and a fixed title, and logs a
 * screen view to analytics on each resume.
 */
package com.evdelin.mediarenderer.ui.settings;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.evdelin.mediarenderer.R;
import com.evdelin.util2.Analytics;

public class ChromecastSettingsActivity extends com.evdelin.activity.ThemedActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chromecast_settings_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.activity_title_chromecast_settings);
        }

        // Adds the fragment only on first creation; after recreation the fragment manager restores
        // the existing one, so adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.chromecast_settings_fragment, new ChromecastSettingsFragment())
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so returning from another screen logs another view.
        Analytics analytics = Analytics.create(this);
        analytics.logScreen("ChromecastSettings");
    }
}
