package com.evdelin.queue;

import android.content.Context;
import android.os.Looper;

import com.evdelin.accounts.RendererManager;
import com.evdelin.app.radio.R;
import com.evdelin.fake.MediaFolder;
import com.evdelin.queue2.BrowseNode;
import com.evdelin.queue2.PlayQueue;
import com.evdelin.queue2.QueueItem;
import com.evdelin.util2.Callbacks;
import com.evdelin.util2.SeededRandom;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.evdelin.mediarenderer.PlaybackTests.allMusic;
import static com.evdelin.mediarenderer.PlaybackTests.forgetQueue;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The play queue as the app drives it: PlayerController.getInstance() over the phone's music
 * (the media store stand-in over a folder of FLAC files the test writes).
 */
@RunWith(RobolectricTestRunner.class)
public class PlayQueueTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private MediaFolder music;
    /**
     * Names of the resume actions the recorder listener receives, in the order the queue reports
     * them.
     */
    private final List<String> actions = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        music = new MediaFolder(tmp.newFolder("Music"));
        RendererManager.clearRenderers();
        forgetQueue();
    }

    @After
    public void tearDown() throws Exception {
        forgetQueue();
    }

    /**
     * File names are zero-padded, so Track 09 sorts before Track 10; the folder is registered once
     * after all files are written.
     */
    private void tracks(int count) throws Exception {
        for (int i = 1; i <= count; i++) {
            music.flac(String.format("Album/Track %02d.flac", i), 1);
        }
        music.register(true);
    }

    /** Runs the queue's worker thread and the main thread until neither has work due. */
    private void settle(PlayerController controller) {
        // The cast to PlaybackQueueManager reaches the job handler, whose looper is the worker
        // thread.
        Looper worker = ((PlaybackQueueManager) controller).getJobHandler().getLooper();
        // Each round idles the worker and then the main looper, since work on one can queue more
        // on the other; after 20 rounds it returns even if work is still due.
        for (int i = 0; i < 20; i++) {
            shadowOf(worker).idle();
            shadowOf(Looper.getMainLooper()).idle();
            if (shadowOf(worker).isIdle() && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
    }

    /**
     * Titles in queue order, so whole queues can be compared at once.
     */
    private static List<String> titles(PlayQueue queue) {
        List<String> titles = new ArrayList<>();
        for (QueueItem item : queue.getItems()) {
            titles.add(item.getTrack().getTitle());
        }
        return titles;
    }

    private PlayerController.QueueListener recorder() {
        return new PlayerController.QueueListener() {
            @Override
            public void onQueueChanged(PlayQueue queue, PlayerController.PlayAction resumeAction) {
                // Only the resume action is kept; song-list changes are ignored.
                actions.add(resumeAction.name());
            }

            @Override
            public void onSongsChanged(List<BrowseNode> songs) {
            }
        };
    }

    @Test
    public void playsAContainerAndSelectsByIndexAndId() throws Exception {
        tracks(4);
        PlayerController controller = PlayerController.getInstance();
        controller.addListener(recorder());
        QueueHelper.ToastQueueCallback callback = new QueueHelper.ToastQueueCallback();
        callback.attachWithTag(context, "Adding songs");

        controller.playQueue(context, allMusic(), PlayerController.PlayAction.PLAYFIRST, false, callback);
        settle(controller);

        // All four tracks are queued and the first is current, matching the PLAYFIRST action the
        // listener saw.
        assertEquals("[Track 01, Track 02, Track 03, Track 04]", titles(controller.getCurrentQueue()).toString());
        assertEquals(0, controller.getCurrentIndex());
        assertEquals("Track 01", controller.getCurrentCollection().getTitle());
        assertEquals(true, actions.contains("PLAYFIRST"));
        // The toast callback raises this text once the songs are in the queue.
        assertEquals("Songs added to queue", ShadowToast.getTextOfLatestToast());

        controller.setRepeatMode(2);
        // With repeat mode 2 the next song is Track 03, the item at index 2.
        assertEquals("Track 03", controller.getNextSong().getTrack().getTitle());
        QueueItem last = controller.getSongAt(3);
        // An item looked up by its id is the same object as the one at its position, and after
        // these calls the current index is 3.
        assertEquals(last, controller.getQueueById(last.getId()));
        assertEquals(3, controller.getCurrentIndex());
    }

    @Test
    public void topsUpFromFurtherPagesOnItsWorkerThread() throws Exception {
        tracks(40);
        PlayerController controller = PlayerController.getInstance();
        controller.playQueue(context, allMusic(), PlayerController.PlayAction.PLAYFIRST, false, null);
        settle(controller);
        // Forty tracks are found but only the first 25 are queued at first, and hasNext reports
        // that more remain.
        assertEquals(25, controller.getQueueSize());
        assertEquals(true, controller.hasNext());

        // Few items left after the selection: the next pages of the queued container are fetched
        controller.connect(context);
        settle(controller);
        // Settling lets the worker fetch the other 15, placed after the first 25: Track 26 at
        // index 25 through Track 40 at index 39, after which hasNext turns false.
        List<String> titles = titles(controller.getCurrentQueue());
        assertEquals(40, titles.size());
        assertEquals("Track 26", titles.get(25));
        assertEquals("Track 40", titles.get(39));
        assertEquals(false, controller.hasNext());
    }

    @Test
    public void savesTheQueueAndRestoresItOnTheNextStart() throws Exception {
        tracks(3);
        PlayerController controller = PlayerController.getInstance();
        controller.playQueue(context, allMusic(), PlayerController.PlayAction.PLAYFIRST, false, null);
        settle(controller);
        controller.setRepeatMode(1);
        // The item selected here and its token are what the restore must bring back.
        QueueItem selected = controller.getNextSong();
        selected.setPlaybackToken("token-2");

        // The save is scheduled on the queue's worker thread, 10 s on; it is run now, before the
        // app's integrity check ends this unverified build (5 s after its start)
        QueueUpdater worker = ((PlaybackQueueManager) controller).getJobHandler();
        // The job's message code is a private static constant, so it is read by reflection.
        Field job = QueueUpdater.class.getDeclaredField("MSG_STOP_PLAYBACK");
        job.setAccessible(true);
        int save = job.getInt(null);
        assertEquals(true, worker.hasMessages(save));
        // Handling the message inside a post runs it on the worker thread now rather than when its
        // delay ends.
        worker.post(() -> worker.handleMessage(worker.obtainMessage(save)));
        shadowOf(worker.getLooper()).idle();
        File saved = new File(context.getFilesDir(), "mql.bin");
        // The saved queue is written to mql.bin in the app's files directory.
        assertEquals(true, saved.length() > 0);

        forgetQueue();
        // The restore completes off the main looper, so the test waits up to 10 s of real time on
        // a latch, then idles the main looper to run what it posted.
        final CountDownLatch restored = new CountDownLatch(1);
        PlayerController next = PlayerController.getInstance();
        next.setCompletionCallback(new Callbacks.CompletionCallback() {
            @Override
            public void onComplete(int code) {
                restored.countDown();
            }
        });
        assertEquals(true, restored.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[Track 01, Track 02, Track 03]", titles(next.getCurrentQueue()).toString());
        QueueItem item = next.getNextSong();
        assertEquals(selected.getId(), item.getId());
        assertEquals("token-2", item.getPlaybackToken());
        assertEquals(selected.getTrack().getUniqueId(), item.getTrack().getUniqueId());
        // Only the selected item kept its token; the first item has none.
        assertEquals(null, next.getSongAt(0).getPlaybackToken());
        BrowseNode container = next.getSongs().get(0);
        assertEquals("All music", container.getName());
        // Index and offset are both 3, so all three songs of the container were loaded.
        assertEquals(3, container.getIndex());
        assertEquals(3, container.getOffset());
        assertEquals(container, item.getBrowseNode());

        // Turning "save queue on exit" off deletes the saved queue
        next.setShuffle(false);
        assertEquals(false, next.isBuffering());
        // The delete does not happen at once, so the file is polled for up to 5 s, 100 checks 50
        // ms apart.
        for (int i = 0; i < 100 && saved.exists(); i++) {
            Thread.sleep(50);
        }
        assertEquals(false, saved.exists());
    }

    @Test
    public void shuffleAndRepeatAreToggledAndKeptInPreferences() throws Exception {
        tracks(3);
        PlayerController controller = PlayerController.getInstance();
        controller.playQueue(context, allMusic(), PlayerController.PlayAction.PLAYFIRST, false, null);
        settle(controller);
        controller.setRepeatMode(1);
        QueueItem playing = controller.getNextSong();
        for (QueueItem item : controller.getCurrentQueue().getItems()) {
            item.setPlaybackToken("t" + item.getId());
        }
        assertEquals(false, controller.isShuffle());
        assertEquals(true, controller.isRepeat());

        // Shuffle on: the queue is rebuilt with the playing item first, the others lose their tokens
        assertEquals(true, controller.toggleShuffle(context, null));
        settle(controller);
        assertEquals(3, controller.getQueueSize());
        // The playing item moves to the front and becomes the current one.
        assertEquals(playing, controller.getSongAt(0));
        assertEquals(0, controller.getCurrentIndex());
        QueueItem other = controller.getSongAt(2);
        // Tokens are cleared on another thread, so this polls for up to 5 s in the same way.
        for (int i = 0; i < 100 && other.getPlaybackToken() != null; i++) {
            Thread.sleep(50);
        }
        assertEquals(null, other.getPlaybackToken());
        assertEquals("t" + playing.getId(), playing.getPlaybackToken());

        // toggleRepeat also returns the new state, here off.
        assertEquals(false, controller.toggleRepeat());
        assertEquals(false, controller.isRepeat());

        forgetQueue();
        PlayerController next = PlayerController.getInstance();
        // A new controller reads shuffle on and repeat off from the stored preferences.
        assertEquals(true, next.isShuffle());
        assertEquals(false, next.isRepeat());

        // A snapshot of a shuffle order, as the queue saves it, keeps its words when the order is reseeded
        SeededRandom.Generator order = new SeededRandom.Generator(40);
        SeededRandom.Generator.State snapshot = order.snapshot();
        // The words are cloned before setSize, so the comparison is against values taken earlier
        // rather than the same array.
        int[] words = snapshot.state.clone();
        order.setSize(40);
        assertArrayEquals(words, snapshot.state);
    }

    @Test
    public void removesAndMovesItemsAndContainersAndClears() throws Exception {
        tracks(3);
        PlayerController controller = PlayerController.getInstance();
        BrowseNode first = allMusic();
        BrowseNode second = allMusic();
        controller.playQueue(context, first, PlayerController.PlayAction.PLAYFIRST, false, null);
        settle(controller);
        controller.addToQueue(context, second, null);
        settle(controller);
        // Two containers of the same three tracks give six items, and getRepeatMode reads 2.
        assertEquals(6, controller.getQueueSize());
        assertEquals(2, controller.getRepeatMode());

        // Moving an item keeps the selection on the selected item and clears the others' tokens
        QueueItem selected = controller.getNextSong();
        QueueItem third = controller.getSongAt(2);
        third.setPlaybackToken("t3");
        selected.setPlaybackToken("t1");
        // Moving the third item to the front pushes the selected one from index 0 to 1; the
        // selected item keeps its token and the moved item loses its own.
        controller.insertSongAt(third, 0, null);
        assertEquals(third, controller.getSongAt(0));
        assertEquals(1, controller.getCurrentIndex());
        assertEquals(null, third.getPlaybackToken());
        assertEquals("t1", selected.getPlaybackToken());

        // appendSong on an item already queued takes it out: the size drops from 6 to 5 and its id
        // no longer finds it, while the selection stays where it was.
        controller.appendSong(third, null);
        assertEquals(5, controller.getQueueSize());
        assertEquals(null, controller.getSongById(third.getId()));
        assertEquals(selected, controller.getNextSong());

        // Containers move the same way: the second one goes to the front of the song list.
        controller.insertItemAt(second, 0, null);
        assertEquals(second, controller.getSongs().get(0));
        controller.appendItem(first, null);
        // After appendItem(first), getRepeatMode reads 1.
        assertEquals(1, controller.getRepeatMode());

        controller.play();
        // play() here empties the queue, getRepeatMode drops to 0 and there is no next song.
        assertEquals(0, controller.getQueueSize());
        assertEquals(0, controller.getRepeatMode());
        assertEquals(null, controller.getNextSong());
        // The cleared containers give up their loaded songs
        assertEquals(0, second.getBuffer().getEntities().size());
    }

    @Test
    public void reportsNoSongsAndErrorsThroughTheToastCallback() throws Exception {
        // The folder is registered with no tracks written, so the queue finds no songs and the
        // toast says so.
        music.register(true);
        PlayerController controller = PlayerController.getInstance();
        QueueHelper.ToastQueueCallback callback = new QueueHelper.ToastQueueCallback();
        callback.attachWithTag(context, "Adding songs");
        controller.playQueue(context, allMusic(), PlayerController.PlayAction.PLAYFIRST, false, callback);
        settle(controller);
        assertEquals(context.getString(R.string.zmp_no_songs_were_found), ShadowToast.getTextOfLatestToast());

        // A source error removes the container and is shown
        music.register(false);
        callback.attachWithTag(context, "Adding songs");
        // With registration set to false the media store refuses access, and the toast adds the
        // permission message to the fixed failure text.
        controller.playQueue(context, allMusic(), PlayerController.PlayAction.PLAYFIRST, false, callback);
        settle(controller);
        assertEquals("Could not add songs(s) to queue: " + context.getString(R.string.zmp_permission_denied_media_store_provider),
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, controller.getRepeatMode());
    }
}
