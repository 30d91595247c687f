/*
 * Holds static lookup tables keyed by raw MPEG header field values. Version indexes follow
 * VERSION_NAMES (0 for MPEG-2.5, 2 for MPEG-2, 3 for MPEG-1, 1 reserved) and layer indexes follow
 * LAYER_NAMES (1 for Layer 3 through 3 for Layer 1). Each getter checks the index and then picks a
 * table by version. The reserved version, or an index out of range, reports an assertion failure
 * and returns 0.
 */
package com.evdelin.audio.mpeg;

import com.evdelin.app.BaseApplication;

public class MpegTables {
    public static final String[] LAYER_NAMES = { "Layer Reserved", "Layer 3", "Layer 2", "Layer 1" };
    public static final String[] VERSION_NAMES = { "MPEG-2.5", "MPEG-RESERVED", "MPEG-2", "MPEG-1" };

    /**
     * Mp3Parser reads these entries as channel counts.
     */
    public static final int[] FREE_FORMAT_BITRATES = { 2, 2, 2, 1 };
    /**
     * Bitrates in kbit/s by the 4-bit bitrate index, where index 0 holds 0.
     */
    static final int[] BITRATES_V1_L1 = { 0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448 };
    static final int[] BITRATES_V1_L2 = { 0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384 };
    static final int[] BITRATES_V1_L3 = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320 };
    static final int[] BITRATES_V2_L1 = { 0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256 };
    static final int[] BITRATES_V2_L23 = { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160 };

    static final int[] SAMPLE_RATES_V1 = { 44100, 48000, 32000 };
    static final int[] SAMPLE_RATES_V2 = { 22050, 24000, 16000 };
    static final int[] SAMPLE_RATES_V25 = { 11025, 12000, 8000 };

    /**
     * Indexed by layer index, so the reserved layer gives 0. MPEG-1 Layer 3 gives 1152, and MPEG-2
     * Layer 3 gives 576.
     */
    static final int[] SAMPLES_PER_FRAME_V1 = { 0, 1152, 1152, 384 };
    static final int[] SAMPLES_PER_FRAME_V2 = { 0, 576, 1152, 384 };
    static final int[] SAMPLES_PER_FRAME_V25 = { 0, 576, 1152, 384 };

    public static int getSampleRate(int version, int index) {
        // Every sample-rate table has 3 entries, so this one check covers all versions and rejects
        // index 3.
        if (index < 0 || index >= SAMPLE_RATES_V1.length) {
            BaseApplication.assertFail();
            return 0;
        }

        switch (version) {
            case 2:
                return valueAt(SAMPLE_RATES_V2, index);
            case 3:
                return SAMPLE_RATES_V1[index];
            case 0:
                return valueAt(SAMPLE_RATES_V25, index);
            default:
                BaseApplication.assertFail();
                return 0;
        }
    }

    public static int getBitrate(int version, int index) {
        // Looks up samples per frame by version and layer index. For example, version 2 with layer
        // 1 gives 576.
        if (index < 0 || index >= SAMPLES_PER_FRAME_V1.length) {
            BaseApplication.assertFail();
            return 0;
        }

        switch (version) {
            case 2:
                return valueAt(SAMPLES_PER_FRAME_V2, index);
            case 3:
                return SAMPLES_PER_FRAME_V1[index];
            case 0:
                return valueAt(SAMPLES_PER_FRAME_V25, index);
            default:
                BaseApplication.assertFail();
                return 0;
        }
    }

    private static int valueAt(int[] table, int index) {
        if (index < 0 || index >= table.length) {
            BaseApplication.assertFail();
            return 0;
        }
        return table[index];
    }

}
