package com.evdelin.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Activity callbacks that a host activity (or a fragment on its behalf) forwards to a helper. Every
 * callback does nothing here; create keeps the activity until destroy.
 */
public class ActivityCallbackAdapter {
    private AppCompatActivity activity;

    public void create(AppCompatActivity activity, Bundle savedInstanceState) {
        this.activity = activity;
    }

    public void postCreate(AppCompatActivity activity, Bundle savedInstanceState) {
    }

    public void configurationChanged(AppCompatActivity activity, Configuration newConfig) {
    }

    /**
     * @return true when the item was handled.
     */
    public boolean optionsItemSelected(AppCompatActivity activity, MenuItem item) {
        return false;
    }

    /**
     * @return true when the back press was handled.
     */
    public boolean backPressed(AppCompatActivity activity) {
        return false;
    }

    public void destroy(AppCompatActivity activity) {
        this.activity = null;
    }

    /**
     * The activity given to create, or null before create and after destroy.
     */
    public AppCompatActivity getActivity() {
        return activity;
    }
}
