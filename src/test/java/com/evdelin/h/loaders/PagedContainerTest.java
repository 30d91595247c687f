/*
 * Builds a temporary music folder of 25 FLAC files, loads its "All music" container through
 * MediaLoader with a query limit of 10, and checks that the cursor reports every row while only
 * some are loaded. The fast-scroll labels cover the whole list, including rows not yet loaded.
 * Requesting an unloaded row goes through the PagingListener set on the cursor. The AsyncTask
 * executor runs the work inline and the main looper is idled, so the page-in and its callbacks
 * finish before the assertions.
 */
package com.evdelin.h.loaders;

import android.content.Context;
import android.os.Looper;

import com.evdelin.accounts.RendererManager;
import com.evdelin.browse.BrowseSource;
import com.evdelin.cache.window.PagingDataSource;
import com.evdelin.cache.window.SparseStrings;
import com.evdelin.fake.MediaFolder;
import com.evdelin.fake.MediaStoreProvider;
import com.evdelin.media.model.MediaNode;
import com.evdelin.media.model2.ContainerEntryImpl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A container longer than one page: the first page comes with the cursor and its fast-scroll
 * labels, a later row is paged in when the list asks for it.
 */
@RunWith(RobolectricTestRunner.class)
public class PagedContainerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pagesInRowsOnRequest() throws Exception {
        MediaFolder music = new MediaFolder(tmp.newFolder("Music"));
        for (int i = 10; i < 35; i++) {
            // The letter is 'A' + (i - 10) / 5, so tracks 10 to 14 get A and tracks 30 to 34 get
            // E. Track 32 is therefore titled "E track 32", and it sits at position 22 once the
            // titles are sorted.
            music.flac("Album/" + (char) ('A' + (i - 10) / 5) + " track " + i + ".flac", 1);
        }
        music.register(true);
        Context context = RuntimeEnvironment.getApplication();
        RendererManager.clearRenderers();
        BrowseSource.QueryOptions options = new BrowseSource.QueryOptions();
        options.limit = 10;
        EntryCursorBase cursor = new MediaLoader(context,
                new ContainerEntryImpl(MediaStoreProvider.providerId, "ALLMUSIC:0", 8, "All music"),
                options, true).loadInBackground();
        assertEquals(25, cursor.getCount());
        // Rows 20 to 24 are not yet loaded after the first load, so row 22 below still has to be
        // paged in.
        assertEquals(20, cursor.getLoadedCount());
        // A list longer than the options' limit comes with fast-scroll labels for the whole list
        SparseStrings labels = cursor.getStrings();
        assertEquals("A", labels.get(0));
        // Position 20 is the first row of group E (20 / 5 = 4, 'A' + 4), and it lies past the
        // loaded rows.
        assertEquals("E", labels.get(20));
        assertFalse(cursor.isPositionLoaded(22));

        final List<String> events = new ArrayList<>();
        cursor.setStrings(new PagingDataSource.PagingListener<Object>() {
            public void onRowReady(int position, Object holder) {
                events.add("ready " + position);
            }

            public void onRowLoaded(int position, Object holder, boolean sameClass) {
                events.add("loaded " + position);
            }

            public void onRowError(int position, Object holder, int errorMessageResId) {
                events.add("error " + position);
            }
        });
        // AsyncTask work now runs on the calling thread. The reset in finally puts back the
        // default executor, so later tests are not affected even if an assertion fails.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            assertTrue(cursor.requestRow(22, "holder"));
            // The listener callbacks are posted to the main looper, so it must be idled before the
            // events list is read.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            ShadowPausedAsyncTask.reset();
        }
        // Ready comes before loaded, and no error event is recorded.
        assertEquals("[ready 22, loaded 22]", events.toString());
        assertTrue(cursor.moveToPosition(22));
        assertEquals("E track 32", ((MediaNode) cursor.getEntry()).getTitle());
        // The page that brought in row 22 also filled rows 20 to 24, so all 25 rows are now
        // loaded.
        assertEquals(25, cursor.getLoadedCount());
    }
}
