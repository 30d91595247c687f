/*
 * Reads format fields from a RIFF WAV stream, stopping where its audio data begins. parse reads
 * the 12-byte RIFF header, then walks the chunks in order. fmt fills channels, rate, bit depth and
 * codec, other chunks are skipped, and the data chunk records its size and offset and ends the
 * walk unread. Every read goes through one TeeInputStream, whose bytesRead count drives chunk
 * bookkeeping and the data offset. A failed header or chunk step makes parse return null.
 */
package com.evdelin.audio.wav;

import android.text.TextUtils;

import com.evdelin.app.BaseApplication;
import com.evdelin.media.FormatDetector.Codec;
import com.evdelin.media.FormatDetector.FileFormat;
import com.evdelin.media.TrackInfo;
import com.evdelin.stream.LittleEndianStreamReader;
import com.evdelin.stream.StreamReader;
import com.evdelin.stream.TeeInputStream;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.Strings;

import java.io.InputStream;
import java.io.OutputStream;

public class WavParser {
    private static final String TAG = "";
    private static final boolean DEBUG = BaseApplication.isDebugBuild();

    private TeeInputStream input;
    private TrackInfo audioInfo;
    /**
     * RIFF stores its integer fields little-endian.
     */
    private StreamReader byteReader = new LittleEndianStreamReader();

    public WavParser(InputStream input, OutputStream copy) {
        this.input = new TeeInputStream(input, copy, null);
        audioInfo = new TrackInfo();
    }

    /**
     * Each call builds a fresh parser, so no state carries between calls.
     */
    public static TrackInfo parse(InputStream input, OutputStream copy) {
        return new WavParser(input, copy).parse();
    }

    public TrackInfo parse() {
        if (!readHeader()) {
            return null;
        }

        if (!parseChunks2("data")) {
            return null;
        }

        // The 8 bytes after the data chunk's header are read as another header, and totalSize
        // changes only if that id is data as well.
        ChunkHeader chunk = readChunkHeader2();
        if (chunk != null && chunk.id != null && chunk.id.trim().equals("data")) {
            audioInfo.totalSize = chunk.size;
        }

        audioInfo.lossless = false;
        // This counts every byte consumed so far, including those 8.
        audioInfo.frameCount = input.bytesRead;
        // Stores a duration in milliseconds, or -1 when a needed field is missing.
        audioInfo.durationMs = computeBitrate(audioInfo);

        return audioInfo;
    }

    // region Internal functions...
    // =================================================================================================================
    
    private boolean readHeader() {
        if (DEBUG)
            Logger2.verbose(TAG, "readHeader()");

        String sGroupId;
        long dwFileLength;
        String sRiffType;

        // Only checks that the id and type are nonempty and the length is at least 1. Their text
        // is never compared.
        sGroupId = byteReader.readString(input, 4);
        if (DEBUG)
            Logger2.verbose(TAG, "  sGroupId=" + sGroupId);
        if (TextUtils.isEmpty(sGroupId)) {
            return false;
        }

        dwFileLength = byteReader.readUint32(input);
        if (DEBUG)
            Logger2.verbose(TAG, "  dwFileLength=" + dwFileLength);
        if (dwFileLength < 1) {
            return false;
        }

        sRiffType = byteReader.readString(input, 4);
        if (DEBUG)
            Logger2.verbose(TAG, "  sRiffType=" + sRiffType);
        if (TextUtils.isEmpty(sRiffType)) {
            return false;
        }

        return true;
    }

    private boolean parseChunks2(String stopAtChunk) {
        if (DEBUG)
            Logger2.verbose(TAG, "parseChunks()");

        ChunkHeader chunk;
        // Failsafe limit to prevent endless loop if parsing fails
        int loopCount = 20;

        // If 20 chunks pass without a data chunk, the walk still returns true, with no data offset
        // recorded.
        while (loopCount-- > 0) {
            chunk = readChunkHeader2();
            if (chunk == null) {
                return false;
            }

            if (!processChunk(chunk)) {
                return false;
            }

            // This check runs after processChunk, so the stop chunk has already been handled.
            if (chunk.id.trim().equals(stopAtChunk)) {
                break;
            }
        }

        return true;
    }

    private ChunkHeader readChunkHeader2() {
        if (DEBUG)
            Logger2.verbose(TAG, "readChunkHeader()");

        ChunkHeader chunk = null;
        String sGroupId;
        long dwChunkSize;

        sGroupId = byteReader.readString(input, 4);
        if (DEBUG)
            Logger2.verbose(TAG, "  sGroupId=" + sGroupId);

        dwChunkSize = byteReader.readUint32(input);
        if (DEBUG)
            Logger2.verbose(TAG, "  dwChunkSize=" + dwChunkSize);

        // An empty id or a size of 0 ends the walk, and parseChunks2 then fails.
        if (!TextUtils.isEmpty(sGroupId) && dwChunkSize > 0) {
            chunk = new ChunkHeader();
            chunk.id = sGroupId;
            chunk.size = dwChunkSize;
        } else {
            if (DEBUG)
                Logger2.verbose(TAG, "    No more chunks");
        }

        return chunk;
    }

    private boolean processChunk(ChunkHeader chunk) {
        boolean result;
        long remaining;
        // This is the position just after the chunk header, so the difference below is what the
        // handler consumed.
        int start = input.bytesRead;

        switch (chunk.id.trim()) {
            case "fmt":
                result = parseFmtChunk(chunk);
                break;

            case "data":
                result = true;
                audioInfo.totalSize = chunk.size;
                // The audio data starts right after this chunk's header.
                audioInfo.dataOffset = input.bytesRead;
                if (DEBUG)
                    Logger2.verbose(TAG, "Stopping at start of data");

                // Stop here without reading the contents of the "data" chunk.
                return result;

            default:
                result = byteReader.skipBytes(input, chunk.size);
                break;
        }

        if (result) {
            // A chunk of odd size is followed by one pad byte.
            remaining = chunk.size + (chunk.size & 1) - (input.bytesRead - start);

            // For example, an 11-byte chunk skipped whole leaves 11 + 1 - 11 = 1 pad byte. A
            // handler that read past the end gives a negative value and fails.
            if (remaining > 0) {
                if (DEBUG)
                    Logger2.verbose(TAG, "Reading remaining bytes in chunk: remaining=" + remaining);
                result = byteReader.skipBytes(input, remaining);

            } else if (remaining < 0) {
                if (DEBUG)
                    Logger2.verbose(TAG, "Too many bytes in chunk read");
                result = false;
            }

        } else {
            if (DEBUG)
                Logger2.verbose(TAG, "Failed to parse chunk: " + chunk.id);
            // Reached only when the handler itself failed, not on a size mismatch.
            BaseApplication.assertFail();
        }

        return result;
    }

    private boolean parseFmtChunk(ChunkHeader chunk) {
        if (DEBUG)
            Logger2.verbose(TAG, "parseFmtChunk()");

        int v;
        long vl;
        int extensionSize;
        int dwFormatTag;

        int start = input.bytesRead;

        audioInfo.format = FileFormat.WAV;

        dwFormatTag = byteReader.readUint16(input);
        if (DEBUG)
            Logger2.verbose(TAG, "  dwFormatTag=" + dwFormatTag);
        audioInfo.codec = mapFormatTag(dwFormatTag);

        v = byteReader.readUint16(input);
        if (DEBUG)
            Logger2.verbose(TAG, "  wChannels=" + v);
        audioInfo.channels = v;

        // The unsigned 32-bit value is narrowed to int. dwBytesPerSec and wBlockAlign below are
        // read only to advance the stream.
        vl = (int) byteReader.readUint32(input);  // dwSamplesPerSec
        if (DEBUG)
            Logger2.verbose(TAG, "  dwSamplesPerSec=" + vl);
        audioInfo.sampleRate = (int) vl;

        vl = (int) byteReader.readUint32(input);  // dwBytesPerSec
        if (DEBUG)
            Logger2.verbose(TAG, "  dwAverageBytesPerSec=" + vl);

        v = byteReader.readUint16(input);  // wBlockAlign
        if (DEBUG)
            Logger2.verbose(TAG, "  wBlockAlign=" + v);

        v = byteReader.readUint16(input);
        if (DEBUG)
            Logger2.verbose(TAG, "  dwBitsPerSample=" + v);
        audioInfo.bitDepth = v;

        long remaining = chunk.size - (input.bytesRead - start);
        // A 16-byte fmt chunk ends here. Longer ones carry a 2-byte extension size.
        if (remaining == 0) {
            return true;
        }

        extensionSize = byteReader.readUint16(input);
        if (DEBUG)
            Logger2.verbose(TAG, "  wExtensionSize=" + extensionSize);

        // 65534 (0xFFFE) is WAVE_FORMAT_EXTENSIBLE
        if (dwFormatTag == 65534 && extensionSize > 0) {
            // A 40-byte extensible chunk consumes 16 + 2 + 22 = 40, so processChunk finds nothing
            // left. processChunk skips any other leftover bytes.
            parseExtensibleFmt();
        }

        return true;
    }

    private void parseExtensibleFmt() {
        // The 16-byte subformat GUID begins with a 2-byte format tag, and the other 14 bytes only
        // advance the stream.
        final int GUID_FIXED_SIZE = 14;

        int v;
        long vl;
        int[] ints;

        v = byteReader.readUint16(input);  // wValidBitsPerSample
        if (DEBUG)
            Logger2.verbose(TAG, "  wValidBitsPerSample=" + v);

        vl = byteReader.readUint32(input);  // dwChannelMask
        if (DEBUG)
            Logger2.verbose(TAG, "  dwChannelMask=" + vl);

        v = byteReader.readUint16(input);  // wGuidFormatTag
        if (DEBUG)
            Logger2.verbose(TAG, "  wGuidFormatTag=" + v);
        // Replaces the codec taken from the outer tag 65534, which maps to OTHER.
        audioInfo.codec = mapFormatTag(v);

        ints = new int[GUID_FIXED_SIZE];
        byteReader.readBytesAsInts(input, GUID_FIXED_SIZE, ints, 0);
        if (DEBUG)
            Logger2.verbose(TAG, "  guidFixedString=" + Strings.joinInts(",", ints));
    }

    private Codec mapFormatTag(int formatTag) {
        switch (formatTag) {
            case 1: // PCM: 	Uncompressed
                return Codec.PCM;

            case 3: // FLOAT
                return Codec.PCM_FLOAT;

            case 85:    // MP3
                return Codec.MP3;

            default:
                return Codec.OTHER;
        }

    }

    private long computeBitrate(TrackInfo trackInfo) {
        // Any unset (-2) or zero factor, or a negative size, gives -1, so there is never a
        // division by zero.
        if (trackInfo.channels == -2 ||
                trackInfo.sampleRate == -2 ||
                trackInfo.bitDepth == -2 ||
                trackInfo.totalSize < 0 ||
                trackInfo.channels == 0 || trackInfo.sampleRate == 0 || trackInfo.bitDepth == 0) {
            return -1;
        }

        // In bits, so that samples of fewer than 8 bits (4-bit ADPCM) still count.
        long bitsPerFrame = (long) trackInfo.channels * trackInfo.bitDepth;
        // For example, 176,400 bytes of 16-bit stereo at 44,100 Hz gives 176,400 × 8000 / 32 /
        // 44,100 = 1000 ms.
        long bitrateBps = (trackInfo.totalSize * 8000L) / bitsPerFrame / trackInfo.sampleRate;
        return bitrateBps;
    }
    // endregion

    // region Other classes
    // =================================================================================================================

    static class ChunkHeader {
        /**
         * Holds the raw 4-character tag, which is compared after trim so the space-padded fmt id
         * matches.
         */
        String id;
        long size;
    }
    // endregion

}
