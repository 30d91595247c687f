package com.evdelin.mediarenderer.ui;

import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdelin.mediarenderer.R;
import com.evdelin.mediarenderer.SessionShadows;
import com.evdelin.queue.PlayerController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static com.evdelin.app.zooter.Screens.text;
import static com.evdelin.mediarenderer.PlaybackTests.queueAllMusic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The playback diagnostics screen, for the song playing on this phone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp",
        shadows = {SessionShadows.Session.class, SessionShadows.Controller.class, SessionShadows.Transport.class})
public class DiagnosePlaybackTest extends ScreenTest {

    /** The rows of the list: each test's title and status. */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 1; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(shown(row, R.id.diagnose_playback_list_item_title_textview) + ": "
                    + shown(row, R.id.diagnose_playback_list_item_status_textview));
        }
        return rows;
    }

    /** Plays all music and opens the screen once it lists its checks for the first song. */
    private DiagnosePlaybackActivity openWhileTrack01Plays() throws Exception {
        queueAllMusic(context);
        await(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        DiagnosePlaybackActivity activity = Robolectric.buildActivity(DiagnosePlaybackActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.diagnose_playback_activity_recycler_view);
        await(() -> list.getChildCount() > 0);
        assertEquals("Song: Track 01", shown(activity, R.id.diagnose_playback_activity_header_tracktitle_textview));
        return activity;
    }

    @Test
    public void runsItsChecksOnThePlayingSongAndListsTheResults() throws Exception {
        DiagnosePlaybackActivity activity = openWhileTrack01Plays();
        RecyclerView list = activity.findViewById(R.id.diagnose_playback_activity_recycler_view);
        assertEquals("Media Server: This device", shown(activity, R.id.diagnose_playback_activity_header_servername_textview));
        assertEquals("Playback device: This Device", shown(activity, R.id.diagnose_playback_activity_header_playbackdevice_textview));

        assertTrue(activity.findViewById(R.id.diagnose_playback_activity_button_start).performClick());
        await(() -> text(list, "Finished") != null);
        // Each row shows its result once its check is done: the phone plays the song's file. (The
        // device check that follows asks this phone's decoders, which Robolectric has none of.)
        assertEquals("[Checking media file url: OK, Checking media file access: OK, "
                + "Getting media file format: OK. Format = FLAC 16bit 44.1kHz Stereo (audio/flac).]",
                rows(list).subList(0, 3).toString());
    }

    @Test
    public void refreshShowsTheSongThatPlaysNow() throws Exception {
        DiagnosePlaybackActivity activity = openWhileTrack01Plays();

        // The next song plays; a tap on refresh shows it in the header
        session.getTransportControls().skipToNext();
        await(() -> "Track 02".equals(PlayerController.getInstance().getCurrentCollection().getTitle()));
        assertTrue(activity.findViewById(R.id.diagnose_playback_activity_button_refresh).performClick());
        await(() -> "Song: Track 02".equals(shown(activity, R.id.diagnose_playback_activity_header_tracktitle_textview)));
        assertEquals("Song: Track 02", shown(activity, R.id.diagnose_playback_activity_header_tracktitle_textview));
    }
}
