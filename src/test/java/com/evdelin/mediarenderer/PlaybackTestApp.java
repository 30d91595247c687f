package com.evdelin.mediarenderer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.evdelin.app.zooter.httpserver.UpnpHttpServiceImpl;
import com.evdelin.browse.BaseMusicApplication;
import com.evdelin.browse.BaseWidgetProvider;
import com.evdelin.media.model.MediaItem;
import com.evdelin.media.model.MediaNode;
import com.evdelin.media.model.Track;
import com.evdelin.mediarenderer.playback2.CastManager;
import com.google.android.libraries.cast.companionlibrary.cast.CastConfiguration;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

import java.lang.reflect.Field;

/**
 * The app's BaseMusicApplication for the playback tests until the app's own Application class is
 * in the build: like it, it holds the media router and sets up the Cast manager; it opens no
 * screens and has no widgets. Its UPnP service is the app's.
 */
public class PlaybackTestApp extends BaseMusicApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        // Each test starts a new application: the Cast manager of the last one goes with it
        try {
            Field instance = VideoCastManager.class.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        CastManager.getInstance(this, new CastConfiguration.Builder("CC1AD845").build());
    }

    /** The screen the notification opens. */
    @Override
    protected Class getMainActivityClass() {
        return Activity.class;
    }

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

    @Override
    public void openMediaServersScreen(Context context) {
    }

    @Override
    public void openPlaybackDevicesScreen(Context context, int mode) {
    }

    @Override
    public void openNowPlayingScreen(AppCompatActivity activity, View sharedView, String transitionName, boolean animateUp) {
    }

    @Override
    public void openSettingsScreen(AppCompatActivity activity) {
    }

    @Override
    public BaseWidgetProvider createWidgetProvider(Application application) {
        return null;
    }

    @Override
    protected void setServiceBinder(IBinder serviceBinder) {
    }

    @Override
    public void attachPlayer(MediaItem media, Track track) {
    }

    @Override
    public void releaseContext(Context context) {
    }

    @Override
    public void onActivityClosed(AppCompatActivity activity) {
    }

    @Override
    protected Class<?> getActivityClass() {
        return null;
    }

    /** The UPnP service, as the app has it. */
    @Override
    protected Class getServiceClass() {
        return UpnpHttpServiceImpl.class;
    }

    @Override
    public Class getReceiverClass() {
        return null;
    }

    @Override
    public void openLibraryItemScreen(AppCompatActivity activity, MediaNode parent) {
    }

    @Override
    protected String[] getValidPackageHashes() {
        return new String[0];
    }

    @Override
    protected String[] getValidSignatureHashes() {
        return new String[0];
    }

    @Override
    protected String[] getAllowedDeviceIds() {
        return new String[0];
    }
}
