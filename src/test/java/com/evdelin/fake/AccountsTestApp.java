package com.evdelin.fake;

import android.app.Activity;

import com.evdelin.app.BaseApplication;

/**
 * The app's BaseApplication for the purchase and ad tests until the app's own Application class is
 * in the build. Like it, it names a premium item to buy and no banner ad unit for any screen.
 */
public class AccountsTestApp extends BaseApplication {
    @Override
    protected String getAnalyticsId() {
        return "raydio.premium";
    }

    @Override
    public String getVersionName() {
        return null;
    }

    @Override
    public String getDisplayName() {
        return null;
    }

    @Override
    public String getActivityName(Activity activity) {
        return null;
    }
}
