package com.evdelin.accounts;

import static com.evdelin.mediarenderer.PlaybackTests.await;
import static com.evdelin.mediarenderer.PlaybackTests.forgetQueue;
import static com.evdelin.mediarenderer.PlaybackTests.queueAllMusic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.media.session.MediaSession;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import com.evdelin.app.radio.R;
import com.evdelin.app.zooter.Screens;
import com.evdelin.app.zooter.UpnpCastSettingsActivity;
import com.evdelin.app.zooter.dialog.LastFmLoginDialog;
import com.evdelin.media.model2.AudioEntryImpl;
import com.evdelin.media.model2.ServiceId;
import com.evdelin.mediarenderer.PlaybackTests;
import com.evdelin.mediarenderer.SessionTransport;
import com.evdelin.mediarenderer.service.MusicService;
import com.evdelin.standin.LastFmStandIn;

import de.umass.lastfm.Caller;
import de.umass.util.StringUtilities;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LastFmScrobblerTest {
    /**
     * Holds the music folder that play() fills.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LastFmStandIn lastFm;
    private ServiceController<MusicService> service;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startLastFm() throws Exception {
        // One known account, so the tests can log in both right and wrong.
        lastFm = new LastFmStandIn();
        lastFm.addUser("alice", "s3cret");
        Caller.getInstance().setApiRootUrl(lastFm.apiRoot());
    }

    @After
    public void stopLastFm() throws Exception {
        lastFm.stop();
        // Only tests that call play() create the service.
        if (service != null) {
            service.destroy();
            forgetQueue();
        }
    }

    @Test
    public void credentialsFromTheLoginDialogScrobbleThePlayingTrack() {
        enterCredentials("alice", "s3cret");
        assertEquals("alice", LastFmScrobbler.getUsername(app));
        // Last.fm takes the password as its MD5 digest: the plain text is not stored.
        assertEquals(StringUtilities.md5("s3cret"), LastFmScrobbler.getPassword(app));

        AudioEntryImpl track = new AudioEntryImpl(ServiceId.of("local", "Music"), "7", "So What");
        track.setSubtitle("Miles Davis");
        track.setAlbum("Kind of Blue");
        track.setSizeBytes(562);      // duration in seconds
        track.setModifiedTime(1);     // track number
        LastFmScrobbler.updateNowPlaying(app, track);
        LastFmScrobbler.scrobbleTrack(app, track);

        assertEquals("So What", lastFm.nowPlaying().get(0).get("track"));
        Map<String, String> scrobble = lastFm.scrobbles().get(0);
        assertEquals("alice", scrobble.get("user"));
        assertEquals("Miles Davis", scrobble.get("artist"));
        assertEquals("So What", scrobble.get("track"));
        assertEquals("Kind of Blue", scrobble.get("album"));
        assertEquals("562", scrobble.get("duration"));
        assertEquals("1", scrobble.get("trackNumber"));
        // Scrobble timestamps are in seconds, so the current time is divided by 1000 before the 60
        // s tolerance is applied.
        long now = System.currentTimeMillis() / 1000;
        assertTrue(Math.abs(now - Long.parseLong(scrobble.get("timestamp"))) < 60);
    }

    @Test
    public void anEmptyUserNameIsRefused() {
        enterCredentials("", "s3cret");
        assertNull(LastFmScrobbler.getUsername(app));
        assertNull(LastFmScrobbler.createSession(app));

        AudioEntryImpl track = new AudioEntryImpl(ServiceId.of("local", "Music"), "7", "So What");
        LastFmScrobbler.scrobbleTrack(app, track);
        assertTrue(lastFm.scrobbles().isEmpty());
    }

    @Test
    public void aWrongPasswordSaysSo() throws InterruptedException {
        AppCompatActivity settings = enterCredentials("alice", "wrong");
        // Taking the text from the activity's resources makes the check match exactly what the
        // dialog shows.
        String message = settings.getString(R.string.zmp_incorrect_username_or_password);
        // The dialog tries the account in the background
        await(() -> Screens.text(settings.getWindow().getDecorView(), message) != null);
        assertNotNull(Screens.text(settings.getWindow().getDecorView(), message));
    }

    @Test
    public void nothingReachesLastFmWhileScrobblingIsOff() throws Exception {
        enterCredentials("alice", "s3cret");
        // Plays three 10 s songs; idleJobs then runs the job thread's pending work, so a
        // now-playing update would already have been sent had scrobbling been on.
        MediaSession.Callback player = play(10);
        idleJobs();
        assertTrue(lastFm.nowPlaying().isEmpty());

        LastFmScrobbler.setScrobblingEnabled(app, true);
        // Skipping after enabling shows the setting takes effect for the next track without
        // restarting the service.
        player.onSkipToNext();
        await(() -> !lastFm.nowPlaying().isEmpty());
        assertEquals("Track 02", lastFm.nowPlaying().get(0).get("track"));
    }

    @Test
    public void aSongPlayedPastItsMiddleIsScrobbled() throws Exception {
        LastFmScrobbler.setScrobblingEnabled(app, true);
        enterCredentials("alice", "s3cret");
        // Songs of 40 s have their middle at 20 s, so seeking to 21,000 ms puts playback past it.
        MediaSession.Callback player = play(40);
        // Paused past the middle of the song and played on: its scrobble is due at once
        player.onSeekTo(21_000);
        player.onPause();
        // Waiting for the paused state first makes the resume a separate change of state.
        await(() -> state() == PlaybackStateCompat.STATE_PAUSED);
        player.onPlay();
        await(() -> !lastFm.scrobbles().isEmpty());
        assertEquals("Track 01", lastFm.scrobbles().get(0).get("track"));
    }

    /**
     * Plays the phone's music (songs of this length) through MusicService, as the app starts it, and
     * gives the session's transport controls.
     */
    private MediaSession.Callback play(int seconds) throws Exception {
        // Writes three songs of the given length into a temporary Music folder.
        PlaybackTests.music(tmp.newFolder("Music"), 3, seconds);
        // Every source reports seconds × 1000 ms as its duration, e.g. 40,000 ms for play(40).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        queueAllMusic(app);
        service = Robolectric.buildService(MusicService.class).create();
        MediaSession.Callback player = SessionTransport.of(service.get().getMediaSession());
        player.onPlay();
        // Returns only once the session reports that it is playing.
        await(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        return player;
    }

    private int state() {
        PlaybackStateCompat state = service.get().getMediaSession().getController().getPlaybackState();
        // -1 stands for a session that has not published any state yet.
        return state == null ? -1 : state.getState();
    }

    /** Lets MusicService's job thread finish what it was handed. */
    private static void idleJobs() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Matching by thread name finds the service's job looper, and isAlive skips loopers
            // whose thread has already ended.
            if (looper.getThread().getName().equals("MusicServiceJobThread") && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** Opens the Last.fm login dialog on the settings screen, as the screen does, types and confirms. */
    private AppCompatActivity enterCredentials(String username, String password) {
        AppCompatActivity activity = Robolectric.buildActivity(UpnpCastSettingsActivity.class).setup().get();
        // The same tag is used just below to find the fragment again.
        new LastFmLoginDialog().show(activity.getSupportFragmentManager(), "lastfmusernamepassword");
        // Running the main looper makes the dialog exist before its fields are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((LastFmLoginDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("lastfmusernamepassword")).getDialog();
        ((EditText) dialog.findViewById(R.id.dlg_helper_usernamepwdlg_username)).setText(username);
        ((EditText) dialog.findViewById(R.id.dlg_helper_usernamepwdlg_password)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the confirm click posted to the main thread before the caller checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
