/*
 * Hosts a browse tab in a fragment. A subclass supplies the presenter through createTab, and
 * lifecycle, menu and intent callbacks are forwarded to it with this fragment as the argument.
 * onCreateView has the presenter build the view. When the layout has a toolbar, it becomes the
 * activity's action bar. A drawer toggle is then wired to the activity's navigation drawer. The
 * presenter is created in onCreate and released in onDestroyView, and the drawer controller exists
 * only from onCreateView until onDestroyView.
 */
package com.evdelin.app.zooter.browse;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.evdelin.app.radio.R;
import com.evdelin.app.zooter.UpnpCastBaseActivity;
import com.evdelin.app.zooter.UpnpCastDrawerToggle;
import com.evdelin.browse.NavigationDrawerController;
import com.evdelin.medialibraryui.browse.MediaLibraryBaseFragment;
import com.evdelin.util2.ThemeUtils;

public abstract class BaseDrawerFragment extends Fragment {

    /**
     * Receives the forwarded callbacks; assigned in onCreate and cleared in onDestroyView.
     */
    private MediaLibraryBaseFragment mPresenter;
    /**
     * Built anew for each view in onCreateView and consulted before the presenter for menu item
     * clicks.
     */
    private NavigationDrawerController mDrawer;

    /**
     * Subclasses choose the tab content here; the returned object is used as the presenter until
     * onDestroyView.
     */
    protected abstract UpnpCastBaseActivity createTab();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The presenter must exist before onCreateView, which relies on it to inflate the view.
        mPresenter = createTab();
        mPresenter.onFragmentCreated(this, savedInstanceState);

        // The options menu is enabled so that menu preparation and item clicks reach this fragment
        // and its presenter. Instance retention is off, so a configuration change recreates both.
        setHasOptionsMenu(true);
        setRetainInstance(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragmentView = mPresenter.createMainView(this, inflater, container, savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) requireActivity();
        // The toolbar is optional in the presenter's layout. When it is absent, the action bar is
        // left unchanged, but the drawer toggle still receives the null toolbar.
        Toolbar toolbar = fragmentView.findViewById(R.id.toolbar);

        if (toolbar != null) {
            toolbar.setPopupTheme( ThemeUtils.getPopupOverlayTheme(activity) );
            activity.setSupportActionBar(toolbar);
        }

        // The drawer layout belongs to the hosting activity rather than to this fragment's view,
        // so it is looked up on the activity.
        DrawerLayout drawer = activity.findViewById(R.id.nav_drawer_layout_id);
        NavigationDrawerController drawerController = new UpnpCastDrawerToggle(drawer, toolbar);
        drawerController.create(activity, savedInstanceState);
        // Every subclass of this fragment marks the music library entry as the current navigation
        // item.
        drawerController.setCheckedItem(activity, R.id.nav_drawer_music_library);
        mDrawer = drawerController;

        // Runs after setSupportActionBar, so any action bar update applies to the toolbar just
        // installed.
        mPresenter.updateActionBar();
        mPresenter.onActivityAttached(activity);
        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        // The presenter is told of the detach before its reference is dropped. A fresh presenter
        // comes from createTab on the next onCreate.
        mDrawer = null;
        mPresenter.onFragmentDetached(this);
        mPresenter = null;
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        if (activity != null) {
            // The drawer toggle gets the first claim on an item, then the presenter. If neither
            // handles it, or there is no activity, the default handling runs.
            if (mDrawer != null && mDrawer.optionsItemSelected(activity, item)) {
                return true; // Success
            }
            if (mPresenter.onFragmentOptionsItemSelected(this, item)) {
                return true; // Success
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pops one back stack entry if there is one. Returns false on an empty stack so the caller can
     * do its own back handling.
     */
    public boolean goBack() {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
            return true;
        }
        return false;
    }

    /**
     * Null before onCreateView and after onDestroyView.
     */
    public NavigationDrawerController getDrawer() { return mDrawer; }

    public MediaLibraryBaseFragment getPresenter() { return mPresenter; }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The presenter writes into the same bundle that onCreate and onCreateView later receive
        // as savedInstanceState.
        mPresenter.onFragmentViewCreated(this, outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        mPresenter.onFragmentResumed(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mPresenter.onFragmentPaused(this);
    }

    /**
     * The null check covers intents that arrive before onCreate or after onDestroyView, when no
     * presenter exists.
     */
    public void handleIntent(Intent intent) {
        if (mPresenter != null) {
            mPresenter.onFragmentActivityResult(this, intent);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The presenter adjusts the menu before the default handling; it may be null after
        // onDestroyView.
        if (mPresenter != null) {
            mPresenter.onFragmentPrepareOptionsMenu(this, menu);
        }
        super.onPrepareOptionsMenu(menu);
    }

}
