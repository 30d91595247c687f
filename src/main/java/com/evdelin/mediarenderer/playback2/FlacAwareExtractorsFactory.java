/*
 * Gives ExoPlayer the list of container extractors to try, adding a FLAC extractor only when its
 * class can be found by reflection. The lookup happens once when the class loads, and
 * createExtractors builds a new array on each call: nine built-in extractors in a fixed order,
 * plus the FLAC one in the last slot when it is available.
 */
package com.evdelin.mediarenderer.playback2;

import java.lang.reflect.Constructor;

public class FlacAwareExtractorsFactory implements com.google.android.exoplayer2.extractor.ExtractorsFactory {
    private static final Constructor<? extends com.google.android.exoplayer2.extractor.Extractor> flacExtractorConstructor;

    static {
        Constructor<? extends com.google.android.exoplayer2.extractor.Extractor> flacExtractorConstructor1;
        try {
            Class<?> clazz = Class.forName("com.google.android.exoplayer2.ext.flac.FlacExtractor");
            flacExtractorConstructor1 = clazz.asSubclass(com.google.android.exoplayer2.extractor.Extractor.class).getConstructor();
        } catch (ClassNotFoundException e) {
            flacExtractorConstructor1 = null;
        } catch (NoSuchMethodException e) {
            flacExtractorConstructor1 = null;
        }
        flacExtractorConstructor = flacExtractorConstructor1;
    }

    /**
     * Nothing in this class assigns these fields, so the three flag fields stay 0 and
     * timestampMode stays 1.
     */
    private int mp3Flags;
    private int ac3Flags;
    private int wavFlags;
    private int timestampMode = 1;


    @Override
    public synchronized com.google.android.exoplayer2.extractor.Extractor[] createExtractors() {
        com.google.android.exoplayer2.extractor.Extractor[] extractors =
                new com.google.android.exoplayer2.extractor.Extractor[flacExtractorConstructor == null ? 9 : 10];
        extractors[0] = new com.google.android.exoplayer2.extractor.mp4.FragmentedMp4Extractor(mp3Flags);
        extractors[1] = new com.google.android.exoplayer2.extractor.mp4.Mp4Extractor();
        extractors[2] = new com.google.android.exoplayer2.extractor.mp3.Mp3Extractor(ac3Flags);
        extractors[3] = new com.google.android.exoplayer2.extractor.ts.AdtsExtractor();
        extractors[4] = new com.google.android.exoplayer2.extractor.ts.Ac3Extractor();
        extractors[5] = new com.google.android.exoplayer2.extractor.ts.TsExtractor(timestampMode, wavFlags, com.google.android.exoplayer2.extractor.ts.TsExtractor.DEFAULT_TIMESTAMP_SEARCH_BYTES);
        extractors[6] = new com.google.android.exoplayer2.extractor.ogg.OggExtractor();
        extractors[7] = new com.google.android.exoplayer2.extractor.ts.PsExtractor();
        extractors[8] = new com.google.android.exoplayer2.extractor.wav.WavExtractor();
        if (flacExtractorConstructor != null) {
            try {
                // Failure here follows a successful lookup, so it is rethrown as
                // IllegalStateException instead of being skipped.
                extractors[9] = flacExtractorConstructor.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("Unexpected error creating FLAC extractor", e);
            }
        }

        return extractors;
    }
}
