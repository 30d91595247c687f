/*
 * Hosts the media library settings screen. It installs the toolbar as the action bar with an up
 * arrow and a title, and places a MediaLibrarySettingsFragment in the container on first creation.
 * It logs a screen view on every resume. The up arrow pops the fragment back stack, or closes the
 * screen once the stack is empty.
 */
package com.evdelin.medialibraryui.settings;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.evdelin.medialibraryui.R;
import com.evdelin.activity.ThemedActivity;
import com.evdelin.util2.Analytics;

/**
 * Settings Activity with Fragment for managing app specific configuration items.
 */
public class MediaLibrarySettingsActivity extends ThemedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.media_library_settings_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = this.getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true); //show back arrow
            actionBar.setTitle(com.evdelin.medialibraryui.R.string.activity_title_media_browser_settings);
        }

        // Only on first creation; after recreation the fragment manager restores the existing
        // fragment, and replacing again would build a second instance.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = this.getSupportFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.media_library_settings_fragment,
                    new MediaLibrarySettingsFragment())
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.create(this).logScreen("MediaBrowserSettings");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up unwinds one back-stack entry per press and closes the activity only once no
            // entries remain.
            if (fragmentManager.getBackStackEntryCount() > 0) { //check if fragments on back stack
                fragmentManager.popBackStack();
            } else {
                this.finish();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
