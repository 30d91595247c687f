/*
 * Describes one audio resource: its container and codec, bit depth, sample rate, bitrate, channel
 * count and how complete its metadata is. Fields start at "unknown" defaults and are filled
 * through synchronized setters as more is learned. isPlayable, isReady and the description
 * builders combine these fields into a decision or display text, judging lossy codecs by bitrate
 * and others by bit depth and sample rate. getStatusSummary and getDebugInfo dump raw values for
 * logs.
 */
package com.evdelin.media.model2;

import android.text.TextUtils;

import com.evdelin.app.BaseApplication;
import com.evdelin.media.FormatDetector.BitDepth;
import com.evdelin.media.FormatDetector.Codec;
import com.evdelin.media.FormatDetector.FileFormat;
import com.evdelin.media.FormatDetector.SampleRate;
import com.evdelin.http.UriEntry;
import com.evdelin.media.model.Track;

public class AudioTrack extends BaseMediaResource implements Track {

    private int trackNumber;
    private long byteSize = 0;
    private FileFormat decodeStatus = FileFormat.NA;
    private FileFormat containerStatus = FileFormat.UNKNOWN;
    private Codec encoding = Codec.UNKNOWN;
    private BitDepth bitDepthInfo = BitDepth.SS_UNKNOWN;
    private SampleRate sampleRateInfo = SampleRate.SR_UNKNOWN;
    /**
     * -2 marks bitrate, sample count and channel count as not yet known; isPlayable needs a
     * positive bitrate for lossy codecs.
     */
    private int bitrate = -0x02;
    private long sampleCount = -0x02;
    private long startOffset = 0;
    private long endOffset = 0;
    private int channels = -0x02;
    private boolean rangeSupported = true;
    private String fourthField;
    private MetadataStatus metadataStatus = MetadataStatus.PARTIAL;
    private String debugMessage;

    public AudioTrack(UriEntry uri, String entityType) {
        super(uri, entityType, "AUDIO");
    }

    @Override
    public synchronized long getByteSize() {
        return byteSize;
    }

    public synchronized void setByteSize(long delta) {
        this.byteSize = delta;
    }

    @Override
    public synchronized FileFormat getDecodeStatus() {
        return decodeStatus;
    }

    /**
     * Accepts only playlist formats, NA and UNKNOWN; any other format reports an assertion failure
     * and is stored as UNKNOWN.
     */
    public synchronized void setDecodeStatus(FileFormat decodeStatus) {
        if (!decodeStatus.isPlaylist() && decodeStatus != FileFormat.NA && decodeStatus != FileFormat.UNKNOWN) {
            BaseApplication.assertFail();
            decodeStatus = FileFormat.UNKNOWN;
        }
        this.decodeStatus = decodeStatus;
    }

    @Override
    public synchronized FileFormat getContainerStatus() {
        return containerStatus;
    }

    public synchronized void setContainerStatus(FileFormat containerStatus) {
        this.containerStatus = containerStatus;
    }

    @Override
    public synchronized Codec getEncoding() {
        return encoding;
    }

    public synchronized void setEncoding(Codec encoding) {
        this.encoding = encoding;
    }

    @Override
    public synchronized boolean isRangeSupported() {
        return rangeSupported;
    }

    public synchronized void setRangeSupported(boolean rangeSupported) {
        this.rangeSupported = rangeSupported;
    }

    @Override
    public synchronized int getBitrate() {
        return bitrate;
    }

    @Override
    public synchronized void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    @Override
    public synchronized SampleRate getSampleRateInfo() {
        return sampleRateInfo;
    }

    public synchronized void setSampleRateInfo(SampleRate sampleRateInfo) {
        this.sampleRateInfo = sampleRateInfo;
    }

    @Override
    public synchronized BitDepth getBitDepthInfo() {
        return bitDepthInfo;
    }

    public synchronized void setBitDepthInfo(BitDepth bitDepthInfo) {
        this.bitDepthInfo = bitDepthInfo;
    }

    /**
     * Treats any unknown or non-positive count as 2 channels, while getRawChannels returns the
     * stored value, -2 included.
     */
    @Override
    public synchronized int getChannelCount() {
        return channels < 1 ? 2 : channels;
    }

    @Override
    public synchronized int getRawChannels() {
        return channels;
    }

    public synchronized void setChannels(int channels) {
        this.channels = channels;
    }

    public synchronized void setSampleCount(long sampleCount) {
        this.sampleCount = sampleCount;
    }

    public synchronized void setStartOffset(long startOffset) {
        this.startOffset = startOffset;
    }

    public synchronized void setEndOffset(long endOffset) {
        this.endOffset = endOffset;
    }

    @Override
    public synchronized String getFourthField() {
        return fourthField;
    }

    public synchronized void setFourthField(String fourthField) {
        this.fourthField = fourthField;
    }

    @Override
    public synchronized MetadataStatus getMetadataStatus() {
        return metadataStatus;
    }

    public synchronized void setMetadataStatus(MetadataStatus metadataStatus) {
        this.metadataStatus  = metadataStatus;
    }

    @Override
    public synchronized int getTrackNumber() {
        return trackNumber;
    }

    public synchronized void setTrackNumber(int trackNumber) {
        this.trackNumber = trackNumber;
    }

    @Override
    public synchronized String getDebugMessage() {
        return debugMessage;
    }

    public synchronized void setDebugMessage(String debugMessage) {
        this.debugMessage = debugMessage;
    }

    /**
     * Builds the container, then "/codec", then quality and channels. Lossy codecs show bitrate in
     * whole kbps by integer division, so 128999 prints as 128kbps; other codecs show bit depth and
     * sample rate. Channels print only when known: 1 is Mono, 2 is Stereo, and more is
     * Multi-Channel.
     */
    @Override
    public String getDescription() {
        StringBuilder stringBuilder = new StringBuilder("");
        // Falls back to the mime type when the container format is not playable.
        if (containerStatus.isPlayable()) {
            stringBuilder.append(containerStatus.name());
        } else {
            stringBuilder.append(getMimeType());
        }
        // The codec is appended only when its name differs from the container's, so a codec in a
        // container of the same name prints once.
        if (encoding.isPlayable() && !TextUtils.equals(containerStatus.name(), encoding.name())) {
            stringBuilder.append("/");
            stringBuilder.append(encoding.name());
        }
        if (encoding.isLossy()) {
            if (bitrate > 0) {
                stringBuilder.append(" ");
                stringBuilder.append(bitrate / 1000);
                stringBuilder.append("kbps");
            }
        } else {
            if (bitDepthInfo.isValid()) {
                stringBuilder.append(" ");
                stringBuilder.append(bitDepthInfo.getBits());
                stringBuilder.append("bit");
            }
            if (sampleRateInfo.isValid()) {
                // Hz divided by 1000 as a float, then trailing zeros and a trailing dot are
                // stripped: 96000 gives "96.0", then "96." and finally "96"; 44100 gives "44.1"
                // unchanged.
                String sampleDesc = "" + ((float) sampleRateInfo.getHz() / 1000f);
                sampleDesc = sampleDesc.replaceAll("0+$", "");
                sampleDesc = sampleDesc.replaceAll("\\.+$", "");
                stringBuilder.append(" ");
                stringBuilder.append(sampleDesc);
                stringBuilder.append("kHz");
            }
        }
        if (channels != -0x02 && channels > 0) {
            String channelDesc = channels == 1 ? "Mono" : (channels == 2 ? "Stereo" : "Multi-Channel");
            stringBuilder.append(" ");
            stringBuilder.append(channelDesc);
        }
        return stringBuilder.toString();
    }

    /**
     * Requires both container and codec to be playable; a lossy codec then also needs a positive
     * bitrate, and any other codec needs a valid sample rate and bit depth.
     */
    @Override
    public boolean isPlayable() {
        if (!getContainerStatus().isPlayable() || !getEncoding().isPlayable()) {
            return false;
        } else if (getEncoding().isLossy()) {
            return getBitrate() > 0;
        } else {
            return getSampleRateInfo().isValid() && getBitDepthInfo().isValid();
        }
    }

    /**
     * Same first two parts as getDescription, without quality or channels.
     */
    @Override
    public String getShortDescription() {
        StringBuilder stringBuilder = new StringBuilder("");
        if (containerStatus.isPlayable()) {
            stringBuilder.append(containerStatus.name());
        } else {
            stringBuilder.append(getMimeType());
        }
        if (encoding.isPlayable() && !TextUtils.equals(containerStatus.name(), encoding.name())) {
            stringBuilder.append("/");
            stringBuilder.append(encoding.name());
        }
        return stringBuilder.toString();
    }

    /**
     * Looser than isPlayable: it checks container and codec only, not bitrate, bit depth or sample
     * rate.
     */
    @Override
    public boolean isReady() {
        return getContainerStatus().isPlayable() && getEncoding().isPlayable();
    }

    /**
     * Log text with raw values, such as -2 for an unknown channel count.
     */
    @Override
    public String getStatusSummary() {
        return containerStatus + "/" + encoding + " - " + bitDepthInfo.getBits() + "/" + sampleRateInfo.getHz()
                + ",MT=" + getMimeType()
                + ",NC=" + channels
                + ",Rng=" + rangeSupported
                + ",Stat=" + metadataStatus.name();
    }

    @Override
    public String getDebugInfo() {
        return "PlCont=" + decodeStatus +
                ",Cont=" + containerStatus +
                ",Enc=" + encoding +
                ",BR=" + bitrate +
                ",NumSamples=" + sampleCount +
                ",Channels=" + channels +
                ",Mime=" + getMimeType() +
                ",4thField=" + getFourthField() +
                ",MetadataStatus=" + metadataStatus +
                ",DebugMessage=" + debugMessage;
    }
}
