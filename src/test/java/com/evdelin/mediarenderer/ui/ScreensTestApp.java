package com.evdelin.mediarenderer.ui;

import android.app.Application;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.evdelin.app.zooter.MainActivity;
import com.evdelin.app.zooter.UpnpCastControllerAppWidgetProvider;
import com.evdelin.browse.BaseWidgetProvider;
import com.evdelin.mediarenderer.PlaybackTestApp;

/**
 * The playback tests' application with the screens the app's own Application class opens: now
 * playing (and the queue) as UpnpCastApplication.openNowPlayingScreen opens them, the main screen
 * for the notification, and the home-screen widget.
 */
public class ScreensTestApp extends PlaybackTestApp {
    private final BaseWidgetProvider widgets = new UpnpCastControllerAppWidgetProvider();

    @Override
    protected Class getMainActivityClass() {
        return MainActivity.class;
    }

    @Override
    public void openNowPlayingScreen(AppCompatActivity activity, View sharedView, String transitionName, boolean showQueue) {
        Intent intent = new Intent(activity, PlaybackActivity.class);
        intent.putExtra("intent-key-show-queue", showQueue);
        activity.startActivity(intent);
    }

    @Override
    public BaseWidgetProvider createWidgetProvider(Application application) {
        return widgets;
    }
}
