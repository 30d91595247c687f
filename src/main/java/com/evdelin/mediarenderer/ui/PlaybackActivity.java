/*
 * Shows either the now-playing fragment or the queue fragment in one holder and keeps the
 * navigation drawer's checked entry in step with whichever is shown. The drawer toggle is built in
 * onCreate once the layout is set, then receives the activity's post-create, configuration, back,
 * options and destroy calls.
 */
package com.evdelin.mediarenderer.ui;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.evdelin.activity.ThemedActivity;
import com.evdelin.mediarenderer.R;

/**
 * The playback screen: now playing or the queue under a toolbar, with the navigation drawer. The
 * extra {@link #EXTRA_SHOW_QUEUE} picks which one shows first. The app opens it from the mini
 * player, the navigation drawer, the notification and the home-screen widget.
 */
public class PlaybackActivity extends ThemedActivity {
    /**
     * Read only on a fresh start; true shows the queue first, and a missing or false value shows
     * now playing.
     */
    public static final String EXTRA_SHOW_QUEUE = "intent-key-show-queue";

    /**
     * Whether the mini player's art moves into this screen as a shared element.
     */
    public static boolean sharedElementTransitionsEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    /**
     * Set in onCreate and used by every later lifecycle method here, so those methods rely on
     * onCreate having run.
     */
    private NavigationDrawerToggle drawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setUpLayout(savedInstanceState, R.layout.activity_playback, R.id.toolbar, R.string.now_playing_tc, false);
        // Both views come from the layout set on the line above, so setUpLayout must run first.
        drawer = new NavigationDrawerToggle((DrawerLayout) findViewById(R.id.nav_drawer_layout_id),
                (Toolbar) findViewById(R.id.toolbar), null);
        drawer.create(this, savedInstanceState);
        // On recreation the fragment manager restores the fragment that was showing, so choosing
        // again here would replace it with a fresh one.
        if (savedInstanceState == null) {
            if (getIntent().getBooleanExtra(EXTRA_SHOW_QUEUE, false)) {
                showQueue();
            } else {
                showNowPlaying();
            }
        }
    }

    public void showNowPlaying() {
        show(new PlaybackItemFragment());
        drawer.setCheckedItem(this, R.id.nav_drawer_now_playing);
    }

    public void showQueue() {
        show(new QueueFragment());
        drawer.setCheckedItem(this, R.id.nav_drawer_queue);
    }

    /**
     * Replace keeps at most one fragment in the holder; commit schedules the change rather than
     * applying it at once.
     */
    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.activity_playback_fragment_holder, fragment)
                .commit();
    }

    /**
     * The now-playing art has loaded: a postponed shared-element transition into it may run.
     */
    public void onFragmentLoaded(Fragment fragment) {
        supportStartPostponedEnterTransition();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawer.postCreate(this, savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawer.configurationChanged(this, newConfig);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.nav_drawer_layout_id);
        // Read before the drawer sees the press, so an open drawer takes the Back press alone and
        // the activity stays.
        boolean drawerOpen = drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START);
        drawer.backPressed(this);
        if (!drawerOpen) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        drawer.destroy(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer gets the first look, so an item it consumes never reaches the cases below.
        if (drawer.optionsItemSelected(this, item)) {
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            // Finishing after the transition lets a shared-element return animation run where the
            // platform supports it.
            ActivityCompat.finishAfterTransition(this);
            return true;
        }
        if (item.getItemId() == R.id.playback_queue_fragment_menu_playing_now) {
            showNowPlaying();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
