/*
 * Contract for an audio resource's technical details: format, codec, bit depth, sample rate,
 * bitrate, channels, range support and metadata completeness. It also declares derived checks such
 * as isPlayable, and text for display and debugging.
 */
package com.evdelin.media.model;

import com.evdelin.media.FormatDetector.BitDepth;
import com.evdelin.media.FormatDetector.Codec;
import com.evdelin.media.FormatDetector.FileFormat;
import com.evdelin.media.FormatDetector.SampleRate;

public interface Track extends MediaResource {
    enum MetadataStatus {
        PARTIAL, COMPLETE, ERROR;

        /**
         * Holds one shared copy of values(), which otherwise allocates on each call.
         */
        public static MetadataStatus[] VALUES = MetadataStatus.values();
    }

    String getDebugMessage();

    long getByteSize();

    FileFormat getContainerStatus();

    FileFormat getDecodeStatus();

    Codec getEncoding();

    BitDepth getBitDepthInfo();

    SampleRate getSampleRateInfo();

    int getBitrate();

    int getChannelCount();

    int getTrackNumber();

    boolean isRangeSupported();

    String getDescription();

    boolean isPlayable();

    String getShortDescription();

    boolean isReady();

    String getStatusSummary();

    String getDebugInfo();

    String getFourthField();

    MetadataStatus getMetadataStatus();

    void setBitrate(int bitrate);

    int getRawChannels();
}
