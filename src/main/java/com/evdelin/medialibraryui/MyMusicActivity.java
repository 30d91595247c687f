/*
 * Sets up the music library screen: it inflates its layout, installs the layout's toolbar as the
 * action bar with an up arrow, and calls a volume-stream hook on every resume.
 */
package com.evdelin.medialibraryui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import com.evdelin.activity.ThemedActivity;

public class MyMusicActivity extends ThemedActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_music);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        // getSupportActionBar can return null, so the up arrow is enabled only when a bar exists.
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
    }

    @Override
    protected void onResume() {
        super.onResume();

        setMusicVolumeStream();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Empty hook run from onResume; subclasses may override it.
     */
    protected void setMusicVolumeStream() {
    }

}
