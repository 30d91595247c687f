/*
 * Couples an activity's DrawerLayout and NavigationView to its action bar through an
 * ActionBarDrawerToggle, using the activity callbacks it overrides. create builds the toggle,
 * tints the menu and registers for sign-in broadcasts; postCreate and configurationChanged keep
 * the toggle in sync; optionsItemSelected lets the toggle claim the home press; destroy
 * unregisters the receiver. Drawer menu picks are routed to BaseMusicApplication's static helpers
 * or to AuthManager. The header shows the current user and the sign-in item's title, refreshed in
 * create and again whenever the sign-in status broadcast arrives.
 */
package com.evdelin.browse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evdelin.app.radio.R;
import com.evdelin.activity.ActivityCallbackAdapter;
import com.evdelin.activity.HelpActivity;
import com.evdelin.accounts.AuthManager;
import com.evdelin.genre.BroadcastHelper;
import com.evdelin.util.MenuKeyEvent;
import com.evdelin.dialog.DialogHelper;
import com.evdelin.util2.AndroidUtils;
import com.evdelin.util2.Logger2;
import com.google.firebase.auth.FirebaseUser;

public class NavigationDrawerController extends ActivityCallbackAdapter
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Must be non-null, because item selection and back handling call closeDrawers on it without a
     * check.
     */
    protected DrawerLayout drawerLayout;
    private android.support.v7.app.ActionBarDrawerToggle drawerToggle;
    private NavigationView navigationView;
    private Toolbar toolbar;
    /**
     * Optional up indicator, used only when there is no toolbar.
     */
    private Drawable homeIcon;

    private static final String logTag = Logger2.tagFor(NavigationDrawerController.class);

    public NavigationDrawerController(DrawerLayout drawerLayout,
                                      Toolbar toolbar,
                                      Drawable homeIcon) {
        this.drawerLayout = drawerLayout;
        this.toolbar = toolbar;
        this.homeIcon = homeIcon;
    }

    @Override
    public void create(final AppCompatActivity activity, Bundle savedInstanceState) {
        super.create(activity, savedInstanceState);

        // Both home flags are set only when the activity has a support action bar.
        android.support.v7.app.ActionBar actionbar = activity.getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setHomeButtonEnabled(true);
        }

        if (toolbar == null) {
            drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(
                    activity, drawerLayout,
                    R.string.navigation_drawer_open,
                    R.string.navigation_drawer_close);

            if (homeIcon != null) {
                drawerToggle.setHomeAsUpIndicator(homeIcon);
            }
        } else {
            drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(
                    activity, drawerLayout,
                    toolbar,
                    R.string.navigation_drawer_open,
                    R.string.navigation_drawer_close);
            // With a toolbar, the toggle is also registered as the drawer's listener so it follows
            // drawer open and close events.
            drawerLayout.addDrawerListener(drawerToggle);


            // Reuse the toolbar's navigation icon
            Drawable homeDrawable = toolbar.getNavigationIcon();
            if (homeDrawable != null) {
                drawerToggle.setHomeAsUpIndicator(homeDrawable);
            }
        }

        // Add a listener to the toggle - to respond to the navigation burger /
        // back arrow icon being pressed
        drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click becomes a synthetic home menu event sent through the activity's own
                // onOptionsItemSelected, so a toolbar icon press takes the same path as an action
                // bar home tap.
                MenuKeyEvent event = new MenuKeyEvent(android.R.id.home);
                activity.onOptionsItemSelected(event);
            }
        });


        // The layout must contain this view, since setNavigationItemSelectedListener is called on
        // it without a null check.
        navigationView = (NavigationView) activity.findViewById(R.id.nav_drawer_nav_view_id);

        if (Build.VERSION.SDK_INT >= 21) {
            // Patch text and icon colors to the theme's colorAccent
            ColorStateList list = navigationView.getItemIconTintList();
            if (list != null) {
                int color = AndroidUtils.getThemeColorWithDefault(activity, R.attr.colorAccent);
                int defaultColor = list.getDefaultColor();
                // ColorStateList uses the first state set that matches. Checked items therefore
                // get the accent color, and every other state, matched by the empty set, keeps the
                // old default color. The empty set must stay last.
                int[][] stateSet2 = new int[][] {

                        new int[] { android.R.attr.state_checked },
                        new int[] {}
                };
                int[] colors2 = new int[] {
                        color,
                        defaultColor
                };
                ColorStateList patched = new ColorStateList(stateSet2, colors2);

                navigationView.setItemTextColor(patched);
                navigationView.setItemIconTintList(patched);

                // Use the view's background as the item background
                Drawable background = navigationView.getBackground();
                if (background != null) {
                    navigationView.setItemBackground(background);
                }
            }
        }

        navigationView.setNavigationItemSelectedListener(this);

        // Without a toolbar, setToggleEnabled is called with false, which turns the drawer
        // indicator on and syncs it.
        if (toolbar == null) {
            setToggleEnabled(activity, false);
        }

        // The receiver is registered before the first header update, and destroy unregisters the
        // same field instance.
        registerSignInReceiver(activity);
        updateUserHeader();
    }

    @Override
    public void destroy(AppCompatActivity activity) {
        unregisterSignInReceiver(activity);
        super.destroy(activity);
    }

    /**
     * Ignored when no activity is attached. Unknown ids return before drawerLayout.closeDrawers(). Every path
     * returns false, handled items included.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        final AppCompatActivity activity = getActivity();
        if (activity == null) {
            return false;
        }

        int menuItemId = item.getItemId();

        // Library and feedback items only show a Not Implemented toast. Now playing and queue both
        // open the now playing screen; the queue passes animateUp as true.
        if (menuItemId == R.id.nav_drawer_music_library) {
            Toast.makeText(activity, "Not Implemented", Toast.LENGTH_SHORT).show();
        } else if (menuItemId == R.id.nav_drawer_media_servers) {
            BaseMusicApplication.openMediaServers(activity);
        } else if (menuItemId == R.id.nav_drawer_playback_devices) {
            BaseMusicApplication.openPlaybackDevices(activity, 0);
        } else if (menuItemId == R.id.nav_drawer_now_playing) {
            BaseMusicApplication.openNowPlaying(activity, null, null, false);
        } else if (menuItemId == R.id.nav_drawer_queue) {
            BaseMusicApplication.openNowPlaying(activity, null, null, true);
        } else if (menuItemId == R.id.nav_drawer_settings) {
            BaseMusicApplication.openSettings(activity);
        } else if (menuItemId == R.id.nav_drawer_send_feedback) {
            Toast.makeText(activity, "Not Implemented", Toast.LENGTH_SHORT).show();
        } else if (menuItemId == R.id.nav_drawer_share) {
            Intent sendIntent = AndroidUtils.createShareIntent();

            // startActivity throws when no app can handle the share intent; the error is shown in
            // a dialog instead of propagating.
            try {
                activity.startActivity(sendIntent);
            } catch (Exception e) {
                final String message = "Could not find app to share with :(";
                DialogHelper.showMessage(getActivity(), message);
            }
        } else if (menuItemId == R.id.nav_drawer_exit) {
            BaseMusicApplication.exitApp();
        } else if (menuItemId == R.id.nav_drawer_help) {
            HelpActivity.start(getActivity(), "help/index.html");
        } else if (menuItemId == R.id.nav_drawer_signinout) {
            toggleSignIn(activity);
        } else {
            return false;
        }

        // Close the navigation drawer when an item is selected.
        drawerLayout.closeDrawers();
        return false;
    }

    @Override
    public boolean optionsItemSelected(AppCompatActivity activity, MenuItem item) {
        // The base result is ignored and only the toggle decides; the result is false when create
        // has not built the toggle yet.
        super.optionsItemSelected(activity, item);

        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        return drawerToggle != null && drawerToggle.onOptionsItemSelected(item);
    }

    @Override
    public boolean backPressed(AppCompatActivity activity) {
        super.backPressed(activity);

        // Closes any open drawer and returns false whether or not a drawer was open.
        drawerLayout.closeDrawers();

        return false;
    }

    @Override
    public void configurationChanged(AppCompatActivity activity, Configuration newConfig) {
        super.configurationChanged(activity, newConfig);

        // Skipped when create has not built the toggle.
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void postCreate(AppCompatActivity activity, Bundle savedInstanceState) {
        super.postCreate(activity, savedInstanceState);

        if (drawerToggle != null) {
            // syncState makes the indicator match whether the drawer is currently open.
            drawerToggle.syncState();
        }
    }

    /**
     * Does nothing before create has found the view; the menu item for resId is expected to exist.
     */
    public void setCheckedItem(AppCompatActivity activity, int resId) {
        if (navigationView != null) {
            // Use native coloring support for lollipop
            MenuItem item = navigationView.getMenu().findItem(resId);
            // On API 21 and later, the checked state drives the tint set up in create. Below that,
            // the whole title is spanned in the accent color and bold, and clearItemHighlight
            // undoes it.
            if (Build.VERSION.SDK_INT >= 21) {
                item.setChecked(true);
            } else {
                // Use own coloring support for pre-lollipop
                SpannableString spanString = new SpannableString(item.getTitle());
                int detailsColor = AndroidUtils.getThemeColorWithDefault(activity, R.attr.colorAccent);
                spanString.setSpan(new ForegroundColorSpan(detailsColor), 0, spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                item.setTitle(spanString);
            }
        }
    }

    protected void clearItemHighlight(AppCompatActivity activity, int resId) {
        if (navigationView != null) {
            // Only older API levels carry spans to remove; on API 21 and later this method leaves
            // the item unchanged.
            if (Build.VERSION.SDK_INT < 21) {
                MenuItem item = navigationView.getMenu().findItem(resId);
                CharSequence s = item.getTitle();
                // Replacing the spanned title with its plain text drops the color and bold spans
                // that setCheckedItem added.
                if (s instanceof SpannableString) {
                    item.setTitle(s.toString());
                }
            }
        }
    }


    public void setToggleEnabled(AppCompatActivity activity, boolean enabled) {
        android.support.v7.app.ActionBar actionbar = activity.getSupportActionBar();
        // Returns early when there is no action bar or when create has not built the toggle.
        if (actionbar == null) {
            return;
        }

        if (drawerToggle == null) {
            return;
        }

        // true hides the drawer indicator, but only if it is shown; false shows it and calls
        // syncState so the icon matches the drawer.
        if (enabled) {
            if (drawerToggle.isDrawerIndicatorEnabled()) {
                drawerToggle.setDrawerIndicatorEnabled(false);
            }
        } else {
            drawerToggle.setDrawerIndicatorEnabled(true);

            drawerToggle.syncState();
        }
    }

    /**
     * Returns quietly when the view or header is absent. A failed user lookup is logged and then
     * shown as signed out, like a null user or one who is anonymous.
     */
    private void updateUserHeader() {
        if (navigationView == null) {
            return;
        }

        // Only the first header view is read.
        View header = navigationView.getHeaderView(0);
        if (header == null) {
            return;
        }

        FirebaseUser user = null;
        try {
            user = AuthManager.getCurrentUser();
        } catch (Exception e) {
            Logger2.error(logTag, "Error getting signed in user: " + e);
        }

        TextView usernameText = (TextView)header.findViewById(R.id.nav_header_username);
        TextView useremailText = (TextView)header.findViewById(R.id.nav_header_useremail);

        // Both text views must exist for either one to be filled; the sign-in item below is
        // updated separately.
        if (usernameText != null && useremailText != null) {
            if (user == null || user.isAnonymous()) {
                usernameText.setText(null);
                useremailText.setText(R.string.zmp_not_signed_in_uc);
            } else {
                String username = user.getDisplayName();
                String useremail = user.getEmail();
                usernameText.setText(username);
                useremailText.setText(useremail);
            }
        }

        // The menu title offers the opposite action: sign in when signed out or anonymous, sign
        // out otherwise.
        MenuItem signInOutItem = navigationView.getMenu().findItem(R.id.nav_drawer_signinout);
        if (signInOutItem != null) {
            if (user == null || user.isAnonymous()) {
                signInOutItem.setTitle(R.string.zmp_sign_in_tc);
            } else {
                signInOutItem.setTitle(R.string.zmp_sign_out_tc);
            }
        }
    }

    private void toggleSignIn(AppCompatActivity activity) {
        // A failed lookup leaves user null, so the method then tries to sign in.
        FirebaseUser user = null;
        try {
            user = AuthManager.getCurrentUser();
        } catch (Exception e) {
            Logger2.error(logTag, "Error getting signed in user: " + e);
        }

        if (user == null || user.isAnonymous()) {
            try {
                AuthManager.startSignIn(activity);
            } catch (Exception e) {
                Logger2.error(logTag, "Error signing in: " + e);
            }
        } else {
            // The header is not touched here; it changes when the receiver gets the status action.
            AuthManager.signOut((Context) activity);
        }
    }

    /**
     * Created along with the controller, so register and unregister use the same instance. It
     * reacts only to the sign-in status action and ignores all others.
     */
    private BroadcastReceiver signInReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("zooter.signinstatus.changed".equals(intent.getAction())) {
                updateUserHeader();
            }
        }
    };

    private void registerSignInReceiver(AppCompatActivity activity) {
        // Registration goes through BroadcastHelper, with the activity as context.
        BroadcastHelper.registerReceiver(activity, signInReceiver);
    }

    private void unregisterSignInReceiver(AppCompatActivity activity) {
        BroadcastHelper.unregisterReceiver(activity, signInReceiver);
    }
}
