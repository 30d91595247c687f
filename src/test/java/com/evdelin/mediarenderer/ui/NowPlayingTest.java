/*
 * Robolectric tests of the now-playing screen, which is PlaybackActivity opened with the
 * show-queue extra set to false, with MusicService behind it. The open helper builds the screen
 * and waits for either the play/pause control or the full-screen message, so the same helper
 * serves tests with a queue and without one. Each test drives the screen by clicks, menu
 * selections, touch events or session transport calls. It then waits on the session's playback
 * state or on the shown text before asserting. Preferences and bookmark settings are changed
 * before the screen opens in the tests that depend on them.
 */
package com.evdelin.mediarenderer.ui;

import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;

import com.evdelin.accounts.BookmarkManager;
import com.evdelin.accounts.RendererManager;
import com.evdelin.fake.MediaFolder;
import com.evdelin.fake.MediaStoreProvider;
import com.evdelin.feedback.FeedbackReceiver;
import com.evdelin.http.UriEntry;
import com.evdelin.media.FormatDetector;
import com.evdelin.media.model2.AudioEntryImpl;
import com.evdelin.media.model2.AudioTrack;
import com.evdelin.mediarenderer.R;
import com.evdelin.mediarenderer.SessionShadows;
import com.evdelin.mediarenderer.playback3.PlayingNowPrefs;
import com.evdelin.mediarenderer.ui.settings.SelectOutputDeviceActivity;
import com.evdelin.queue.PlaybackQueueManager;
import com.evdelin.queue.PlayerController;
import com.evdelin.shoutcast.ShoutcastProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.evdelin.mediarenderer.PlaybackTests.queueAllMusic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The now-playing screen (PlaybackActivity as the app opens it, with MusicService behind it).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionShadows.Session.class, SessionShadows.Controller.class, SessionShadows.Transport.class})
public class NowPlayingTest extends ScreenTest {

    // The show-queue extra is false, so the now-playing view is shown and not the queue list.
    private ActivityController<PlaybackActivity> open() throws InterruptedException {
        Intent intent = new Intent(context, PlaybackActivity.class).putExtra("intent-key-show-queue", false);
        ActivityController<PlaybackActivity> screen = Robolectric.buildActivity(PlaybackActivity.class, intent).setup();
        // The wait ends on whichever view appears first: the play/pause control when something is
        // queued, or the full-screen message when the queue is empty.
        await(() -> screen.get().findViewById(R.id.include_playback_controls_skip_playpause).isShown()
                || screen.get().findViewById(R.id.playback_fragment_item_fullscreen_message_wrapper).isShown());
        return screen;
    }

    private void click(PlaybackActivity activity, int id) {
        // performClick returns true only when the view has a click listener, so a control with no
        // handler fails here and does not pass silently.
        assertTrue(activity.findViewById(id).performClick());
    }

    @Test
    public void showsTheSongAndPlaysPausesSkipsSeeksAndStops() throws Exception {
        // The screen opens before anything is queued, so it must follow a queue that starts after
        // it is already showing.
        PlaybackActivity activity = open().get();
        // A list played from the library plays from its first song
        queueAllMusic(context);
        await(() -> state() == PlaybackStateCompat.STATE_PLAYING && "Track 01".equals(shown(activity, R.id.playback_fragment_title)));
        assertEquals("Track 01", shown(activity, R.id.playback_fragment_title));
        // The format line reads the FLAC file's depth and rate, here 16bit and 44.1kHz.
        assertEquals("FLAC 16bit 44.1kHz", shown(activity, R.id.playback_include_audo_format_summary_line1));

        // The same control toggles play and pause, and each press is followed by a wait for the
        // session state to flip.
        click(activity, R.id.include_playback_controls_skip_playpause);
        await(() -> state() == PlaybackStateCompat.STATE_PAUSED);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        click(activity, R.id.include_playback_controls_skip_playpause);
        await(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());

        click(activity, R.id.include_playback_controls_skip_next);
        // Skip is only checked once both the new title and PLAYING are in place.
        await(() -> "Track 02".equals(shown(activity, R.id.playback_fragment_title)) && state() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals("Track 02", shown(activity, R.id.playback_fragment_title));

        // The seek bar follows the song, and a drag seeks
        SeekBar seekBar = activity.findViewById(R.id.playback_seekbar);
        // The maximum is set only after the song's length is known, so the test waits for it to be
        // positive. Track 02 lasts 0:10, and a maximum of 10000 matches that length in
        // milliseconds.
        await(() -> seekBar.getMax() > 0);
        assertEquals(10000, seekBar.getMax());
        // On that scale, a progress of 6000 is the 6-second mark.
        seekBar.setProgress(6000);
        // setProgress alone does not seek. Calling the listener's stop-tracking method stands in
        // for the user lifting a finger, and that is where the seek is sent.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        // The check is at least 6000 rather than equal, because playback keeps advancing the
        // position after the seek.
        await(() -> session.getPlaybackState().getPosition() >= 6000);
        assertTrue(session.getPlaybackState().getPosition() >= 6000);

        click(activity, R.id.include_playback_controls_skip_playpause);
        await(() -> state() == PlaybackStateCompat.STATE_PAUSED);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());

        // A long press stops
        assertTrue(activity.findViewById(R.id.include_playback_controls_skip_playpause).performLongClick());
        await(() -> state() == PlaybackStateCompat.STATE_STOPPED);
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
        assertEquals("Stop", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backWithTheDrawerOpenClosesItAndStaysOnTheScreen() throws Exception {
        PlaybackActivity activity = open().get();
        DrawerLayout drawer = activity.findViewById(R.id.nav_drawer_layout_id);
        // Opening without animation makes the drawer open at once, so no looper time is needed
        // before the check.
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        // Back with the drawer open must not finish the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anEmptyQueueShowsItsMessageAndTheRandomSongsButtonFillsIt() throws Exception {
        // The MediaStore provider is chosen as the device with nothing queued, so open() ends on
        // the full-screen message and not on the controls.
        RendererManager.setCurrentDevice(MediaStoreProvider.providerId);
        PlaybackActivity activity = open().get();
        await(() -> shown(activity, R.id.playback_fragment_item_fullscreen_message_text) != null);

        assertEquals("Playback queue is empty", shown(activity, R.id.playback_fragment_item_fullscreen_message_text));
        assertNull(shown(activity, R.id.playback_fragment_title));
        String button = shown(activity, R.id.playback_fragment_play_random_tracks_button);
        assertNotNull(button);

        click(activity, R.id.playback_fragment_play_random_tracks_button);
        // The random-songs button queues 3 songs. The wait also needs a title, so the message has
        // been replaced by a song before the asserts run.
        await(() -> PlayerController.getInstance().getQueueSize() == 3 && shown(activity, R.id.playback_fragment_title) != null);
        assertEquals(3, PlayerController.getInstance().getQueueSize());
        // Once a song is queued, the empty-queue message goes away.
        assertNull(shown(activity, R.id.playback_fragment_item_fullscreen_message_text));
    }

    @Test
    public void routeVolumeArtSwipeBookmarksSongDetailsPlayingToAndFeedback() throws Exception {
        // The volume controls are set to the buttons variant, and bookmarking is enabled, before
        // anything reads these preferences.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.pref_key_playing_now_volume_controls),
                        context.getString(R.string.pref_entryvalue_playing_now_volume_controls__buttons))
                .putBoolean(context.getString(R.string.pref_key_playing_now_bookmarking_enabled), true)
                .apply();
        // Both calls come after apply(), so anything they read from the preferences already holds
        // the new values.
        PlayingNowPrefs.onPreferenceChanged(null);
        BookmarkManager.resetEnabledCache();
        // Track 02 is given the genre Jazz, which the song-details text checks later.
        MediaFolder.genre("Jazz", "Track 02");
        AudioManager audio = (AudioManager) context.getSystemService(android.content.Context.AUDIO_SERVICE);
        // The stream volume starts at 5 with no flags, leaving room for one step up. The flags of
        // 0 mean no system volume UI is shown.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        queueAllMusic(context);
        PlaybackActivity activity = open().get();
        await(() -> "Track 01".equals(shown(activity, R.id.playback_fragment_title)));

        // Volume of this phone's route
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The up button raises the route's volume by one step, for example from 5 to 6, and the
        // popup shows "Volume: 6".
        click(activity, R.id.include_playback_item_vol_up_button);
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("Volume: " + (volume + 1), shown(activity, R.id.playback_fragment_item_volume_popup_text));

        // A swipe to the left on the art skips to the next song
        View art = activity.findViewById(R.id.playback_fragment_album_art_large);
        // The swipe goes from x 400 through 250 to 100 over 40 ms with about 10 px of vertical
        // drift, which makes it a 300 px leftward fling on the art.
        long t = SystemClock.uptimeMillis();
        art.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 100, 0));
        art.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 250, 105, 0));
        art.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 110, 0));
        // Idling the main looper for a second lets the work posted after the gesture run before
        // the title is checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> "Track 02".equals(shown(activity, R.id.playback_fragment_title)));
        assertEquals("Track 02", shown(activity, R.id.playback_fragment_title));

        // Bookmarks: set, the icon shows, cleared
        assertTrue(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.playback_fragment_menu_set_bookmarkable)));
        assertTrue(activity.findViewById(R.id.playback_fragment_item_bookmark).isShown());
        assertTrue(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.playback_fragment_menu_clear_bookmarkable)));
        assertEquals(false, activity.findViewById(R.id.playback_fragment_item_bookmark).isShown());

        // Song details, from the menu and from a tap on the title
        assertTrue(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.playback_fragment_menu_song_details)));
        // The song-details menu item opens MleDetailsActivity.
        assertEquals(MleDetailsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A tap on the title also opens the details. Its intent is kept so the details screen can
        // be built with it and its text read.
        click(activity, R.id.playback_fragment_title);
        Intent details = shadowOf(activity).getNextStartedActivity();
        MleDetailsActivity detailsScreen = Robolectric.buildActivity(MleDetailsActivity.class, details).setup().get();
        String text = shown(detailsScreen, R.id.activity_mle_details_text);
        // The genre its tags give, its length and format
        assertTrue(text, text.startsWith("Title: Track 02\nArtist: <unknown>\nAlbum: Album\nGenre: Jazz\nDuration: 0:10\nFormat: FLAC "));

        // The "playing to" banner names the route and opens the output-device screen
        assertEquals("This Device", shown(activity, R.id.playback_fragment_playing_to_device_name));
        // The "playing to" banner opens the output-device screen.
        click(activity, R.id.playback_fragment_playing_to_clickable);
        assertEquals(SelectOutputDeviceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Feedback: a cancellable top-up message, cancelled
        FeedbackReceiver.warning(context, TopUpQueueTask.TAG, "Topping up queue");
        // The warning is tagged with TopUpQueueTask.TAG, and for that tag the feedback bar offers
        // a Cancel button.
        await(() -> shown(activity, R.id.playback_include_feedback_layout_text) != null);
        assertEquals("Topping up queue", shown(activity, R.id.playback_include_feedback_layout_text));
        assertEquals("Cancel", shown(activity, R.id.playback_include_feedback_layout_cancel_button));
        click(activity, R.id.playback_include_feedback_layout_cancel_button);
        // The check runs right after the cancel click, so the bar must hide at once.
        assertNull(shown(activity, R.id.playback_include_feedback_layout_text));
    }

    @Test
    public void aBookmarkedSongResumesWhereItWasPausedAndStopped() throws Exception {
        // Only bookmarking is enabled here, and the cached enabled flag is reset after the
        // preference is written.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.pref_key_playing_now_bookmarking_enabled), true).apply();
        BookmarkManager.resetEnabledCache();
        queueAllMusic(context);
        PlaybackActivity activity = open().get();
        await(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        // The playing song is marked bookmarkable before any position is saved.
        assertTrue(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.playback_fragment_menu_set_bookmarkable)));

        // The song is sought to 6 seconds, then paused, then stopped with a long press.
        session.getTransportControls().seekTo(6000);
        await(() -> session.getPlaybackState().getPosition() >= 6000);
        click(activity, R.id.include_playback_controls_skip_playpause);
        await(() -> state() == PlaybackStateCompat.STATE_PAUSED);
        assertTrue(activity.findViewById(R.id.include_playback_controls_skip_playpause).performLongClick());
        await(() -> state() == PlaybackStateCompat.STATE_STOPPED);

        // Playing again after the stop must resume from the saved position. A position of at least
        // 6000 rules out a restart from 0.
        click(activity, R.id.include_playback_controls_skip_playpause);
        await(() -> state() == PlaybackStateCompat.STATE_PLAYING && session.getPlaybackState().getPosition() >= 6000);
        assertTrue(session.getPlaybackState().getPosition() >= 6000);
    }

    @Test
    public void aRadioStationOffersShareAndFavourite() throws Exception {
        // A Shoutcast entry with id "1" is played as a one-item queue with no play action, and the
        // screen must still show it and offer its radio controls.
        AudioEntryImpl station = new AudioEntryImpl(ShoutcastProvider.SHOUTCAST_SOURCE, "1", "Jazz FM");
        station.setTitle("Jazz FM");
        PlayerController.getInstance().playQueue(context, PlaybackQueueManager.createBrowseNode(station),
                PlayerController.PlayAction.NONE, false, null);
        PlaybackActivity activity = open().get();
        await(() -> "Jazz FM".equals(shown(activity, R.id.playback_fragment_title)));
        assertEquals("Jazz FM", shown(activity, R.id.playback_fragment_title));
        // Radio: share and favourite instead of shuffle, repeat and skipping
        assertNull(shown(activity, R.id.include_playback_controls_skip_next));
        assertTrue(activity.findViewById(R.id.include_playback_controls_share_button).isShown());
        assertTrue(activity.findViewById(R.id.include_playback_controls_fav_button).isShown());

        click(activity, R.id.include_playback_controls_share_button);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text names the station and the source.
        assertEquals("Listening to Jazz FM via Shoutcast Radio", share.getStringExtra(Intent.EXTRA_TEXT));

        // Favourites need a signed-in user: the sign-in dialog asks for one
        click(activity, R.id.include_playback_controls_fav_button);
        // The favourite tap without a signed-in user adds the dialog tagged "ensuresignedindlg".
        // The wait covers the fragment being added after the click.
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("ensuresignedindlg") != null);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("ensuresignedindlg"));
    }

    @Test
    public void aLossySongShowsItsBitrateInKbps() throws Exception {
        // Its bitrate in bits per second, as the resolver, the directory parser and ItemEntry store it
        AudioEntryImpl song = new AudioEntryImpl(MediaStoreProvider.providerId, "9", "Blue Tide");
        song.setTitle("Blue Tide");
        // The track's format, codec, bitrate and channel count are set by hand, so no detection
        // runs.
        AudioTrack mp3 = new AudioTrack(new UriEntry(Uri.parse("http://media.test/tide.mp3"), true), "audio/mpeg");
        mp3.setContainerStatus(FormatDetector.FileFormat.MP3);
        mp3.setEncoding(FormatDetector.Codec.MP3);
        mp3.setBitrate(128000);
        mp3.setChannels(2);
        // List.of gives an immutable list, and it is copied into the CopyOnWriteArrayList that
        // setChildren takes.
        song.setChildren(new CopyOnWriteArrayList<>(List.of(mp3)));
        // PLAYFIRST plays the single song.
        PlayerController.getInstance().playQueue(context, PlaybackQueueManager.createBrowseNode(song),
                PlayerController.PlayAction.PLAYFIRST, false, null);
        PlaybackActivity activity = open().get();
        await(() -> shown(activity, R.id.playback_include_audo_format_summary_line1) != null);
        // 128000 bits per second divided by 1000 gives "128kbps", and 2 channels read as "Stereo".
        assertEquals("MP3 128kbps Stereo", shown(activity, R.id.playback_include_audo_format_summary_line1));
    }
}
