package com.evdelin.mediarenderer.playback2;

import java.lang.reflect.Constructor;

public class FlacAwareExtractorsFactory implements com.google.android.exoplayer2.c.g {
    private static final Constructor<? extends com.google.android.exoplayer2.c.d_2> flacExtractorConstructor;

    static {
        Constructor<? extends com.google.android.exoplayer2.c.d_2> flacExtractorConstructor1;
        try {
            // FLAC support is optional. If the extension class or its no-argument constructor is
            // missing, the constructor stays null and no FLAC extractor is offered.
            Class<?> clazz = Class.forName("com.google.android.exoplayer2.ext.flac.FlacExtractor");
            flacExtractorConstructor1 = clazz.asSubclass(com.google.android.exoplayer2.c.d_2.class).getConstructor();
        } catch (ClassNotFoundException e) {
            flacExtractorConstructor1 = null;
        } catch (NoSuchMethodException e) {
            flacExtractorConstructor1 = null;
        }
        flacExtractorConstructor = flacExtractorConstructor1;
    }

    private int mp3Flags;
    private int ac3Flags;
    private int wavFlags;
    private int timestampMode = 1;


    @Override
    public synchronized com.google.android.exoplayer2.c.d_2[] a() {
        // The array holds 9 extractors, or 10 when the FLAC extension is present, with FLAC in the
        // last slot.
        com.google.android.exoplayer2.c.d_2[] extractors =
                new com.google.android.exoplayer2.c.d_2[flacExtractorConstructor == null ? 9 : 10];
        extractors[0] = new com.google.android.exoplayer2.c.b.e_2(mp3Flags);
        extractors[1] = new com.google.android.exoplayer2.c.b.g();
        extractors[2] = new com.google.android.exoplayer2.c.a.b_2(ac3Flags);
        extractors[3] = new com.google.android.exoplayer2.c.d.c_2();
        extractors[4] = new com.google.android.exoplayer2.c.d.a_2();
        extractors[5] = new com.google.android.exoplayer2.c.d.u(timestampMode, wavFlags);
        extractors[6] = new com.google.android.exoplayer2.c.c.c_2();
        extractors[7] = new com.google.android.exoplayer2.c.d.p();
        extractors[8] = new com.google.android.exoplayer2.c.e.a_2();
        if (flacExtractorConstructor != null) {
            try {
                extractors[9] = flacExtractorConstructor.newInstance();
            } catch (Exception e) {
                // A constructor that was found when the class loaded but fails here is raised as
                // an error and not skipped.
                throw new IllegalStateException("Unexpected error creating FLAC extractor", e);
            }
        }

        return extractors;
    }
}
