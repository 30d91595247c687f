/*
 * Hosts QueueSettingsFragment under a toolbar with an up button and a fixed title, and logs a
 * screen view on each resume. The up button steps back through the fragment back stack before
 * finishing the activity.
 */
package com.evdelin.mediarenderer.ui.settings;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.evdelin.activity.ThemedActivity;
import com.evdelin.mediarenderer.R;
import com.evdelin.util2.Analytics;

public class QueueSettingsActivity extends ThemedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_queue_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.activity_title_queue_settings);
        }

        // Adds the fragment only on first creation; on recreation the fragment manager restores
        // the existing one, and a second add would duplicate it.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.activity_queue_settings_fragment, new QueueSettingsFragment())
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Logged on every resume, including returns from other screens.
        Analytics analytics = Analytics.create(this);
        analytics.logScreen("QueueSettings");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Up pops one entry when the back stack has any, and otherwise closes the
                // activity.
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    fragmentManager.popBackStack();
                }
                else {
                    finish();
                }

                // Returning true consumes the home item.
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }
}
