/*
 * Reports whether the native "ffmpeg" library can be loaded, using one LibraryLoader shared by all
 * callers.
 */
package com.evdelin.ffmpeg;

import com.google.android.exoplayer2.util.LibraryLoader;

public final class FfmpegLoader {
    private static final LibraryLoader loader = new LibraryLoader("ffmpeg");

    public static boolean isAvailable() {
        return loader.isAvailable();
    }
}
