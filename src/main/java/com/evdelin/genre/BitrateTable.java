/*
 * Holds the fixed list of selectable stream bitrates in bits per second, plus two plain data
 * holders that carry a station's stream changes and its descriptive changes to the provider.
 */
package com.evdelin.genre;

import android.net.Uri;

import com.evdelin.media.FormatDetector;

public class BitrateTable {
    private static final int[] BITRATES = {
            16000,
            20000,
            24000,
            32000,
            40000,
            48000,
            56000,
            64000,
            80000,
            96000,
            112000,
            128000,
            144000,
            160000,
            192000,
            224000,
            256000,
            320000
    };

    /**
     * Returns the shared array itself, so callers must treat it as read-only; the station dialog
     * only copies values out of it.
     */
    public static int[] getBitrates() {
        return BITRATES;
    }

    public static class StationUpdate {
        public long rowId = 0L;
        public Uri uri = null;
        public String mimeType = null;
        /**
         * IGNORE is the default for the format fields, and the edit dialog also sets containerType
         * to it when the stream URL is unchanged.
         */
        public FormatDetector.FileFormat containerType = FormatDetector.FileFormat.IGNORE;
        public FormatDetector.FileFormat codecType = FormatDetector.FileFormat.IGNORE;
        public FormatDetector.Codec codecKind = FormatDetector.Codec.IGNORE;
        public int bitrate = 0;
    }

    public static class StationInfo {
        public long rowId = 0L;
        public String name = null;
        public int genreId = 0;
        public Uri imageUri = null;
        public boolean replace = false;
    }
}
