/*
 * Robolectric tests of the queue screen, which is PlaybackActivity opened with the show-queue
 * extra set to true, with MusicService behind it. The music folder is set to 35 songs, so "All
 * music" queues only part of it, and the list ends with a row that loads the rest. Rows are
 * reached through a helper that scrolls a position into view and waits for its holder. The current
 * song is identified by the resource its play icon was drawn from. The tests cover tapping,
 * dragging, swiping, the options menu, the add-URL dialog and the drawer. Each action is checked
 * against PlayerController's queue, the session and the shown counts.
 */
package com.evdelin.mediarenderer.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.evdelin.activity.FeedbackActivity;
import com.evdelin.mediarenderer.R;
import com.evdelin.mediarenderer.SessionShadows;
import com.evdelin.mediarenderer.service.MusicService;
import com.evdelin.queue.PlayerController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static com.evdelin.mediarenderer.PlaybackTests.queueAllMusic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The queue screen (PlaybackActivity with the queue shown, as the app opens it from the drawer and
 * the notification), with MusicService behind it. The music folder holds 35 songs, more than
 * "All music" queues at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionShadows.Session.class, SessionShadows.Controller.class, SessionShadows.Transport.class})
public class QueueScreenTest extends ScreenTest {

    // The count of 35 is also used by the drag test to work out how many songs were left out of
    // the queue.
    @Override
    protected int tracks() {
        return 35;
    }

    private PlaybackActivity open() throws InterruptedException {
        // The show-queue extra is true, so the queue list is shown, and the wait is for its song
        // count to appear.
        Intent intent = new Intent(context, PlaybackActivity.class).putExtra("intent-key-show-queue", true);
        PlaybackActivity activity = Robolectric.buildActivity(PlaybackActivity.class, intent).setup().get();
        await(() -> shown(activity, R.id.playback_fragment_queue_item_count) != null);
        return activity;
    }

    private static RecyclerView list(PlaybackActivity activity) {
        return activity.findViewById(R.id.playback_fragment_list_view);
    }

    /** The row of the list at this position, laid out. */
    private static RecyclerView.ViewHolder row(PlaybackActivity activity, int position) throws InterruptedException {
        RecyclerView list = list(activity);
        // Scrolling comes first because findViewHolderForAdapterPosition returns null for
        // positions that are not laid out. The wait covers the layout that follows the scroll.
        list.scrollToPosition(position);
        await(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position);
    }

    private static String title(RecyclerView.ViewHolder row) {
        return shown(row.itemView, R.id.playback_media_list_item_title);
    }

    private static int icon(RecyclerView.ViewHolder row) {
        // The shadow gives the resource id the icon's drawable was created from. Comparing ids
        // between rows is how the current song is told apart.
        return shadowOf(((ImageView) row.itemView.findViewById(R.id.playback_media_list_item_play_eq)).getDrawable())
                .getCreatedFromResId();
    }

    private String playing() {
        // The title of the song playing is read from the session's metadata rather than from the
        // list.
        return session.getMetadata().getDescription().getTitle().toString();
    }

    @Test
    public void listsTheQueueMarksTheCurrentSongAndPlaysOrPausesATappedOne() throws Exception {
        queueAllMusic(context);
        PlaybackActivity activity = open();
        await(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals("Playing from All music", shown(activity, R.id.playback_fragment_queue_playing_from));
        // The count label must equal PlayerController's queue size, whatever number "All music"
        // queued.
        assertEquals(PlayerController.getInstance().getQueueSize() + " songs", shown(activity, R.id.playback_fragment_queue_item_count));
        assertEquals("Track 01", title(row(activity, 0)));
        assertEquals("Track 02", title(row(activity, 1)));
        // The first song is playing, so its icon must differ from that of the row below.
        assertNotEquals(icon(row(activity, 0)), icon(row(activity, 1)));

        row(activity, 1).itemView.findViewById(R.id.playback_media_list_item_play_eq).performClick();
        await(() -> "Track 02".equals(playing()) && state() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals("Track 02", playing());
        // After Track 02 starts, rows 0 and 2 share the not-playing icon, and only row 1 differs.
        assertEquals(icon(row(activity, 2)), icon(row(activity, 0)));
        assertNotEquals(icon(row(activity, 2)), icon(row(activity, 1)));

        // A tap on the playing song's icon pauses it instead of restarting it.
        row(activity, 1).itemView.findViewById(R.id.playback_media_list_item_play_eq).performClick();
        await(() -> state() == PlaybackStateCompat.STATE_PAUSED);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
    }

    @Test
    public void dragMovesSwipeRemovesAndTheContainerRowLoadsMore() throws Exception {
        queueAllMusic(context);
        PlaybackActivity activity = open();
        Fragment queue = activity.getSupportFragmentManager().findFragmentById(R.id.activity_playback_fragment_holder);
        // The drag-and-swipe callback is held in private fields, QueueFragment's itemTouchHelper
        // and ItemTouchHelper's mCallback, so it is read by reflection. Renaming either field
        // breaks this test.
        Field helperField = QueueFragment.class.getDeclaredField("itemTouchHelper");
        helperField.setAccessible(true);
        Field callbackField = ItemTouchHelper.class.getDeclaredField("mCallback");
        callbackField.setAccessible(true);
        ItemTouchHelper.Callback rows = (ItemTouchHelper.Callback) callbackField.get(helperField.get(queue));

        // Track 03 dragged to the top
        RecyclerView list = list(activity);
        // Track 03 is moved one place at a time, from 2 to 1 and then from 1 to 0. Each step must
        // be accepted.
        assertTrue(rows.onMove(list, row(activity, 2), row(activity, 1)));
        assertTrue(rows.onMove(list, row(activity, 1), row(activity, 0)));
        // clearView ends the drag. The queue order is then awaited rather than asserted at once.
        rows.clearView(list, row(activity, 0));
        await(() -> "Track 03".equals(PlayerController.getInstance().getSongAt(0).getTrack().getTitle()));
        assertEquals("Track 03", PlayerController.getInstance().getSongAt(0).getTrack().getTitle());
        assertEquals("Track 01", PlayerController.getInstance().getSongAt(1).getTrack().getTitle());

        // Track 03 swiped away
        int size = PlayerController.getInstance().getQueueSize();
        // A right swipe on row 0 removes Track 03 and leaves Track 01 first again.
        rows.onSwiped(row(activity, 0), ItemTouchHelper.RIGHT);
        await(() -> PlayerController.getInstance().getQueueSize() == size - 1);
        assertEquals((size - 1) + " songs", shown(activity, R.id.playback_fragment_queue_item_count));
        assertEquals("Track 01", PlayerController.getInstance().getSongAt(0).getTrack().getTitle());

        // The row after the songs offers the container's other songs
        RecyclerView.ViewHolder more = row(activity, size - 1);
        // After the swipe the songs fill positions 0 to size-2, so the extra row sits at size-1.
        // If 20 songs had been queued, for example, the row is at 19, left is 35-20=15, and the
        // queue grows to 19+15=34.
        int left = tracks() - size;
        assertEquals(left + " more songs from All music", title(more));
        // Tapping the extra row's title appends the remaining songs, and the wait covers both the
        // queue and the count label.
        more.itemView.findViewById(R.id.playback_media_list_item_title).performClick();
        await(() -> PlayerController.getInstance().getQueueSize() == size - 1 + left);
        assertEquals(size - 1 + left, PlayerController.getInstance().getQueueSize());
        await(() -> ((size - 1 + left) + " songs").equals(shown(activity, R.id.playback_fragment_queue_item_count)));
        assertEquals((size - 1 + left) + " songs", shown(activity, R.id.playback_fragment_queue_item_count));
    }

    @Test
    public void theMenuTogglesShuffleRepeatAndEditModeAndQueuesAnAddedUrl() throws Exception {
        queueAllMusic(context);
        PlaybackActivity activity = open();
        await(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        String song = playing();
        // The options menu comes from the shadow, so its items can be selected without opening the
        // menu.
        Menu menu = shadowOf(activity).getOptionsMenu();

        // Each toggle is checked against the state before the tap, so the test holds whichever way
        // shuffle and repeat started. The toast names the new state.
        boolean shuffle = PlayerController.getInstance().isShuffle();
        assertTrue(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.playback_fragment_menu_shuffle)));
        assertEquals(!shuffle, PlayerController.getInstance().isShuffle());
        assertEquals(shuffle ? "Shuffle is off" : "Shuffle is on", ShadowToast.getTextOfLatestToast());
        boolean repeat = PlayerController.getInstance().isRepeat();
        assertTrue(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.playback_fragment_menu_repeat)));
        assertEquals(!repeat, PlayerController.getInstance().isRepeat());
        assertEquals(repeat ? "Repeat is off" : "Repeat is on", ShadowToast.getTextOfLatestToast());

        MenuItem edit = menu.findItem(R.id.playback_queue_fragment_menu_edit);
        // Expanding the edit item's action view enters edit mode, and selecting Done collapses it.
        assertTrue(edit.expandActionView());
        assertTrue(edit.isActionViewExpanded());
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.playback_queue_fragment_menu_done));
        assertEquals(false, edit.isActionViewExpanded());

        // Add URL: an empty one is refused, a URL goes to MusicService to be appended to the queue
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.playback_queue_fragment_menu_add_url));
        // The add-URL dialog is a fragment tagged "addurl", which is added after the menu click.
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("addurl") != null);
        DialogFragment addUrl = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("addurl");
        AlertDialog dialog = (AlertDialog) addUrl.getDialog();
        EditText url = dialog.findViewById(R.id.add_url_dlg_frag_url);
        // With the field empty, the positive button shows "Invalid URL" and the dialog stays open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Invalid URL", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        url.setText("http://radio.example/stream.mp3");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !dialog.isShowing());
        assertEquals(false, dialog.isShowing());
        Intent sent;
        // Other services may have been started earlier, so recorded starts are skipped until the
        // SEND_MULTIPLE one appears.
        do {
            sent = shadowOf(activity.getApplication()).getNextStartedService();
        } while (!Intent.ACTION_SEND_MULTIPLE.equals(sent.getAction()));
        assertEquals(MusicService.class.getName(), sent.getComponent().getClassName());
        // The URL goes to MusicService as a one-item EXTRA_STREAM list with the APPEND operation.
        assertEquals("[http://radio.example/stream.mp3]", String.valueOf(sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM)));
        assertEquals("APPEND", sent.getStringExtra("extra_op_type"));
        int size = PlayerController.getInstance().getQueueSize();
        // The recorded intent is handed to the service by hand, with flags 0 and start id 1.
        service.withIntent(sent).startCommand(0, 1);
        await(() -> PlayerController.getInstance().getQueueSize() == size + 1);
        boolean queued = false;
        // Positions 0 to size are searched, which covers all size+1 entries of the grown queue,
        // because the new entry's position is not asserted.
        for (int i = 0; i <= size; i++) {
            queued |= "http://radio.example/stream.mp3".equals(PlayerController.getInstance().getSongAt(i).getTrack().getTitle());
        }
        assertTrue(queued);
        // The added URL waits its turn: the song playing plays on
        await(() -> ((size + 1) + " songs").equals(shown(activity, R.id.playback_fragment_queue_item_count)));
        // The appended URL does not interrupt the song that was playing, and the queue's source is
        // still "All music".
        assertEquals(song, playing());
        assertEquals("Playing from All music", shown(activity, R.id.playback_fragment_queue_playing_from));
    }

    @Test
    public void theDrawerShowsNowPlayingAndTheQueueSendsFeedbackAndGoesBackToTheLibrary() throws Exception {
        queueAllMusic(context);
        PlaybackActivity activity = open();
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_drawer_nav_view_id)).getMenu();

        // The drawer's now-playing item swaps the holder to PlaybackItemFragment and checks its
        // own menu entry.
        drawer.performIdentifierAction(R.id.nav_drawer_now_playing, 0);
        await(() -> activity.findViewById(R.id.playback_fragment_title) != null);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.activity_playback_fragment_holder) instanceof PlaybackItemFragment);
        assertTrue(drawer.findItem(R.id.nav_drawer_now_playing).isChecked());

        // The queue item swaps back to QueueFragment.
        drawer.performIdentifierAction(R.id.nav_drawer_queue, 0);
        await(() -> activity.findViewById(R.id.playback_fragment_queue_item_count) != null);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.activity_playback_fragment_holder) instanceof QueueFragment);
        assertTrue(drawer.findItem(R.id.nav_drawer_queue).isChecked());

        // The feedback item starts FeedbackActivity.
        drawer.performIdentifierAction(R.id.nav_drawer_send_feedback, 0);
        assertEquals(FeedbackActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The music-library item finishes this activity.
        drawer.performIdentifierAction(R.id.nav_drawer_music_library, 0);
        assertTrue(activity.isFinishing());
    }
}
