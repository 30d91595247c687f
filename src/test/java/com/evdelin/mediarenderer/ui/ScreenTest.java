package com.evdelin.mediarenderer.ui;

import android.app.Activity;
import android.content.Context;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.View;
import android.widget.TextView;

import com.evdelin.accounts.BookmarkManager;
import com.evdelin.app.zooter.Screens;
import com.evdelin.accounts.RendererManager;
import com.evdelin.mediarenderer.PlaybackTests;
import com.evdelin.mediarenderer.R;
import com.evdelin.mediarenderer.SessionShadows;
import com.evdelin.mediarenderer.playback3.PlayingNowPrefs;
import com.evdelin.mediarenderer.service.MusicService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static com.evdelin.mediarenderer.PlaybackTests.forgetQueue;
import static org.junit.Assert.assertNotNull;

/**
 * What the playback screens stand on, as the app has it (its Application, UpnpCastApplication):
 * the phone's music (FLAC files in the media store stand-in), the queue, and MusicService bound by
 * the screens' media browser. Tests name the SessionShadows in {@code @Config(shadows = ...)}.
 */
public abstract class ScreenTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected Context context;
    protected ServiceController<MusicService> service;
    protected MediaControllerCompat session;

    @Before
    public void setUpPlayer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        PlaybackTests.music(tmp.newFolder("Music"), tracks());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));

        service = Screens.bindMusicService();
        SessionShadows.use(service.get().getMediaSession());
        session = service.get().getMediaSession().getController();
    }

    @After
    public void tearDownPlayer() throws Exception {
        SessionShadows.use(null);
        service.destroy();
        forgetQueue();
        // The settings the screens cache (work still running may read them again), and the library
        // shown
        android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove(context.getString(R.string.pref_key_playing_now_bookmarking_enabled))
                .remove(context.getString(R.string.pref_key_playing_now_volume_controls)).commit();
        PlayingNowPrefs.onPreferenceChanged(null);
        BookmarkManager.resetEnabledCache();
        Field current = RendererManager.class.getDeclaredField("currentDevice");
        current.setAccessible(true);
        current.set(null, null);
    }

    /** How many songs the music folder has. */
    protected int tracks() {
        return 3;
    }

    /** Lets background work and the main thread run until the condition holds, for at most 6 s. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        PlaybackTests.await(condition);
    }

    protected int state() {
        return session.getPlaybackState() == null ? -1 : session.getPlaybackState().getState();
    }

    /** The text a view of the screen shows, or null when it is hidden. */
    protected static String shown(Activity activity, int id) {
        return shown(activity.getWindow().getDecorView(), id);
    }

    /** The text a view under this one shows, or null when it is hidden. */
    protected static String shown(View root, int id) {
        View view = root.findViewById(id);
        assertNotNull(view);
        return view.isShown() ? ((TextView) view).getText().toString() : null;
    }
}
