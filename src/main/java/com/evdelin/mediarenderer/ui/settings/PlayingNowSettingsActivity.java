/*
 * Hosts PlayingNowSettingsFragment under a toolbar with an up button and logs a screen view on
 * each resume. The up button steps back through the fragment back stack before leaving the
 * activity.
 */
package com.evdelin.mediarenderer.ui.settings;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.evdelin.activity.ThemedActivity;
import com.evdelin.mediarenderer.R;
import com.evdelin.util2.Analytics;

public class PlayingNowSettingsActivity extends ThemedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playing_now_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Adds the fragment only on first creation; on recreation the fragment manager restores
        // the existing one.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.activity_playing_now_settings_fragment, new PlayingNowSettingsFragment())
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Analytics analytics = Analytics.create(this);
        analytics.logScreen("PlayingNowSettings");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Up pops a fragment when the back stack has any entries, such as a nested
                // preference screen, and finishes the activity only when the stack is empty.
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    fragmentManager.popBackStack();
                }
                else {
                    finish();
                }

                // Consumes the home item so the superclass does not handle it as well.
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }
}
