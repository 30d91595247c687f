/*
 * Reads the metadata at the head of a FLAC stream into a TrackInfo. It first checks the four-byte
 * "fLaC" marker, then walks metadata blocks, each with a one-byte type/last flag and a 24-bit
 * size. Stream info and Vorbis comment blocks are decoded and other types are skipped. The walk
 * stops at a chosen block type, at the last block, or after ten blocks. All reads go through one
 * TeeInputStream, whose bytesRead counter is used to measure how much of each block was consumed
 * and to fill frameCount.
 */
package com.evdelin.stream.flac;

import android.text.TextUtils;

import com.evdelin.app.BaseApplication;
import com.evdelin.media.FormatDetector;
import com.evdelin.media.TagList;
import com.evdelin.media.TrackInfo;
import com.evdelin.stream.BigEndianStreamReader;
import com.evdelin.stream.StreamReader;
import com.evdelin.stream.TeeInputStream;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.Strings;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Pattern;

/**
 *  Uses {@link TeeInputStream} to cache a FLAC file locally while parsing TrackInfo and optionally TagList.
 */
public class FlacMetadataParser {
    private final static String TAG = "a";
    private static final boolean DEBUG = BaseApplication.isDebugBuild();

    /**
     * Anchored at the start and case-insensitive, so a comment such as
     * "REPLAYGAIN_TRACK_PEAK=0.98" is kept while "ARTIST=x" is dropped.
     */
    private static final Pattern replayGainPattern = Pattern.compile("^REPLAYgain_", Pattern.CASE_INSENSITIVE);

    private TeeInputStream stream;
    /**
     * Big-endian, since FLAC block headers and stream info use that order; the Vorbis comment
     * lengths call the little-endian helper explicitly instead.
     */
    private StreamReader reader = new BigEndianStreamReader();

    private final TrackInfo info;

    /**
     * Parses output stream of a byte stream that has been optionally piped as input stream to a shared cache file.
     *
     * @param infoAndTags When false only info will be parsed. Else info and tags will be parsed.
     *                    When tags are parsed, the replayGain pattern is used to filter out just tags like
     *                    ReplayGain_track_peak, etc.
     */
    public static TrackInfo parse(InputStream inputStream, boolean infoAndTags) {
        // No sink and no listener are passed, so bytes are only parsed and not copied anywhere.
        FlacMetadataParser parser = new FlacMetadataParser(inputStream, null, null);
        if (infoAndTags) {
            return parser.parseInfoAndTags(replayGainPattern);
        }
        return parser.parseInfo();
    }

    public FlacMetadataParser(InputStream inputStream, OutputStream sink, TeeInputStream.ReadListener listener) {
        stream = new TeeInputStream(inputStream, sink, listener);
        this.info = new TrackInfo();
    }

    private TrackInfo parseInfo() {
        // The marker must come first, because it consumes the four bytes before the first block
        // header.
        if (!readHeader2()) {
            return null;
        }

        // Stop once the stream info block has been read
        parseMetadataBlocks2(BlockHeader.TYPE_STREAM_INFO, null);

        // parseStreamInfoBlock stores readBits(...) + 1 as bitDepth, so a value of -2 here is
        // treated as no stream info block having been decoded.
        if (info.bitDepth == -2) {
            return null;
        }

        info.lossless = true;
        // bytesRead has advanced past the header and every block read so far, so this records the
        // byte count of the metadata consumed.
        info.frameCount = stream.bytesRead;
        info.durationMs = computeDuration(info);
        return info;
    }

    private TrackInfo parseInfoAndTags(Pattern tagPattern) {
        if (!readHeader2()) {
            return null;
        }

        // The tag list must exist before the blocks are parsed; with it left null, addComment
        // drops every comment.
        info.tags = new TagList();

        // We want to stop reading as soon as we see the tags
        parseMetadataBlocks2(BlockHeader.TYPE_VORBIS_COMMENT, tagPattern);

        if (info.bitDepth == -2) {
            return null;
        }

        info.lossless = true;
        info.frameCount = stream.bytesRead;
        info.durationMs = computeDuration(info);
        return info;
    }

    // Header has no size. Header field is a unique family of 4 chars "fLaC"
    private boolean readHeader2() {
        if (DEBUG) {
            Logger2.verbose(TAG, "readHeader()");
        }
        // Exactly four characters are read so that the following read starts on the first metadata
        // block header.
        String streamMarker = reader.readString(stream, 4);
        if (DEBUG) {
            Logger2.verbose(TAG,"  streamMarker="+streamMarker);
        }
        boolean isStreamMarkerValid = TextUtils.equals(streamMarker, "fLaC");
        if (!isStreamMarkerValid) {
            if (DEBUG) {
                Logger2.verbose(TAG, "Invalid stream marker: " + streamMarker);
            }
            return false;
        }
        return true;
    }

    private boolean parseMetadataBlocks2(int exitAtType, Pattern tagPattern) {
        if (DEBUG) {
            Logger2.verbose(TAG, "parseMetadataBlocks()");
        }

        // Create a break so we dont read forever if we cannot handle case of no end-of-block marker
        int numBlocksRead = 10;
        // Blocks are parsed before the type check, so the block of type exitAtType is read in full
        // before the loop stops.
        do {
            // The post-decrement lets ten blocks through: the counter goes from 10 down to 0, and
            // the eleventh pass breaks.
            if (numBlocksRead-- <= 0) {
                break;
            }

            BlockHeader info = readBlockHeader();
            if (info == null) {
                // Any header or block failure ends the walk with false and leaves TrackInfo
                // holding only what was set so far.
                return false;
            }

            if (!parseBlock(info, tagPattern)) {
                return false;
            }

            if (info.type == exitAtType) {
                break;
            }

            if (info.isLast) {
                break;
            }
        } while (true);

        return true;
    }

    private static class BlockHeader {
        static final int TYPE_STREAM_INFO = 0;
        static final int TYPE_VORBIS_COMMENT = 4;
        boolean isLast;
        int type;
        int size;
    }

    private BlockHeader readBlockHeader() {
        boolean isLastMetadataBlock;

        if (DEBUG) {
            Logger2.verbose(TAG, "readMetadataBlockHeader()");
        }
        int bytesRead = 0;

        // 1 byte - bit 7 is isLast flag. bits 0-6 is block type

        byte[] buffer = new byte[1];
        bytesRead = reader.readStream(stream, 1, buffer, 0);
        if (bytesRead != 1) {
            if (DEBUG) {
                Logger2.verbose(TAG, "  error reading first byte");
            }
            return null;
        }

        if (DEBUG) {
            Logger2.verbose(TAG, "  firstByte=" + Strings.toBinary8(buffer[0]));
        }

        // The byte is promoted to a signed int, but masking still isolates bit 7. For example,
        // 0x84 (-124) gives 0x80, so isLast is true, and 0x84 & 0x7f gives type 4.
        isLastMetadataBlock = (buffer[0] & 0x80) > 0;
        if (DEBUG) {
            Logger2.verbose(TAG,"  isLastMetadataBlock="+isLastMetadataBlock);
        }

        int blockType = buffer[0] & 0x7f;
        if (DEBUG) {
            Logger2.verbose(TAG, "  blockType="+blockType);
        }

        // A 24-bit size fits in an int without sign problems, so block sizes range from 0 to
        // 16777215 bytes.
        int blockDataSize = reader.readUint24(stream);
        if (DEBUG) {
            Logger2.verbose(TAG, "  blockDataSize="+blockDataSize);
        }

        BlockHeader info = new BlockHeader();
        info.type = blockType;
        info.isLast = isLastMetadataBlock;
        info.size = blockDataSize;
        return info;
    }

    /** When false, the remaining bytes in song/file should be ignored */
    private boolean parseBlock(BlockHeader header, Pattern tagPattern) {
        boolean success;

        // The counter is taken before the block so consumption can be measured no matter which
        // branch reads it.
        int bytesRead11 = stream.bytesRead;

        switch (header.type) {
            case BlockHeader.TYPE_STREAM_INFO:
                success = parseStreamInfoBlock(header);
                break;

            case BlockHeader.TYPE_VORBIS_COMMENT:
                success = parseVorbisCommentBlock(header, tagPattern);
                break;

            default:
                if (DEBUG) {
                    Logger2.verbose(TAG, "Skipping " + header.size + " bytes ");
                }
                success = reader.skipBytes(stream, header.size);
        }

        if (!success) {
            if (DEBUG) {
                Logger2.verbose(TAG,"skipBytes failed");
            }
            return false;
        }

        // If the block was not read completely, skip its remaining bytes
        int numUnreadBytes = header.size - (stream.bytesRead - bytesRead11);
        if (numUnreadBytes > 0) {
            if (DEBUG) {
                Logger2.verbose(TAG, "Reading remaining bytes in block: remaining=" + numUnreadBytes);
            }
            success = reader.skipBytes(stream, numUnreadBytes);

        } else if (numUnreadBytes < 0) {
            if (DEBUG) {
                Logger2.verbose(TAG, "Too many bytes in block read");
            }
            return false;
        }
        return success;
    }

    private boolean parseStreamInfoBlock(BlockHeader header) {
        if (DEBUG) {
            Logger2.verbose(TAG, "parseStreamInfoMetadataBlock()");
        }
        int bytesRead = 0;

        info.format = FormatDetector.FileFormat.FLAC;
        info.codec = FormatDetector.Codec.FLAC;

        // 2 bytes - min block size
        int minBlockSize = reader.readUint16(stream);
        if (DEBUG) {
            Logger2.verbose(TAG, "  minBlockSize=" + minBlockSize);

        }

        // 2 bytes - max block size
        int maxBlockSize = reader.readUint16(stream);
        if (DEBUG) {
            Logger2.verbose(TAG, "  maxBlockSize=" + maxBlockSize);
        }

        // 3 bytes - min frame size
        int minFrameSize = reader.readUint24(stream);
        if (DEBUG) {
            Logger2.verbose(TAG, "  minFrameSize=" + minFrameSize);
        }

        // 3 bytes - max frame size
        int maxFrameSize = reader.readUint24(stream);
        if (DEBUG) {
            Logger2.verbose(TAG, "  maxFrameSize=" + maxFrameSize);
        }

        // 20 bits - sample rate
        // 3 bits - num channels
        // 5 bits - bits per sample
        // 36 bits - num samples

        byte[] bitSet = new byte[8];
        // The four fields below share bytes, so all 64 bits are read at once and then sliced by
        // bit offset.
        bytesRead = reader.readStream(stream, 8, bitSet, 0);
        if (bytesRead != 8) {
            if (DEBUG) {
                Logger2.verbose(TAG,"  not enought bytes read. Aborting.");
            }
            return false;
        }

        // The bit offsets are 0, 20, 23 and 28, with widths 20, 3, 5 and 36, which add up to the
        // 64 bits read.
        int sampleRate = (int) reader.readBits(bitSet, 0, 20);
        if (DEBUG) {
            Logger2.verbose(TAG,"  sampleRate="+sampleRate);
        }
        this.info.sampleRate = sampleRate;

        // Both the channel and bit fields are stored minus one: a raw channel value of 1 means
        // stereo, and a raw sample field of 15 means 16-bit.
        int numChannels = (int) reader.readBits(bitSet, 20, 3) + 1;
        if (DEBUG) {
            Logger2.verbose(TAG,"  numChannels="+numChannels);
        }
        this.info.channels = numChannels;

        int bitsPerSample = (int) reader.readBits(bitSet, 23, 5) + 1;
        if (DEBUG) {
           Logger2.verbose(TAG,"  bitsPerSample="+bitsPerSample);
        }
        this.info.bitDepth = bitsPerSample;

        this.info.sampleCount = (int) reader.readBits(bitSet, 28, 36);
        if (DEBUG) {
            Logger2.verbose(TAG, "  samplesInStream=" + info.sampleCount);
        }

        // Skip 128 bit md5 signature
        reader.skipBytes( stream, 16);

        return true;
    }

    private boolean parseVorbisCommentBlock(BlockHeader header, Pattern tagPattern) {

        // Offsets below are measured from here, so every length can be checked against what is
        // left of the declared block.
        int blockStart = stream.bytesRead;

        // 4 bytes - vendor string length, then the vendor string (not used)
        long vendorStringLength = reader.readLittleEndianUint32(stream);
        // A vendor length larger than the bytes left in the block makes the block fail instead of
        // reading into the next one.
        if (vendorStringLength < 0 || vendorStringLength > remainingInBlock(header, blockStart)) {
            return false;
        }
        reader.readStringWithCharset(stream, (int) vendorStringLength,"UTF-8");

        // Now we read a list of metadata strings
        long numComments = (int) reader.readLittleEndianUint32(stream);

        if (numComments > 0) {
            for (int commentIndex = 0 ; commentIndex < numComments; commentIndex++) {
                // Each comment needs at least a four-byte length prefix, so fewer remaining bytes
                // ends parsing before the count is reached.
                if (remainingInBlock(header, blockStart) < 4) {
                    return false;
                }
                long commentLength = reader.readLittleEndianUint32(stream);
                if (commentLength < 0 || commentLength > remainingInBlock(header, blockStart)) {
                    return false;
                }
                String s  = reader.readStringWithCharset(stream, (int) commentLength,"UTF-8");
                // With no pattern, every comment containing '=' is kept; with a pattern, it must
                // also match somewhere (here, at the start).
                if (s != null
                        && (tagPattern == null || tagPattern.matcher(s).find())
                        && s.split("=", 2).length == 2) {
                    addComment(s);
                }
            }
        }

        return true;
    }

    private int remainingInBlock(BlockHeader header, int blockStart) {
        // For example, with size 100, a block starting at 40 and bytesRead at 70, 70 bytes remain.
        return header.size - (stream.bytesRead - blockStart);
    }

    /**
     * Splits on the first '=' only, so "A=b=c" gives name "A" and value "b=c". Names that are
     * blank after trimming are dropped.
     */
    void addComment(String tag) {
        String[] parts = tag.split("=",2);
        if (parts.length != 2) {
            return;
        }
        String name = parts[0]; String value = parts[1];
        if (name == null || name.trim().isEmpty()) {
            return;
        }
        // The tag list is null on the info-only path, so comments are then discarded.
        if (this.info.tags != null) {
            this.info.tags.add(name, value == null? "" : value);
        }
    }

    private long computeDuration(TrackInfo trackInfo) {
        // A value of -2 for channels or sample rate, or a negative sample count, makes the result
        // -1.
        if (trackInfo.channels == -2 ||
              trackInfo.sampleRate == -2 ||
              trackInfo.sampleCount < 0 ) {
            return -1;
        }
        // The count is widened to long before multiplying. For example, 441000 samples at 44100 Hz
        // gives 1000 * 441000 / 44100 = 10000 ms.
        return (1000L * trackInfo.sampleCount) / trackInfo.sampleRate ;
    }
}
