/*
 * Plays the queue on a RendererStandIn over loopback through MusicService's media session and
 * checks the renderer's transport state, URIs and metadata against the session's state. setUp
 * lists and queues two 10 s songs and starts the renderer. It binds the app's UPnP service to the
 * renderer's UDN and descriptor URL, then saves and selects a "UPNP:" route with gapless on before
 * building the service. Tests send calls through the session's own callback and poll both sides
 * with await. Other tests move the selected route to the phone's default route and back, or fetch
 * the served stream over HTTP.
 */
package com.evdelin.mediarenderer;

import android.content.Context;
import android.media.session.MediaSession;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.media.MediaRouter;

import com.evdelin.app.zooter.Screens;
import com.evdelin.app.zooter.httpserver.UpnpHttpServiceImpl;
import com.evdelin.mediarenderer.playback2.RouteRecord;
import com.evdelin.mediarenderer.playback2.RouteUtil;
import com.evdelin.mediarenderer.service.MusicService;
import com.evdelin.util2.PrefStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.jupnp.support.model.TransportState;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.upnp.RendererStandIn;

import static com.evdelin.mediarenderer.PlaybackTests.await;
import static com.evdelin.mediarenderer.PlaybackTests.forgetQueue;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Playing the queue on a UPnP renderer (the stand-in renderer on loopback), through MusicService's
 * media session: the selected route is the renderer, found through the app's UPnP service.
 */
@RunWith(RobolectricTestRunner.class)
public class UpnpPlaybackTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    /**
     * Kept so the streaming test can compare the served bytes with files[0], the Track 01 file.
     */
    private File[] files;
    private RendererStandIn renderer;
    private ServiceController<UpnpHttpServiceImpl> upnp;
    private ServiceController<MusicService> service;
    private MediaControllerCompat controller;
    private MediaSession.Callback transport;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        files = PlaybackTests.music(tmp.newFolder("Music"), 2);
        PlaybackTests.queueAllMusic(context);

        renderer = RendererStandIn.start("Kitchen Speaker");
        // The service is bound with the renderer's UDN and descriptor URL, so the app's UPnP
        // service can reach it on loopback.
        upnp = Screens.bindUpnpService(renderer.getUdn(), renderer.getDescriptorUrl());

        // The route id is "UPNP:" followed by the renderer's UDN. The end-of-song test builds the
        // same id to turn gapless off for this route.
        RouteRecord route = new RouteRecord("UPNP:" + renderer.getUdn(), "Kitchen Speaker", "upnp-avtransport");
        RouteUtil.saveRoute(context, route);
        RouteUtil.setSelectedRouteId(context, route.getRouteId());
        // The renderer's gapless setting, as its settings screen stores it
        PrefStore.putBoolean2(RouteUtil.getRouteSettingsPrefs(context), "_gapless", route.getRouteId(), true);

        // Built only after the route is selected and its gapless setting stored.
        service = Robolectric.buildService(MusicService.class).create();
        controller = new MediaControllerCompat(context, service.get().getSessionToken());
        transport = SessionTransport.of(service.get().getMediaSession());
        // The condition is true at once, so await's loop never runs and the main looper is idled
        // once, with no sleep.
        await(() -> true);
    }

    @After
    public void tearDown() throws Exception {
        // The music service is destroyed first, then the UPnP service, then the renderer is
        // stopped, and last the PlayerController singleton is cleared.
        service.destroy();
        upnp.destroy();
        renderer.stop();
        forgetQueue();
    }

    private int state() {
        return controller.getPlaybackState().getState();
    }

    @Test
    public void playsOnTheRendererAndFollowsItsEvents() throws Exception {
        transport.onPlay();
        // The wait covers both the renderer's transport state and the session's state, since each
        // is updated on its own path.
        await(() -> renderer.getTransportState() == TransportState.PLAYING && state() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals(TransportState.PLAYING, renderer.getTransportState());
        assertTrue(renderer.getUri(), renderer.getUri().startsWith("http://"));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        // The song's title and length (10 s) go to the renderer, the length to the now-playing seek bar
        assertTrue(renderer.getMetaData(), renderer.getMetaData().contains("<dc:title>Track 01</dc:title>"));
        // "00:00:10" is the 10 s song length, the same length as the 10000 ms in the session's
        // extras below.
        assertTrue(renderer.getMetaData(), renderer.getMetaData().contains("duration=\"00:00:10\""));
        assertEquals(10000, controller.getPlaybackState().getExtras().getLong("MS.PLAYBACK_STATE_EXTRAS_DURATION"));
        // Kept to check that the next URI is a different item and, later, that the skip changed
        // the current URI.
        String first = renderer.getUri();
        // Gapless: the next item is handed to the renderer as its next URI
        await(() -> renderer.getNextUri() != null && renderer.getNextUri().startsWith("http://"));
        // The next URI has to be an http URI that differs from the current one.
        assertTrue(renderer.getNextUri(), renderer.getNextUri().startsWith("http://") && !first.equals(renderer.getNextUri()));

        transport.onSeekTo(4000);
        // Uses >= because the renderer's position can pass 4000 ms before it is read.
        await(() -> renderer.getPositionMs() >= 4000);
        assertTrue(renderer.getPositionMs() >= 4000);

        // The route's volume goes to the renderer
        MediaRouter.RouteInfo route = MediaRouter.getInstance(context).getSelectedRoute();
        // The route id's suffix is checked as it stands.
        assertTrue(route.getId(), route.getId().endsWith("ZmpUpnpMediaRouteProvider34532"));
        route.requestSetVolume(30);
        // The value 30 has to reach the renderer unchanged.
        await(() -> renderer.getVolume() == 30);
        assertEquals(30, renderer.getVolume());

        // The renderer's PLAYING event reaches the app's control session within its 1 s tick; the
        // pause is then sent, and the session's PAUSED state comes back from the renderer's event
        Thread.sleep(1500);
        transport.onPause();
        await(() -> renderer.getTransportState() == TransportState.PAUSED_PLAYBACK && state() == PlaybackStateCompat.STATE_PAUSED);
        assertEquals(TransportState.PAUSED_PLAYBACK, renderer.getTransportState());
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());

        // The next URI handed to the renderer before the skip. After the skip and play, the
        // renderer's current URI must equal it.
        String second = renderer.getNextUri();
        transport.onSkipToNext();
        transport.onPlay();
        await(() -> second.equals(renderer.getUri()) && renderer.getTransportState() == TransportState.PLAYING);
        assertEquals(second, renderer.getUri());

        transport.onStop();
        // Unlike on the Cast device, stop here leaves both the renderer and the session STOPPED.
        await(() -> renderer.getTransportState() == TransportState.STOPPED && state() == PlaybackStateCompat.STATE_STOPPED);
        assertEquals(TransportState.STOPPED, renderer.getTransportState());
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
    }

    @Test
    public void aSongThatEndsOnTheRendererHandsOnToTheNext() throws Exception {
        // Without gapless (the renderer's default), the app plays the next song itself
        PrefStore.putBoolean2(RouteUtil.getRouteSettingsPrefs(context), "_gapless", "UPNP:" + renderer.getUdn(), false);
        transport.onPlay();
        await(() -> renderer.getTransportState() == TransportState.PLAYING);
        String first = renderer.getUri();
        // Seeking to 9000 ms leaves 1 s of the 10 s song, so the renderer reaches the end soon and
        // the app has to load Track 02 itself.
        transport.onSeekTo(9000);
        await(() -> !first.equals(renderer.getUri()) && renderer.getTransportState() == TransportState.PLAYING);
        assertTrue(renderer.getMetaData(), renderer.getMetaData().contains("<dc:title>Track 02</dc:title>"));
        assertEquals(TransportState.PLAYING, renderer.getTransportState());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
    }

    @Test
    public void aRendererChosenWhileThePhonePlaysTakesOverFromTheCurrentSong() throws Exception {
        // Gathers every local player created from here on, so that the phone's playback can be
        // checked.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Local songs of 10000 ms, long enough to still be playing when the route changes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // The second song plays on this phone
        String rendererRoute = RouteUtil.getSelectedRouteId(context);
        // Selects the phone's default route before play, so the second song starts on a local
        // player.
        RouteUtil.setSelectedRouteId(context, MediaRouter.getInstance(context).getDefaultRoute().getId());
        transport.onSkipToNext();
        transport.onPlay();
        await(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        // The first local player created in this test must be the one that started.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // The output-device screen saves the renderer's route as the selected one
        RouteUtil.setSelectedRouteId(context, rendererRoute);
        // No transport call follows the route change: saving the selected route alone is expected
        // to move Track 02 to the renderer.
        await(() -> renderer.getTransportState() == TransportState.PLAYING && state() == PlaybackStateCompat.STATE_PLAYING);
        assertTrue(renderer.getMetaData(), renderer.getMetaData().contains("<dc:title>Track 02</dc:title>"));
        assertEquals(TransportState.PLAYING, renderer.getTransportState());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        // The phone no longer plays
        for (ShadowMediaPlayer player : players) {
            assertNotEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        }
    }

    @Test
    public void theRendererFetchesTheResolvedTrackFromTheAppsStreamingServer() throws Exception {
        transport.onPlay();
        await(() -> renderer.getTransportState() == TransportState.PLAYING);
        // Fetches the URI the renderer was given. The response must be 200 and its body must be
        // the exact bytes of files[0].
        HttpURLConnection connection = (HttpURLConnection) new URL(renderer.getUri()).openConnection();
        try (InputStream in = connection.getInputStream()) {
            assertEquals(200, connection.getResponseCode());
            assertArrayEquals(Files.readAllBytes(files[0].toPath()), in.readAllBytes());
        }
    }

    @Test
    public void switchingTheSavedRouteBackToThisPhonePlaysHere() throws Exception {
        transport.onPlay();
        await(() -> renderer.getTransportState() == TransportState.PLAYING);
        // Playback on the renderer is stopped before the route changes, and the test waits for
        // STOPPED.
        transport.onStop();
        await(() -> renderer.getTransportState() == TransportState.STOPPED);

        // The output-device screen saves this phone's route as the selected one
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        MediaRouter router = MediaRouter.getInstance(context);
        RouteUtil.setSelectedRouteId(context, router.getDefaultRoute().getId());
        // Confirms the saved selection is now the phone's route before play is sent.
        assertEquals(true, RouteUtil.isLocalSelected(context));

        transport.onPlay();
        await(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        // The router's selected route follows the saved one to the default route.
        assertEquals(true, router.getSelectedRoute().isDefault());
        // The renderer stays STOPPED, so play went only to the phone.
        assertEquals(TransportState.STOPPED, renderer.getTransportState());
    }
}
