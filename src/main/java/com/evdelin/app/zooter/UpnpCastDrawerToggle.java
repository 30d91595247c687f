/*
 * Handles navigation drawer selections for the cast app: the music library entry just closes the
 * drawer, the feedback entry goes to the current browse container or falls back to
 * FeedbackActivity, and every other item goes to NavigationDrawerController.
 */
package com.evdelin.app.zooter;

import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.evdelin.activity.FeedbackActivity;
import com.evdelin.app.radio.R;
import com.evdelin.browse.NavigationDrawerController;
import com.evdelin.medialibraryui.browse.MediaLibraryBaseFragment;
import com.evdelin.medialibraryui.container.MediaLibraryContainerFragment;

public class UpnpCastDrawerToggle extends NavigationDrawerController {

    public UpnpCastDrawerToggle(DrawerLayout drawerLayout, Toolbar toolbar) {
        // The third base constructor argument is passed as null.
        super(drawerLayout, toolbar, null);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.nav_drawer_music_library) {
            drawerLayout.closeDrawers();
            // Returning false tells the navigation view not to mark the item as selected.
            return false;
        }

        if (item.getItemId() == R.id.nav_drawer_send_feedback) {
            AppCompatActivity activity = getActivity();
            MediaLibraryContainerFragment container = null;
            if (activity instanceof MainActivity) {
                MediaLibraryBaseFragment mml = ((MainActivity) activity).mediaLibrary;
                if (mml != null) {
                    container = mml.getCurrentBrowseFragment();
                }
            }

            // Feedback goes through MainActivity's current browse container when there is one;
            // otherwise FeedbackActivity opens with a note that no active fragment was found. With
            // no activity nothing opens, but the drawer still closes.
            if (container != null) {
                container.sendFeedback();
            } else if (activity != null) {
                Intent intent = new Intent(activity, FeedbackActivity.class);
                intent.putExtra(Intent.EXTRA_TEXT, "Failed to find active fragment in mml");
                activity.startActivity(intent);
            }

            drawerLayout.closeDrawers();
            return false;
        }

        return super.onNavigationItemSelected(item);
    }
}
