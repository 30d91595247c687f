/*
 * Parses M3U text with PlaylistParser in extended and plain form. In extended form, each #EXTINF
 * line starts an entry with its duration and title, and the URLs after it collect into that entry.
 * Other lines starting with # and blank lines are skipped. In plain form there is one entry
 * holding every URL and no title.
 */
package com.evdelin.media;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistParserTest {

    @Test
    public void parsesExtendedM3uSkippingComments() {
        PlaylistParser playlist = PlaylistParser.parse("#EXTM3U\n"
                + "#EXTINF:123,Artist - Title, Live\n"
                + "http://a/1.mp3\n"
                + "#EXTVLCOPT:network-caching=1000\n"
                + "http://a/2.mp3\n"
                + "\n"
                + "#EXTINF:-1,Radio\n"
                + "http://r/s\n");
        assertTrue(playlist.isExtended);
        assertEquals(2, playlist.entries.size());
        assertEquals(123, playlist.entries.get(0).durationSeconds);
        // The title is everything after the first comma, so commas inside the title stay.
        assertEquals("Artist - Title, Live", playlist.entries.get(0).title);
        // The URL after the #EXTVLCOPT line still joins the first entry, since only #EXTINF starts
        // a new one.
        assertEquals(Arrays.asList("http://a/1.mp3", "http://a/2.mp3"), playlist.entries.get(0).urls);
        // A duration of -1, as used for streams, is kept as it is.
        assertEquals(-1, playlist.entries.get(1).durationSeconds);
        assertEquals(Arrays.asList("http://r/s"), playlist.entries.get(1).urls);
    }

    @Test
    public void plainM3uIsOneEntryOfAllItsUrls() {
        // Without #EXTM3U on the first line, #EXTINF is treated as a comment and both URLs go into
        // one entry.
        PlaylistParser playlist = PlaylistParser.parse("a.mp3\n# a comment\n#EXTINF:5,Not extended\nb.mp3\n");
        assertFalse(playlist.isExtended);
        assertEquals(1, playlist.entries.size());
        assertEquals(Arrays.asList("a.mp3", "b.mp3"), playlist.entries.get(0).urls);
        assertEquals(null, playlist.entries.get(0).title);
    }
}
