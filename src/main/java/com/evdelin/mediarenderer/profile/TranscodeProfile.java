/*
 * Holds a fixed set of target formats for a track and, when enabled, picks an audio container and
 * a video codec for it. Each selector tries the profile's fallback value first, then the track's
 * own format, and returns null when the profile is disabled or neither value is playable. The
 * short constructor fills sample rate and bit depth with their unknown values and priority with
 * -2.
 */
package com.evdelin.mediarenderer.profile;

import com.evdelin.media.FormatDetector;
import com.evdelin.media.model.Track;

public class TranscodeProfile {
    private final boolean enabled;
    private final FormatDetector.FileFormat primaryAudio;
    private final FormatDetector.Codec primaryVideo;
    private final FormatDetector.FileFormat fallbackAudio;
    private final FormatDetector.Codec fallbackVideo;
    private final FormatDetector.SampleRate resolution;
    private final FormatDetector.BitDepth quality;
    private final int priority;

    public TranscodeProfile(boolean enabled,
                            FormatDetector.FileFormat primaryAudio, FormatDetector.Codec primaryVideo,
                            FormatDetector.FileFormat fallbackAudio, FormatDetector.Codec fallbackVideo) {

        this(enabled, primaryAudio, primaryVideo, fallbackAudio, fallbackVideo, FormatDetector.SampleRate.SR_UNKNOWN,
                FormatDetector.BitDepth.SS_UNKNOWN, -2);
    }

    public TranscodeProfile(boolean enabled,
                            FormatDetector.FileFormat primaryAudio, FormatDetector.Codec primaryVideo,
                            FormatDetector.FileFormat fallbackAudio, FormatDetector.Codec fallbackVideo,
                            FormatDetector.SampleRate resolution,
                            FormatDetector.BitDepth quality,
                            int priority


    ) {
        this.enabled = enabled;
        this.primaryAudio = primaryAudio;
        this.primaryVideo = primaryVideo;
        this.fallbackAudio = fallbackAudio;
        this.fallbackVideo = fallbackVideo;
        this.resolution = resolution;
        this.quality = quality;
        this.priority = priority;
    }

    /**
     * Returns null when disabled. Otherwise fallbackAudio must be non-null, because it is
     * dereferenced before the track is consulted. Example: the fallback is not playable but the
     * track's container is, so the track's container is returned.
     */
    public FormatDetector.FileFormat selectAudioProfile(Track track) {
        if (!enabled) {
            return null;
        }
        if (fallbackAudio.isPlayable()) {
            return fallbackAudio;
        }
        FormatDetector.FileFormat fileFormat = track.getContainerStatus();
        if (fileFormat.isPlayable()) {
            return fileFormat;
        }
        return null;
    }

    /**
     * Works like selectAudioProfile but on codecs, trying fallbackVideo first and then the track's
     * encoding.
     */
    public FormatDetector.Codec selectVideoProfile(Track track) {
        if (!enabled) {
            return null;
        }
        if (fallbackVideo.isPlayable()) {
            return fallbackVideo;
        }
        FormatDetector.Codec encoding = track.getEncoding();
        if (encoding.isPlayable()) {
            return encoding;
        }
        return null;
    }

    /**
     * True for any fallbackVideo other than Codec.UNKNOWN, including null.
     */
    public boolean isResolved() {
        return !(fallbackVideo == FormatDetector.Codec.UNKNOWN);
    }
}
