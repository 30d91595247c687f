package com.evdelin.mediarenderer;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.media.session.MediaSession;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.evdelin.accounts.RendererManager;
import com.evdelin.browse.MediaFragmentFactory;
import com.evdelin.fake.MediaFolder;
import com.evdelin.fake.MediaStoreProvider;
import com.evdelin.media.model2.ContainerEntryImpl;
import com.evdelin.mediarenderer.playback.SleepTimer;
import com.evdelin.mediarenderer.service.MusicService;
import com.evdelin.queue.PlayerController;
import com.evdelin.queue.impl.BrowseNodeImpl;
import com.evdelin.queue2.BrowseNode;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playing the queue on this phone, through MusicService's media session as the app starts it: the
 * phone's music (the media store stand-in over FLAC files the test writes) is queued and played by
 * Robolectric's MediaPlayer, whose tracks end on the clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PlaybackTestApp.class)
public class LocalPlaybackTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private ServiceController<MusicService> service;
    private MediaControllerCompat controller;
    private MediaSession.Callback transport;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        MediaFolder music = new MediaFolder(tmp.newFolder("Music"));
        for (int i = 1; i <= 3; i++) {
            music.flac(String.format("Album/Track %02d.flac", i), 10);
        }
        music.register(true);
        RendererManager.clearRenderers();
        RendererManager.initSettings(context, new MediaFragmentFactory());
        forgetQueue();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));

        PlayerController queue = PlayerController.getInstance();
        ContainerEntryImpl all = new ContainerEntryImpl(MediaStoreProvider.providerId, "ALLMUSIC:0", 8, "All music");
        queue.playQueue(context, new BrowseNodeImpl(RendererManager.getRendererByDescriptor(all.getParent()), all,
                "All music", BrowseNode.BrowseType.CHILD_ENTITIES), PlayerController.PlayAction.PLAYFIRST, false, null);
        settle(Duration.ZERO);

        service = Robolectric.buildService(MusicService.class).create();
        controller = new MediaControllerCompat(context, service.get().getSessionToken());
        transport = SessionTransport.of(service.get().getMediaSession());
    }

    @After
    public void tearDown() throws Exception {
        service.destroy();
        forgetQueue();
    }

    private static void forgetQueue() throws Exception {
        Field instance = PlayerController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Lets the background work (queue, resolver, player threads) and the main thread run. */
    private void settle(Duration advance) throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!advance.isZero()) {
            shadowOf(Looper.getMainLooper()).idleFor(advance);
            settle(Duration.ZERO);
        }
    }

    /** Hands the intents the app started the service with to it, as Android would. */
    private void deliverStartedIntents() throws InterruptedException {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            service.withIntent(intent).startCommand(0, 1);
        }
        settle(Duration.ZERO);
    }

    private int state() {
        return controller.getPlaybackState().getState();
    }

    /** The title of the queue item the session reports as playing. */
    private String title() {
        long id = controller.getPlaybackState().getActiveQueueItemId();
        return PlayerController.getInstance().getSongById(id).getTrack().getUri();
    }

    @Test
    public void playsPausesSkipsAndStopsAtTheEndOfTheQueue() throws Exception {
        transport.onPlay();
        settle(Duration.ZERO);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        assertEquals("Track 01", title());

        transport.onPause();
        settle(Duration.ZERO);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());

        transport.onSkipToNext();
        transport.onPlay();
        settle(Duration.ZERO);
        assertEquals("Track 02", title());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());

        transport.onSeekTo(4000);
        settle(Duration.ZERO);
        assertEquals(4000, controller.getPlaybackState().getPosition());

        // Headphones unplugged: the noisy-audio guard pauses through the service
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        settle(Duration.ZERO);
        deliverStartedIntents();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());

        transport.onSkipToPrevious();
        transport.onPlay();
        settle(Duration.ZERO);
        assertEquals("Track 01", title());

        // Gapless: the next track was prepared on a second player, which takes over at the end
        settle(Duration.ofSeconds(11));
        assertEquals("Track 02", title());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());

        // With repeat off, the end of the last track is the end of the queue
        PlayerController.getInstance().isFull();
        transport.onSkipToNext();
        settle(Duration.ZERO);
        assertEquals("Track 03", title());
        settle(Duration.ofSeconds(11));
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
    }

    @Test
    public void theSleepTimerStopsPlayback() throws Exception {
        transport.onPlay();
        settle(Duration.ZERO);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());

        SleepTimer.getInstance().startTimer(context, 1, false);
        Thread.sleep(1500);
        settle(Duration.ZERO);
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
    }

    @Test
    public void showsTheMediaNotificationWithItsActions() throws Exception {
        transport.onPlay();
        settle(Duration.ZERO);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification playing = shadowOf(notifications).getNotification(1002);
        assertEquals("[Previous, Pause, Next, Stop]", actionTitles(playing));
        assertEquals(true, shadowOf(service.get()).isLastForegroundNotificationAttached());

        transport.onPause();
        settle(Duration.ZERO);
        assertEquals("[Previous, Play, Next, Stop]", actionTitles(shadowOf(notifications).getNotification(1002)));
    }

    private static String actionTitles(Notification notification) {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification.actions) {
            titles.add(action.title.toString());
        }
        return titles.toString();
    }
}
