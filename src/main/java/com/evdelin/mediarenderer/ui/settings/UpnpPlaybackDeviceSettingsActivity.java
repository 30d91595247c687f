/*
 * Shows settings for one playback device, identified by a route id passed in the launching intent.
 * start puts the id in the intent, and getRoute looks it up among the saved routes. onCreate uses
 * the result for the toolbar title, then adds the settings fragment.
 */
package com.evdelin.mediarenderer.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.evdelin.mediarenderer.R;
import com.evdelin.mediarenderer.playback2.RouteRecord;
import com.evdelin.mediarenderer.playback2.RouteUtil;
import com.evdelin.util2.Analytics;

public class UpnpPlaybackDeviceSettingsActivity extends com.evdelin.activity.ThemedActivity {
    
    /**
     * Launch through this method so the id is stored under the key that getRouteId reads.
     */
    public static void start(Context context, String deviceId) {
        Intent starter = new Intent(context, UpnpPlaybackDeviceSettingsActivity.class);
        starter.putExtra("KEY_DEVICE_ID", deviceId);
        context.startActivity(starter);
    }
    
    public String getRouteId() {
        return getIntent().getStringExtra("KEY_DEVICE_ID");
    }
    
    /**
     * Returns null when the intent has no id or the loaded routes have no entry for it.
     */
    RouteRecord getRoute() {
        String deviceId = getRouteId();
        if (deviceId == null) {
            return null;
        }

        return RouteUtil.loadRoutes(this).get(deviceId);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playback_device_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            
            // Example: a route named "Living Room" gives the title "Living Room Settings"; a
            // missing id or unknown route falls back to a generic title.
            RouteRecord route = getRoute();
            if (route != null) {
                actionBar.setTitle(route.getDisplayName() + " Settings");
            } else {
                actionBar.setTitle("UPnP Renderer Settings");
            }
        }

        // Adds the fragment only on first creation; recreation restores the existing fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.playback_device_settings_fragment_holder, new UpnpPlaybackDeviceSettingsFragment())
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Analytics analytics = Analytics.create(this);
        analytics.logScreen("PlaybackDeviceSettings");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Up pops the fragment back stack when it has entries, and otherwise finishes the
                // activity.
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
