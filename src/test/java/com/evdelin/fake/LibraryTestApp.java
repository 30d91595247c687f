package com.evdelin.fake;

import android.app.Activity;

import com.evdelin.app.BaseApplication;

/**
 * The app's BaseApplication for the library tests (until the app's own Application class is in
 * the build): it makes BaseApplication.getAppContext() the test's application.
 */
public class LibraryTestApp extends BaseApplication {
    @Override
    public String getVersionName() {
        return "test";
    }

    @Override
    public String getDisplayName() {
        return "Raydio";
    }

    @Override
    public String getActivityName(Activity activity) {
        return activity.getClass().getSimpleName();
    }
}
