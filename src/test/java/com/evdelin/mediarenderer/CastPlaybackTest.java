/*
 * Plays the two-song queue on the StandInCastDevice through MusicService's media session and
 * checks that the device and the session agree at each step. setUp lists the songs and queues
 * them, rebuilds the Cast manager for this test's application, and runs a discovery to find the
 * Cast route. It then saves and selects that route, and only then builds the service, a controller
 * and the session's callback. The test calls the callback directly and then polls until the
 * device's player state and the controller's playback state both show the result.
 */
package com.evdelin.mediarenderer;

import android.content.Context;
import android.media.session.MediaSession;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.media.MediaRouter;

import com.evdelin.mediarenderer.playback2.RouteRecord;
import com.evdelin.mediarenderer.playback2.RouteUtil;
import com.evdelin.mediarenderer.service.MusicService;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.libraries.cast.companionlibrary.cast.StandInCastDevice;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static com.evdelin.mediarenderer.PlaybackTests.await;
import static com.evdelin.mediarenderer.PlaybackTests.forgetQueue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Playing the queue on a Cast device (the stand-in Cast device), through MusicService's media
 * session: the selected route is the device's Cast route.
 */
@RunWith(RobolectricTestRunner.class)
public class CastPlaybackTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private StandInCastDevice device;
    /**
     * Created in setUp and destroyed first in tearDown, before the Cast connection is dropped.
     */
    private ServiceController<MusicService> service;
    private MediaControllerCompat controller;
    /**
     * The session's own callback, taken by SessionTransport; calling it acts as a screen's play,
     * pause, seek or skip.
     */
    private MediaSession.Callback transport;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Two songs of 10 s each, which is the default length in PlaybackTests.music; the 10000 ms
        // checks below rest on that length. music also forgets the queue, so it has to run before
        // queueAllMusic.
        PlaybackTests.music(tmp.newFolder("Music"), 2);
        PlaybackTests.queueAllMusic(context);

        // Runs before any VideoCastManager.getInstance() call below, so that discovery, connection
        // and disconnection all use the manager built for this application.
        CastManagerReset.forThisApplication(context);

        // The device's route, as the output-device screen finds and saves it
        VideoCastManager.getInstance().startCastDiscovery();
        // If no route id passes RouteUtil.isCastRoute, this stays null and the RouteRecord line
        // throws. If several routes pass, the last one wins.
        MediaRouter.RouteInfo castRoute = null;
        for (MediaRouter.RouteInfo route : MediaRouter.getInstance(context).getRoutes()) {
            if (RouteUtil.isCastRoute(route.getId())) {
                castRoute = route;
            }
        }
        VideoCastManager.getInstance().stopCastDiscovery();
        // The test takes the first device in getDevices() as the one whose state it checks.
        device = StandInCastDevice.getDevices().get(0);
        // The third argument, "cca1", is passed as it stands.
        RouteRecord record = new RouteRecord(castRoute.getId(), castRoute.getName(), "cca1");
        RouteUtil.saveRoute(context, record);
        RouteUtil.setSelectedRouteId(context, record.getRouteId());

        service = Robolectric.buildService(MusicService.class).create();
        // The controller reads the session's playback state through the service's token; state()
        // depends on it.
        controller = new MediaControllerCompat(context, service.get().getSessionToken());
        transport = SessionTransport.of(service.get().getMediaSession());
    }

    @After
    public void tearDown() throws Exception {
        service.destroy();
        // Drops the Cast connection with all three flags set, so the next test's reset starts from
        // a disconnected manager.
        VideoCastManager.getInstance().disconnectDevice(true, true, true);
        // Clears the PlayerController singleton, so the next test's queueAllMusic builds a new
        // queue.
        forgetQueue();
    }

    private int state() {
        return controller.getPlaybackState().getState();
    }

    private String contentId() {
        // Stays null until the device has loaded media, so await conditions can poll it before the
        // first load.
        return device.getMediaInfo() == null ? null : device.getMediaInfo().getContentId();
    }

    @Test
    public void connectsLoadsAndControlsTheDevice() throws Exception {
        transport.onPlay();
        // The condition waits on both sides because they are updated separately. await gives up
        // after 15 s without failing, so the asserts that follow do the checking.
        await(() -> device.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING && state() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals(true, VideoCastManager.getInstance().isConnected());
        assertEquals(MediaStatus.PLAYER_STATE_PLAYING, device.getPlayerState());
        // The content id is the assert message, so a failure shows the id the device got.
        assertTrue(contentId(), contentId().startsWith("http://"));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        // The song's title and length (10 s) go to the device, the length to the now-playing seek bar
        assertEquals("Track 01", device.getMediaInfo().getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals(10000, device.getMediaInfo().getStreamDuration());
        assertEquals(10000, controller.getPlaybackState().getExtras().getLong("MS.PLAYBACK_STATE_EXTRAS_DURATION"));
        // Kept so that, after the skip, a change of content id proves that the second song was
        // loaded.
        String first = contentId();
        // The device's queue is kept in step with the local one: the next track is appended
        await(() -> device.getQueue().getCount() == 2);
        // A count of 2 means both songs of setUp are in the device's queue.
        assertEquals(2, device.getQueue().getCount());

        transport.onSeekTo(3000);
        // Uses >= because the device's position can move on past 3000 ms while the test polls.
        await(() -> device.getPosition() >= 3000);
        assertTrue(device.getPosition() >= 3000);

        transport.onPause();
        await(() -> device.getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED && state() == PlaybackStateCompat.STATE_PAUSED);
        assertEquals(MediaStatus.PLAYER_STATE_PAUSED, device.getPlayerState());
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());

        // Skip is sent while paused, and play follows. The wait needs a new, non-null content id
        // and a playing device.
        transport.onSkipToNext();
        transport.onPlay();
        await(() -> contentId() != null && !first.equals(contentId()) && device.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING);
        assertTrue(contentId(), !first.equals(contentId()));

        // Stopping leaves a non-exclusive stream paused on the device, and the session follows it
        transport.onStop();
        // Both the device and the session are expected to end up PAUSED, not STOPPED.
        await(() -> device.getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED && state() == PlaybackStateCompat.STATE_PAUSED);
        assertEquals(MediaStatus.PLAYER_STATE_PAUSED, device.getPlayerState());
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
    }
}
