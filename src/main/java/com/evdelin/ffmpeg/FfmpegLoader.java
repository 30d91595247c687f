package com.evdelin.ffmpeg;

import com.google.android.exoplayer2.i.f;

public final class FfmpegLoader {
    /**
     * Built once, when this class is first used.
     */
    private static final f loader = new f("ffmpeg");

    public static boolean isAvailable() {
        return loader.a();
    }
}
