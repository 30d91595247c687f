/*
 * Robolectric tests of the main screen's mini player bar, with playback driven through
 * PlayerController and MusicService and checked through the media session's state. Each test sets
 * up playback, builds MainActivity, waits until the bar's title and the session agree, and then
 * asserts on what the bar shows or on the intent it starts. Playback starts in three ways: a
 * queued library, a stream URL opened by ACTION_VIEW together with a song shared by ACTION_SEND,
 * and the random-songs action on an empty queue. The session, controller and transport shadows
 * from SessionShadows are in force for every test.
 */
package com.evdelin.mediarenderer.ui;

import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.media.session.PlaybackStateCompat;

import com.evdelin.accounts.RendererManager;
import com.evdelin.app.zooter.MainActivity;
import com.evdelin.fake.MediaStoreProvider;
import com.evdelin.mediarenderer.R;
import com.evdelin.mediarenderer.SessionShadows;
import com.evdelin.queue.PlayerController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

import static com.evdelin.mediarenderer.PlaybackTests.deliverStartedIntents;
import static com.evdelin.mediarenderer.PlaybackTests.queueAllMusic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The mini player bar of the main screen, with MusicService behind it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionShadows.Session.class, SessionShadows.Controller.class, SessionShadows.Transport.class})
public class MiniPlayerTest extends ScreenTest {

    @Test
    public void showsThePlayingSongAndATapOpensNowPlaying() throws Exception {
        // The queue starts before the activity exists, so the bar must pick up a song that is
        // already playing rather than one started through it.
        queueAllMusic(context);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The wait covers both the title and PLAYING, so neither of the assertions below runs
        // before the other one has caught up.
        await(() -> "Track 01".equals(shown(activity, R.id.playback_fragment_title)) && state() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals("Track 01", shown(activity, R.id.playback_fragment_title));
        // A null here means the bar's message area is not shown while a song is queued.
        assertNull(shown(activity, R.id.playback_fragment_smallitem_message_wrapper));

        // The bar is the fragment placed in the main screen's playback holder, and the tap goes to
        // its root view.
        Fragment bar = activity.getSupportFragmentManager().findFragmentById(R.id.upnp_cast_activity_main_playback_fragment_holder);
        assertTrue(bar.getView().performClick());
        // The shadow returns the intent the tap started without running PlaybackActivity.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlaybackActivity.class.getName(), opened.getComponent().getClassName());
        // The default passed here is true, so reading false proves the bar put the extra in as
        // false and did not simply leave it out. The now-playing view opens rather than the queue.
        assertEquals(false, opened.getBooleanExtra("intent-key-show-queue", true));
    }

    @Test
    public void playsAStreamThatABrowserOpensAndASongThatAnotherAppShares() throws Exception {
        // Port 0 lets the system pick a free loopback port, and a backlog of 0 takes the default.
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path is answered with status 200 and an audio/mpeg type. A length of -1 tells
        // HttpServer that no body follows.
        web.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, -1);
        });
        web.start();
        try {
            String stream = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + web.getAddress().getPort() + "/live.mp3";
            Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(stream), "audio/mpeg");
            // The intent is resolved through the package manager, so this checks that the
            // manifest's filters send an audio URL to MainActivity.
            ActivityInfo taker = context.getPackageManager().resolveActivity(view, 0).activityInfo;
            assertEquals(MainActivity.class.getName(), taker.name);
            // setClassName makes the intent explicit, and it becomes the launch intent of the
            // built activity.
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, view.setClassName(context, taker.name)).setup();
            // Robolectric records services started from the activity without running them. The
            // recorded starts are handed to the service here, before the wait that depends on
            // them.
            deliverStartedIntents(service);
            // A bare stream has no tags, so the bar's title is the stream URL itself.
            await(() -> stream.equals(shown(main.get(), R.id.playback_fragment_title)) && state() == PlaybackStateCompat.STATE_PLAYING);
            assertEquals(stream, shown(main.get(), R.id.playback_fragment_title));
            assertEquals(PlaybackStateCompat.STATE_PLAYING, state());

            // The app is on top, so the shared song reaches the same screen
            Uri song = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 2);
            // The song is shared as MediaStore audio row 2, referred to by its content URI.
            Intent send = new Intent(Intent.ACTION_SEND).setType("audio/flac").putExtra(Intent.EXTRA_STREAM, song);
            assertEquals(MainActivity.class.getName(), context.getPackageManager().resolveActivity(send, 0).activityInfo.name);
            // newIntent delivers the share to the running activity, the same as when the app is
            // already on top, and does not build a second screen.
            main.newIntent(send);
            deliverStartedIntents(service);
            // The shared song's title in the bar is its content URI string.
            await(() -> song.toString().equals(shown(main.get(), R.id.playback_fragment_title)) && state() == PlaybackStateCompat.STATE_PLAYING);
            assertEquals(song.toString(), shown(main.get(), R.id.playback_fragment_title));
            assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        } finally {
            // The server is stopped in finally with no delay, so the port is released even when an
            // assertion fails.
            web.stop(0);
        }
    }

    @Test
    public void anEmptyQueueShowsItsMessageAndPlaysRandomSongs() throws Exception {
        // Choosing the MediaStore provider as the current device with nothing queued gives the
        // empty-queue state.
        RendererManager.setCurrentDevice(MediaStoreProvider.providerId);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> shown(activity, R.id.playback_fragment_play_random_tracks_button) != null);
        assertNull(shown(activity, R.id.playback_fragment_title));
        assertNotNull(shown(activity, R.id.playback_fragment_play_random_tracks_button));

        // The tap goes to the message wrapper and not to the button inside it, so the whole
        // message area carries the random-songs action.
        assertTrue(activity.findViewById(R.id.playback_fragment_smallitem_message_wrapper).performClick());
        // The random action queues exactly 3 songs and starts them.
        await(() -> PlayerController.getInstance().getQueueSize() == 3 && state() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals(3, PlayerController.getInstance().getQueueSize());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
    }
}
