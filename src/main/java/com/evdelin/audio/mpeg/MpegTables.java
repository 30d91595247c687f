package com.evdelin.audio.mpeg;

import com.evdelin.app.BaseApplication;

public class MpegTables {
    public static final String[] LAYER_NAMES = { "Layer Reserved", "Layer 3", "Layer 2", "Layer 1" };
    public static final String[] VERSION_NAMES = { "MPEG-2.5", "MPEG-RESERVED", "MPEG-2", "MPEG-1" };

    public static final int[] FREE_FORMAT_BITRATES = {};
    static final int[] BITRATES_V1_L1 = {};
    static final int[] BITRATES_V1_L2 = {};
    static final int[] BITRATES_V1_L3 = {  };
    static final int[] BITRATES_V2_L1 = {};
    static final int[] BITRATES_V2_L23 = {};

    static final int[] SAMPLE_RATES_V1 = {};
    static final int[] SAMPLE_RATES_V2 = {};
    static final int[] SAMPLE_RATES_V25 = {};

    static final int[] SAMPLES_PER_FRAME_V1 = {};
    static final int[] SAMPLES_PER_FRAME_V2 = {};
    static final int[] SAMPLES_PER_FRAME_V25 = {};

    public static int getSampleRate(int version, int index) {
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
