/*
 * Drives the navigation drawer on the playback screens. It enables the drawer toggle after the
 * base setup and handles four menu items: the music library item finishes the current activity,
 * the now playing and queue items switch views when the host is a PlaybackActivity, and the
 * feedback item opens FeedbackActivity. Other items go to the base controller. It also keeps the
 * now playing and queue items from being highlighted at the same time.
 */
package com.evdelin.mediarenderer.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.evdelin.activity.FeedbackActivity;
import com.evdelin.browse.NavigationDrawerController;
import com.evdelin.mediarenderer.R;

public class NavigationDrawerToggle extends NavigationDrawerController
{
    public NavigationDrawerToggle(
            DrawerLayout drawerLayout, Toolbar toolbar, Drawable drawerIndicator)
    {
        super(drawerLayout, toolbar, drawerIndicator);
    }

    @Override
    public void create(AppCompatActivity activity, Bundle savedInstanceState)
    {
        super.create(activity, savedInstanceState);
        // The toggle is enabled only after the base controller has been created for this activity.
        setToggleEnabled(activity, true);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.nav_drawer_music_library)
        {
            AppCompatActivity a = getActivity();
            if (a != null)
            {
                // Finishing this activity returns to whatever screen launched it, running any
                // reverse activity transition.
                android.support.v4.app.ActivityCompat.finishAfterTransition(a);
            }
        }
        else if (item.getItemId() == R.id.nav_drawer_now_playing)
        {
            AppCompatActivity a = getActivity();
            // The instanceof test also rejects null, so for any other host the tap only closes the
            // drawers.
            if (a instanceof PlaybackActivity)
            {
                ((PlaybackActivity) a).showNowPlaying();
            }
        }
        else if (item.getItemId() == R.id.nav_drawer_queue)
        {
            AppCompatActivity a = getActivity();
            if (a instanceof PlaybackActivity)
            {
                ((PlaybackActivity) a).showQueue();
            }
        }
        else if (item.getItemId() == R.id.nav_drawer_send_feedback)
        {
            AppCompatActivity a = getActivity();
            if (a != null)
            {
                a.startActivity(new Intent(a, FeedbackActivity.class));
            }
        }
        else
        {
            // Items not matched above return the base result without the drawer being closed here.
            return super.onNavigationItemSelected(item);
        }
        // Every handled item closes all open drawers and returns false, even when the host
        // activity was missing and nothing else happened.
        drawerLayout.closeDrawers();
        return false;
    }

    @Override
    public void setCheckedItem(AppCompatActivity activity, int id)
    {
        super.setCheckedItem(activity, id);
        // The now playing and queue items exclude each other: checking one clears the highlight on
        // the other, and other ids only get the base behaviour.
        if (id == R.id.nav_drawer_queue)
        {
            clearItemHighlight(activity, R.id.nav_drawer_now_playing);
        }
        else if (id == R.id.nav_drawer_now_playing)
        {
            clearItemHighlight(activity, R.id.nav_drawer_queue);
        }
    }

}
