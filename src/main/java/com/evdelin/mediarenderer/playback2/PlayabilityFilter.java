/*
 * Matches a track against optional limits held in public fields, where ANY or -1 leaves a limit
 * unset. evaluate runs its checks in a fixed order (range support, container, codec, the
 * channel-count limit, sample rate, bit depth) and returns at the first one that decides. It
 * returns UNKNOWN when a limit is set but the track's value fails its validity check, UNPLAYABLE
 * when a value breaks a limit, and PLAYABLE when every check passes.
 */
package com.evdelin.mediarenderer.playback2;

import com.evdelin.media.FormatDetector;
import com.evdelin.media.model.Track;

/**
 * Checks a track against format limits such as container, codec, sample rate and bit depth.
 */
public class PlayabilityFilter {

    public enum Playability {
        PLAYABLE,
        UNPLAYABLE,
        UNKNOWN
    }

    /**
     * ANY disables the container check.
     */
    public FormatDetector.FileFormat formatType = FormatDetector.FileFormat.ANY;
    public FormatDetector.Codec channelType = FormatDetector.Codec.ANY;
    /**
     * -1 disables each numeric limit, and each bound is inclusive.
     */
    public int minSampleRate = -1;
    public int maxSampleRate = -1;
    public int minBitDepth = -1;
    public int maxBitDepth = -1;
    public boolean requireLossless = false;
    public boolean requirePlayable = false;
    public int maxBitrate = -1;

    /** Returns PLAYABLE if {@code mediaFile} is playable. */
    public Playability evaluate(Track mediaFile) {
        // Range support is checked first, so a track without it is UNPLAYABLE whatever its format.
        if (requirePlayable) {
            if (!mediaFile.isRangeSupported()) {
                return Playability.UNPLAYABLE;
            }
        }
        // Validity is tested before equality, so a set limit with an unreadable container gives
        // UNKNOWN rather than UNPLAYABLE.
        if (formatType != FormatDetector.FileFormat.ANY && !mediaFile.getContainerStatus().isPlayableOrOther()) {
            return PlayabilityFilter.Playability.UNKNOWN;
        }
        if (formatType != FormatDetector.FileFormat.ANY) {
            if (formatType != mediaFile.getContainerStatus()) {
                return PlayabilityFilter.Playability.UNPLAYABLE;
            }
        }
        if (channelType != FormatDetector.Codec.ANY && !mediaFile.getEncoding().isPlayableOrOther()) {
            return PlayabilityFilter.Playability.UNKNOWN;
        }
        if (channelType != FormatDetector.Codec.ANY) {
            if (channelType != mediaFile.getEncoding()) {
                return PlayabilityFilter.Playability.UNPLAYABLE;
            }
        }
        // maxBitrate is compared with getChannelCount(), and a count of -2 gives UNKNOWN.
        if (maxBitrate != -1 && mediaFile.getChannelCount() == -2) {
            return PlayabilityFilter.Playability.UNKNOWN;
        }
        if (maxBitrate != -1 && mediaFile.getChannelCount() > maxBitrate) {
            return PlayabilityFilter.Playability.UNPLAYABLE;
        }
        // For example, with limits of 44100 and 96000, a valid 192000 Hz track fails the max test,
        // while 48000 passes both.
        if (minSampleRate != -1 || maxSampleRate != -1) {
            if (!mediaFile.getSampleRateInfo().isValid()) {
                return PlayabilityFilter.Playability.UNKNOWN;
            }
        }
        // With neither rate limit set, the value is read but both comparisons are skipped, so
        // invalid info does no harm.
        int sampleRate = mediaFile.getSampleRateInfo().getHz();
        if (minSampleRate != -1 && sampleRate < minSampleRate) {
            return PlayabilityFilter.Playability.UNPLAYABLE;
        }
        if (maxSampleRate != -1 && sampleRate > maxSampleRate) {
            return PlayabilityFilter.Playability.UNPLAYABLE;
        }
        if (minBitDepth != -1 || maxBitDepth != -1) {
            if (!mediaFile.getBitDepthInfo().isValid()) {
                return PlayabilityFilter.Playability.UNKNOWN;
            }
        }
        // Bit depth follows the same pattern: limits of 16 to 24 reject a valid 32-bit track as
        // UNPLAYABLE.
        int bitDepth = mediaFile.getBitDepthInfo().getBits();
        if (minBitDepth != -1 && bitDepth < minBitDepth) {
            return PlayabilityFilter.Playability.UNPLAYABLE;
        }
        if (maxBitDepth != -1 && bitDepth > maxBitDepth) {
            return PlayabilityFilter.Playability.UNPLAYABLE;
        }
        return PlayabilityFilter.Playability.PLAYABLE;
    }
}
