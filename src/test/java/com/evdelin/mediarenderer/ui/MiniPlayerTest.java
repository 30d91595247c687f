package com.evdelin.mediarenderer.ui;

import android.content.Intent;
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
import org.robolectric.annotation.Config;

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
        queueAllMusic(context);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> "Track 01".equals(shown(activity, R.id.playback_fragment_title)) && state() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals("Track 01", shown(activity, R.id.playback_fragment_title));
        assertNull(shown(activity, R.id.playback_fragment_smallitem_message_wrapper));

        Fragment bar = activity.getSupportFragmentManager().findFragmentById(R.id.upnp_cast_activity_main_playback_fragment_holder);
        assertTrue(bar.getView().performClick());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlaybackActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(false, opened.getBooleanExtra("intent-key-show-queue", true));
    }

    @Test
    public void anEmptyQueueShowsItsMessageAndPlaysRandomSongs() throws Exception {
        RendererManager.setCurrentDevice(MediaStoreProvider.providerId);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> shown(activity, R.id.playback_fragment_play_random_tracks_button) != null);
        assertNull(shown(activity, R.id.playback_fragment_title));
        assertNotNull(shown(activity, R.id.playback_fragment_play_random_tracks_button));

        assertTrue(activity.findViewById(R.id.playback_fragment_smallitem_message_wrapper).performClick());
        await(() -> PlayerController.getInstance().getQueueSize() == 3 && state() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals(3, PlayerController.getInstance().getQueueSize());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
    }
}
