/*
 * Writes a 7-second FLAC file with MediaFolder into a temporary folder and probes its file URI
 * through MetadataExtractor.extractFromUri. The test checks the format, rate, depth and duration
 * found, and the approximate flag. A content URI returns null instead of being probed.
 */
package com.evdelin.media;

import android.net.Uri;

import com.evdelin.fake.MediaFolder;
import com.evdelin.media.FormatDetector.FileFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MetadataExtractorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void probesAFileUriAndLeavesContentUrisAlone() throws Exception {
        // The 7 passed here comes back below as a duration of 7000 ms.
        File flac = new MediaFolder(tmp.getRoot()).flac("a.flac", 7);
        TrackInfo info = new MetadataExtractor().extractFromUri(Uri.fromFile(flac), FileFormat.FLAC);
        assertEquals(FileFormat.FLAC, info.format);
        assertEquals(44100, info.sampleRate);
        assertEquals(16, info.bitDepth);
        assertEquals(7000, info.durationMs);
        assertTrue(info.approximate);

        assertNull(new MetadataExtractor().extractFromUri(Uri.parse("content://media/external/audio/media/1"), FileFormat.FLAC));
    }
}
