package com.evdelin.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Fragment callbacks that a host fragment forwards to a presenter. Every callback does nothing
 * here; onFragmentCreated keeps the fragment until onFragmentDetached.
 */
public abstract class FragmentCallbacks {
    private Fragment fragment;

    public void onFragmentCreated(Fragment fragment, Bundle savedInstanceState) {
        this.fragment = fragment;
    }

    public void onFragmentViewCreated(Fragment fragment, Bundle savedInstanceState) {
    }

    public void onFragmentResumed(Fragment fragment) {
    }

    public void onFragmentPaused(Fragment fragment) {
    }

    public void onFragmentPrepareOptionsMenu(Fragment fragment, Menu menu) {
    }

    /**
     * @return true when the item was handled.
     */
    public boolean onFragmentOptionsItemSelected(Fragment fragment, MenuItem item) {
        return false;
    }

    /**
     * An intent the host received for this presenter, such as a search.
     */
    public void onFragmentActivityResult(Fragment fragment, Intent data) {
    }

    public void onFragmentDetached(Fragment fragment) {
        this.fragment = null;
    }

    /**
     * The host fragment, or null before onFragmentCreated and after onFragmentDetached.
     */
    public Fragment getFragment() {
        return fragment;
    }
}
