/*
 * Adds app-specific behavior on top of MediaLibraryBaseFragment. Its hosted-fragment lifecycle
 * hooks log in debug builds, set up UPnP logging on creation and report a MediaBrowser screen view
 * on resume. Shuffle-all and debug-state menu items are handled only after the base class declines
 * them, and library or folder selection opens UpnpMediaLibrarySettingsActivity. The one piece of
 * state, toolbarArrowShown, comes from tab visibility changes and is pushed to the drawer
 * fragment's controller whenever an activity is attached.
 */
package com.evdelin.app.zooter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.evdelin.app.radio.R;
import com.evdelin.app.zooter.browse.BaseDrawerFragment;
import com.evdelin.browse.MediaLibraryStore;
import com.evdelin.browse.NavigationDrawerController;
import com.evdelin.app.BaseApplication;
import com.evdelin.dialog.DialogHelper;
import com.evdelin.medialibraryui.browse.MediaLibraryBaseFragment;
import com.evdelin.mediarenderer.ui.PlaybackFragmentBase;
import com.evdelin.upnp.client.UpnpLogging;
import com.evdelin.upnp.medialibrary.settings.UpnpMediaLibrarySettingsActivity;
import com.evdelin.util2.Analytics;
import com.evdelin.util2.Logger2;

public abstract class UpnpCastBaseActivity extends MediaLibraryBaseFragment {
    private static final String TAG = "f";
    /**
     * Read once when the class loads, so verbose lifecycle logging is fixed for the whole build.
     */
    private static final boolean DEBUG = BaseApplication.isDebugBuild();

    /**
     * Last tab visibility reported; false until onTabsVisibilityChanged runs, so an attach before
     * that leaves the drawer toggle disabled.
     */
    private boolean toolbarArrowShown = false;

    @Override
    public void onFragmentCreated(Fragment f, Bundle savedInstanceState) {
        super.onFragmentCreated(f, savedInstanceState);
        if (DEBUG) Logger2.verbose(TAG, "LIFECYCLE: onCreate()");
        
        // Runs on every fragment creation reported to this callback, not only the first.
        UpnpLogging.configureDefaultLogging();
    }

    @Override
    public void onFragmentDetached(Fragment f) {
        super.onFragmentDetached(f);
        if (DEBUG) Logger2.verbose(TAG, "LIFECYCLE: onDestroy()");
    }

    @Override
    public void onFragmentResumed(Fragment f) {
        super.onFragmentResumed(f);
        if (DEBUG) Logger2.verbose(TAG, "LIFECYCLE: onResume()");

        // requireActivity throws IllegalStateException when no activity is attached; each resume
        // logs one MediaBrowser screen view.
        Analytics.create(requireActivity()).logScreen("MediaBrowser");
    }

    @Override
    public void onFragmentPaused(Fragment f) {
        super.onFragmentPaused(f);
        if (DEBUG) Logger2.verbose(TAG, "LIFECYCLE: onPause()");
    }

    @Override
    public void onSelectMediaLibrary() {
        // Without an attached activity the selection is ignored.
        final AppCompatActivity activity = getAttachedActivity();
        if (activity == null) {
            return;
        }

        Intent intent = new Intent(activity, UpnpMediaLibrarySettingsActivity.class);
        activity.startActivity(intent);
    }

    @Override
    public void onSelectFolder() {
        final AppCompatActivity activity = getAttachedActivity();
        if (activity == null) {
            return;
        }

        Intent intent = new Intent(activity, UpnpMediaLibrarySettingsActivity.class);
        // Unlike onSelectMediaLibrary, this passes the selected device to the settings screen as
        // its toString text in EXTRA_TEXT.
        intent.putExtra(Intent.EXTRA_TEXT, MediaLibraryStore.getSelectedDevice((Context) activity).toString());
        activity.startActivity(intent);
    }

    @Override
    public boolean onFragmentOptionsItemSelected(Fragment fragment, MenuItem item) {
        // The base class gets the item first; only items it does not handle reach the checks
        // below.
        if (super.onFragmentOptionsItemSelected(fragment, item)) {
            return true;
        }

        final AppCompatActivity activity = getAttachedActivity();
        if (activity == null) {
            return false;
        }

        boolean handled = false;
        if (item.getItemId() == R.id.upnp_cast_main_app_bar_shuffle_all) {
            // Returns false when no playback fragment is in the holder, so the item is then
            // reported as unhandled.
            return shuffleAll(activity);
        } else if (item.getItemId() == R.id.mml_debug) {
            // Shows getDebugState for the fragment in a copyable dialog titled DBG.
            DialogHelper.showCopyableDialog(activity, "DBG", getDebugState(fragment));
            handled = true;
        }

        return handled;
    }

    private boolean shuffleAll(AppCompatActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        // Shuffle works only through the playback fragment in the activity's playback holder; any
        // other fragment, or none, yields false.
        Fragment frag = fm.findFragmentById(R.id.upnp_cast_activity_main_playback_fragment_holder);

        if (frag instanceof PlaybackFragmentBase) {
            PlaybackFragmentBase playbackFragment = (PlaybackFragmentBase) frag;
            playbackFragment.playRandomSongs(activity);
            return true;
        }

        return false;
    }

    @Override
    protected void onTabsVisibilityChanged(AppCompatActivity activity, boolean showTabs) {
        if (DEBUG) Logger2.verbose(TAG, "showToolbarIconAsArrow(): bShow=" + showTabs);
        // The field is stored before reapplying because onActivityAttached reads the field, not
        // this argument.
        this.toolbarArrowShown = showTabs;
        this.onActivityAttached(activity);
    }

    @Override
    public void onActivityAttached(AppCompatActivity activity) {
        // Nothing changes unless getFragment returns a BaseDrawerFragment with a non-null drawer;
        // then true enables the drawer toggle and false disables it.
        Fragment drawerFragment = getFragment();
        if (!(drawerFragment instanceof BaseDrawerFragment)) {
            return;
        }
        NavigationDrawerController drawer = ((BaseDrawerFragment) drawerFragment).getDrawer();
        if (drawer != null) {
            drawer.setToggleEnabled(activity, toolbarArrowShown);
        }
    }
}
