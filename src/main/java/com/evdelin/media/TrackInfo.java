package com.evdelin.media;

import com.evdelin.media.FormatDetector.Codec;
import com.evdelin.media.FormatDetector.FileFormat;

/** Holds information about an audio track. */
public class TrackInfo {
    // Audio format information

    /** Number of channels, or negative for special values. */
    public int channels = -2;

    /** Bit depth of samples, or a negative value for an invalid or special value. */
    public int bitDepth = -2;

    /** Sample rate, or a negative value for an invalid or special value. */
    public int sampleRate = -2;

    /** For lossy, the layer type. */
    public int layer;

    /** Bitrate, or a negative value for unknown. */
    public int bitrate = -2;

    /** File's format, as opposed to the codec. */
    public FileFormat format = FileFormat.UNKNOWN;

    /** Audio codec. */
    public Codec codec = Codec.UNKNOWN;

    /** Offset of the audio data, or a negative value for unknown. */
    public long dataOffset = -1;

    /** Total size, or -1 for unknown. */
    public long totalSize = -1L;

    /** Duration in milliseconds, or negative for unknown. */
    public long durationMs = -1L;

    /** Total number of samples, or negative for unknown. */
    public long sampleCount = -1L;

    public int minFrameSize;

    public int maxFrameSize;

    /** Number of frames. */
    public int frameCount;

    /** True if the data is lossless. */
    public boolean lossless = true;

    /** Set by the extractor; true for local files. */
    public boolean approximate;

    /** Metadata Tags */
    public TagList tags = null;

    /** Returns the duration of the track in seconds, computing it from the sample count if needed. */
    public long getDurationSeconds() {
        long durSeconds = durationMs;
        // Seconds are derived from samples only when durationMs is exactly -1. The rate must be
        // above 1000, which also excludes zero and the negative special values. Example: 441000
        // samples at 44100 Hz give 10.
        if ((durSeconds == -1L)
                && (sampleCount > 0)
                && (sampleRate > 1000)) {
            durSeconds = sampleCount / sampleRate;
        } else if (durSeconds > 0) {
            // Integer division truncates, so 2500 ms gives 2 seconds.
            durSeconds = (durationMs / 1000);
        }

        // A durationMs of 0, or any negative other than -1, is returned unchanged.
        return durSeconds;
    }

}
