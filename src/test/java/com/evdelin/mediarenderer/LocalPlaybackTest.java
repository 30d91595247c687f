package com.evdelin.mediarenderer;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.media.session.MediaSession;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.evdelin.mediarenderer.playback.SleepTimer;
import com.evdelin.mediarenderer.service.MusicService;
import com.evdelin.queue.PlayerController;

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
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static com.evdelin.mediarenderer.PlaybackTests.await;
import static com.evdelin.mediarenderer.PlaybackTests.deliverStartedIntents;
import static com.evdelin.mediarenderer.PlaybackTests.forgetQueue;
import static com.evdelin.mediarenderer.PlaybackTests.queueAllMusic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playing the queue on this phone, through MusicService's media session as the app starts it: the
 * phone's music (the media store stand-in over FLAC files the test writes) is queued and played by
 * Robolectric's MediaPlayer, whose tracks end on the clock.
 */
@RunWith(RobolectricTestRunner.class)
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
        PlaybackTests.music(tmp.newFolder("Music"), 3);
        // Songs of 1 s: a test plays to their ends within the 5 s the integrity check leaves the app
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        queueAllMusic(context);

        service = Robolectric.buildService(MusicService.class).create();
        controller = new MediaControllerCompat(context, service.get().getSessionToken());
        transport = SessionTransport.of(service.get().getMediaSession());
    }

    @After
    public void tearDown() throws Exception {
        service.destroy();
        forgetQueue();
    }

    /** Moves the clock on, as the tracks play, then runs until the condition holds. */
    private void advance(Duration time, BooleanSupplier condition) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        await(condition);
    }

    private int state() {
        return controller.getPlaybackState().getState();
    }

    /** The title of the queue item the session reports as playing. */
    private String title() {
        long id = controller.getPlaybackState().getActiveQueueItemId();
        return PlayerController.getInstance().getSongById(id).getTrack().getTitle();
    }

    @Test
    public void playsPausesSkipsAndStopsAtTheEndOfTheQueue() throws Exception {
        transport.onPlay();
        await(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        assertEquals("Track 01", title());

        transport.onPause();
        await(() -> state() == PlaybackStateCompat.STATE_PAUSED);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());

        transport.onSkipToNext();
        transport.onPlay();
        await(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals("Track 02", title());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());

        transport.onSeekTo(400);
        advance(Duration.ofMillis(100), () -> controller.getPlaybackState().getPosition() >= 400);
        long position = controller.getPlaybackState().getPosition();
        assertTrue(position + " ms", position >= 400 && position < 600);

        // Headphones unplugged: the noisy-audio guard pauses through the service
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        deliverStartedIntents(service);
        await(() -> state() == PlaybackStateCompat.STATE_PAUSED);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());

        transport.onSkipToPrevious();
        transport.onPlay();
        await(() -> state() == PlaybackStateCompat.STATE_PLAYING && "Track 01".equals(title()));
        assertEquals("Track 01", title());

        // Gapless: the next track was prepared on a second player, which takes over at the end
        advance(Duration.ofMillis(1100), () -> "Track 02".equals(title()));
        assertEquals("Track 02", title());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());

        // With repeat off, the end of the last track is the end of the queue: toggleRepeat()
        // flips repeat (on by default) and gives the new value
        assertEquals(false, PlayerController.getInstance().toggleRepeat());
        transport.onSkipToNext();
        await(() -> "Track 03".equals(title()) && state() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals("Track 03", title());
        advance(Duration.ofMillis(1100), () -> state() == PlaybackStateCompat.STATE_STOPPED);
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
    }

    @Test
    public void theSleepTimerStopsPlayback() throws Exception {
        transport.onPlay();
        await(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());

        SleepTimer.getInstance().startTimer(context, 1, false);
        await(() -> state() == PlaybackStateCompat.STATE_STOPPED);
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());

        // Playing to the end of the song: the track plays on after the time, then playback stops
        transport.onPlay();
        await(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        SleepTimer.getInstance().startTimer(context, 1, true);
        await(() -> SleepTimer.getInstance().isStoppingAtSongEnd());
        assertEquals(true, SleepTimer.getInstance().isStoppingAtSongEnd());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        advance(Duration.ofMillis(1100), () -> state() == PlaybackStateCompat.STATE_STOPPED);
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
        assertEquals("Track 01", title());
    }

    @Test
    public void showsTheMediaNotificationWithItsActions() throws Exception {
        transport.onPlay();
        await(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification playing = shadowOf(notifications).getNotification(1002);
        assertEquals("[Previous, Pause, Next, Stop]", actionTitles(playing));
        assertEquals(true, shadowOf(service.get()).isLastForegroundNotificationAttached());

        transport.onPause();
        await(() -> state() == PlaybackStateCompat.STATE_PAUSED);
        assertEquals("[Previous, Play, Next, Stop]", actionTitles(shadowOf(notifications).getNotification(1002)));
    }

    @Test
    public void aSongThatFailsToLoadDoesNotStartWhenAudioFocusReturns() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The song never gets prepared: the player reports an I/O error instead
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, -1));
        transport.onPlay();
        await(() -> !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.PREPARING);
        players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        await(() -> state() == PlaybackStateCompat.STATE_ERROR);
        assertEquals(PlaybackStateCompat.STATE_ERROR, state());

        // A call ends and the app gets the audio focus back: the failed song is not started
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        await(() -> true);
        assertNotEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    private static String actionTitles(Notification notification) {
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification.actions) {
            titles.add(action.title.toString());
        }
        return titles.toString();
    }
}
