/*
 * Checks BookmarkManager on the Robolectric application. A position saved for a marked entry is
 * found again through a newly built entry with the same service, id and title, so lookups do not
 * depend on the object that was marked. The bookmarking preference decides whether anything is
 * kept, and each test sets it through setBookmarkingEnabled before touching the manager.
 */
package com.evdelin.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.evdelin.app.radio.R;
import com.evdelin.media.model2.AudioEntryImpl;
import com.evdelin.media.model2.ServiceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookmarkManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** An audiobook as the library lists it: each listing makes a new entry. */
    private static AudioEntryImpl audiobook() {
        // Each call builds a new object, standing for a fresh listing of the same book.
        AudioEntryImpl book = new AudioEntryImpl(ServiceId.of("local", "Audiobooks"), "war-and-peace", "War and Peace");
        book.setSizeBytes(61 * 3600);
        return book;
    }

    private void setBookmarkingEnabled(boolean enabled) {
        // commit writes synchronously, so the value is stored before the cache is reset.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.pref_key_playing_now_bookmarking_enabled), enabled)
                .commit();
        // Without the reset the manager could go on using the flag it read earlier.
        BookmarkManager.resetEnabledCache();
    }

    @Test
    public void savesReadsAndClearsThePositionOfALongTrack() {
        setBookmarkingEnabled(true);
        AudioEntryImpl playing = audiobook();
        assertFalse(BookmarkManager.hasSavedBookmark(context, playing));

        BookmarkManager.markBookmarked(context, playing, 90_000L);
        // 37 × 3,600,000 ms = 133,200,000, plus 12,000 gives 133,212,000 ms.
        long position = 37L * 3600_000 + 12_000;   // 37 h 0 min 12 s in
        BookmarkManager.saveBookmarkPosition(context, playing, position);

        // A new instance shows the bookmark is matched by the entry's fields, not by identity.
        AudioEntryImpl listedAgain = audiobook();
        assertTrue(BookmarkManager.hasSavedBookmark(context, listedAgain));
        assertEquals(position, BookmarkManager.getBookmarkPosition(context, listedAgain));

        BookmarkManager.clearBookmark(context, listedAgain);
        // -1 stands for no saved bookmark.
        assertEquals(-1, BookmarkManager.getBookmarkPosition(context, audiobook()));
    }

    @Test
    public void nothingIsKeptWhileBookmarkingIsOff() {
        setBookmarkingEnabled(false);
        AudioEntryImpl playing = audiobook();
        BookmarkManager.markBookmarked(context, playing, 90_000L);

        setBookmarkingEnabled(true);
        // Turning bookmarking back on does not bring back the mark made while it was off.
        assertEquals(-1, BookmarkManager.getBookmarkPosition(context, audiobook()));
        // Only a marked bookmark is updated: playback positions alone make none.
        BookmarkManager.saveBookmarkPosition(context, playing, 120_000L);
        assertEquals(-1, BookmarkManager.getBookmarkPosition(context, audiobook()));
    }
}
