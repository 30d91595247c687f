/*
 * Checks that each audio or playlist extension gives the same FileFormat from a file name, from
 * that format's own MIME type, and from a URL with a query string. It also checks an alternate
 * FLAC MIME type and two inputs that map to UNKNOWN.
 */
package com.evdelin.media;

import com.evdelin.media.FormatDetector.FileFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FormatDetectorTest {

    @Test
    public void fileNamesMimeTypesAndUrlsGiveTheSameFormat() {
        // "b.MP3" shows that extension matching ignores case.
        for (String name : new String[]{"a.flac", "b.MP3", "c.wav", "d.ogg", "e.m4a", "f.opus", "g.m3u", "h.m3u8"}) {
            FileFormat format = FileFormat.fromFileName(name);
            assertEquals(name, format, FileFormat.fromMimeString(format.getMimeType()));
            // The query string after the extension must not affect the result.
            assertEquals(name, format, FileFormat.fromUrl("http://host/music/" + name + "?x=1"));
        }
        assertEquals(FileFormat.FLAC, FileFormat.fromMimeString("audio/x-flac"));
        assertEquals(FileFormat.UNKNOWN, FileFormat.fromFileName("cover.jpg"));
        assertEquals(FileFormat.UNKNOWN, FileFormat.fromMimeString("audio/x-mpegurl"));
    }
}
