/*
 * Extracts playback metadata from the head of an MP3 stream in one forward pass. parse wraps the
 * stream and runs parseFrames, which consumes ID3 tags in sequence and stops at the first MPEG
 * frame sync. An ID3 tag may supply padding and sample counts from an iTunSMPB comment. Otherwise
 * parseAudioFrame reads the frame header bits, then looks for a Xing or Info frame count and a
 * LAME or Lavf tag. All results land in the one Mp3Info held by the parser, where -2 marks a value
 * never found.
 */
package com.evdelin.audio.mpeg;

import android.annotation.SuppressLint;

import com.evdelin.app.BaseApplication;
import com.evdelin.stream.StreamReader;
import com.evdelin.stream.TeeInputStream;
import com.evdelin.util2.ListUtils;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Reads sample rate, channel count, sample count and padding information from the start of an MP3 stream.
 */
@SuppressLint("DefaultLocale")
public class Mp3Parser {
    private static final String TAG = "";
    private static final boolean DEBUG = BaseApplication.isDebugBuild();

    /**
     * Created once per parser, so a second parse on the same instance keeps filling this object,
     * and a numSamples left positive skips the Xing lookup.
     */
    private Mp3Info info = new Mp3Info();
    private StreamReader reader = new StreamReader();
    private TeeInputStream input;

    // region Control functions...
    // =================================================================================================================

    public Mp3Info parse(InputStream input) {
        this.input = new TeeInputStream(input, null, null);

        try {
            parseFrames();

        } catch (IOException e) {
            // Any IOException ends the scan, but the partly filled info is still returned, with
            // parseFailed set.
            Logger2.error(TAG, "Error parsing MP3: " + e.toString());
            BaseApplication.assertFailWith(e);
            info.parseFailed = true;
        }

        return info;
    }

    @SuppressLint("DefaultLocale")
    private Mp3Info parseFrames() throws IOException {
        // The loop repeats only after an ID3 tag, so back-to-back tags are all consumed. A short
        // read, an audio frame or unknown bytes end it.
        while (true) {
            int readCount;
            byte[] header = new byte[4];

            readCount = reader.readStream(input, header.length, header, 0);
            if (readCount != header.length)
                break;

            if (header[0] == 'I' && header[1] == 'D' && header[2] == '3') {
                parseId3Tag(header);

            } else if (header[0] == (byte) 0xFF && ((header[1] & 0xE0) == 0xE0)) {
                // Reached on 0xFF followed by a byte with its top three bits set, which is the
                // 11-bit MPEG frame sync.
                parseAudioFrame(header);

                // Only the first audio frame is parsed
                break;

            } else {
                if (DEBUG)
                    Logger2.info(TAG, "Unknown chunk type: aborting");

                break;
            }
        }

        return info;
    }
    // endregion

    /**
     * Parses an ID3 tag whose first 4 bytes have already been read.
     * <p/>
     * Bytes  Usage
     * ID3    File identifier (3 bytes)
     * [3 bytes for revision and flags]
     * [4 bytes for size]
     */
    private void parseId3Tag(byte[] array) {
        if (DEBUG)
            Logger2.verbose(TAG, "");

        int readCount;
        int flags;
        byte[] arr;
        long numBytes;
        long bytesLeft;

        flags = array[3];

        // Read remainder of header bytes and determine size
        array = new byte[6];
        // These 6 bytes follow the 4 already read, so array[2] to array[5] are the size bytes.
        readCount = reader.readStream(input, array.length, array, 0);
        if (readCount != array.length) {
            if (DEBUG)
                Logger2.verbose(TAG, "  Failed to read remaing ID3 header bytes");
            return;
        }

        // Size bytes are synchsafe: only the low 7 bits of each count, most significant first. For
        // example, 00 00 02 01 gives 2 << 7 | 1 = 257, which excludes the 10 header bytes.
        numBytes = (array[5] & 0x7F) | (array[4] & 0x7F) << 7 | (array[3] & 0x7F) << 14 | (array[2] & 0x7F) << 21;

        // Read at most 2048 bytes of the tag to search; the rest is skipped below
        bytesLeft = Math.min(numBytes, 2048);
        // numBytes keeps only the part beyond the 2048-byte window, for the skip at the end. A
        // 5000-byte tag reads 2048 and skips 2952.
        numBytes = numBytes - bytesLeft;
        arr = new byte[(int) bytesLeft];
        readCount = reader.readStream(input, arr.length, arr, 0);
        if (readCount != arr.length) {
            if (DEBUG)
                Logger2.verbose(TAG, "  Failed to read remaining ID3 tag bytes: size=" + bytesLeft);
            return;
        }

        int pos;

        final byte[] LABEL = { 'i', 'T', 'u', 'n', 'S', 'M', 'P', 'B' };
        final int timeDataLen = 8;

        String text;

        // A label at index 0 is not used. The fields are fixed-width hex text: front padding at
        // pos + 19, end padding 9 bytes later, then a 16-digit sample count 9 bytes after that.
        pos = ListUtils.indexOfBytes(arr, LABEL);
        if (pos > 0) {
            pos += 19;
            int endPaddingPos = pos + timeDataLen + 1;
            int numSamplesPos = endPaddingPos + timeDataLen + 1;
            // For example, a label at 10 puts the fields at 29, 38 and 47, so the window must
            // exceed 63 bytes or nothing is read.
            if (arr.length > numSamplesPos + 16) {
                text = new String(arr, pos, timeDataLen);
                info.numFrontPaddingSamples = Strings.parseHexLong(text, 0);

                text = new String(arr, endPaddingPos, timeDataLen);
                info.numEndPaddingSamples = Strings.parseHexLong(text, 0);

                text = new String(arr, numSamplesPos, 16);
                // A positive count here makes parseAudioFrame skip its Xing search. The -2 equals
                // numSamples' unset value.
                info.numSamples = Strings.parseHexLong(text, -2);
            }
        }

        reader.skipBytes(input, numBytes);
    }

    /**
     * Parses the first MPEG frame header and looks for a Xing or Info header giving the number of frames.
     * If found, reads the LAME tag for the padding counts and computes the number of samples in the track.
     */
    private void parseAudioFrame(byte[] array) {
        if (DEBUG)
            Logger2.verbose(TAG, "processAudioFrame()");

        final int versionOffset = 11;
        // Bit offsets count from the start of the 4-byte header. The raw version and layer field
        // values are read as MpegTables names them.
        info.versionIndex = (int) reader.readBits(array, versionOffset, 2);

        final int layerOffset = 13;
        info.layerIndex = (int) reader.readBits(array, layerOffset, 2);

        final int sampleRateOffset = 20;
        int sampleRateIndex = (int) reader.readBits(array, sampleRateOffset, 2);
        info.sampleRate = MpegTables.getSampleRate(info.versionIndex, sampleRateIndex);
        if (DEBUG)
            Logger2.verbose(TAG, "  sampleRate=" + info.sampleRate);

        final int bitrateOffset = 24;
        // FREE_FORMAT_BITRATES gives 1 for index 3 and 2 for the others.
        int channelIndex = (int) reader.readBits(array, bitrateOffset, 2);
        if (channelIndex >= 0 && channelIndex < MpegTables.FREE_FORMAT_BITRATES.length)
            info.numChannels = MpegTables.FREE_FORMAT_BITRATES[channelIndex];
        if (DEBUG)
            Logger2.verbose(TAG, "  numChannels=" + info.numChannels);

        // Read Xing header
        if (info.numSamples <= 0) {
            array = new byte[512];
            int readCount = reader.readStream(input, array.length, array, 0);
            if (readCount < array.length)
                array = Arrays.copyOf(array, readCount);

            long numFrames = readXingFrameCount(array);
            if (numFrames > 0) {
                // This is the samples-per-frame entry. For version 3 and layer 1 it is 1152, so
                // 1000 frames give 1,152,000 samples.
                int framesPerSample = MpegTables.getBitrate(info.versionIndex, info.layerIndex);
                info.numSamples = numFrames * framesPerSample;
                if (DEBUG)
                    Logger2.verbose(TAG, "  numSamples in file=" + info.numSamples);

                readLameInfo(array);
                // The padding counts stay 0 without a LAME or Lavf tag. For example, 1,152,000
                // minus 576 and 528 leaves 1,150,896.
                info.numSamples = info.numSamples - (info.numFrontPaddingSamples + info.numEndPaddingSamples);
                if (DEBUG)
                    Logger2.verbose(TAG, "  numSamples track=" + info.numSamples);
            }
        }

    }

    /**
     * Returns 0 when neither label is found or too few bytes follow it. Xing is searched first.
     */
    private long readXingFrameCount(byte[] array) {
        final byte[] XING = { 'X', 'i', 'n', 'g' };
        final byte[] INFO = { 'I', 'n', 'f', 'o' };

        int pos = ListUtils.indexOfBytes(array, XING);
        if (pos < 0) pos = ListUtils.indexOfBytes(array, INFO);
        if (pos < 0) {
            if (DEBUG)
                Logger2.info(TAG, "Missing Xing and/or Info labels");
            return 0;
        }

        final int offsetFromXing = 8;
        // The count follows the 4-byte label and a 4-byte flags field, and is read as 4 big-endian
        // bytes.
        pos = pos + offsetFromXing;

        final int numBytes = 4;
        if (array.length < pos + numBytes) {
            if (DEBUG)
                Logger2.info(TAG, "Array too short to get frame count");
            return 0;
        }

        return ListUtils.readBigEndianLong(array, pos, numBytes);
    }

    /**
     * Reads the bitrate mode, bitrate and padding sample counts from the LAME tag.
     */
    private void readLameInfo(byte[] array) {

        final byte[] LAME = { 'L', 'A', 'M', 'E' };
        final byte[] LAVF = { 'L', 'a', 'v', 'f' };

        int pos;

        pos = ListUtils.indexOfBytes(array, LAME);
        if (pos < 0) pos = ListUtils.indexOfBytes(array, LAVF);
        if (pos < 0) {
            if (DEBUG)
                Logger2.info(TAG, "Missing LAME and/or Lavf labels");
            return;
        }

        final int versionOffset = 9;
        // pos now points past the 9-byte encoder string. Each length check below returns early and
        // keeps the fields already set.
        pos += versionOffset;

        if (array.length < pos + 1) {
            if (DEBUG)
                Logger2.info(TAG, "  arr too short to get bitrate method");
            return;
        }
        switch (array[pos] & 0xFF) {
            case 0x01:
            case 0x08:
                info.bitrateMode = 3;
                break;

            case 0x02:
            case 0x09:
                info.bitrateMode = 5;
                break;

            case 0x03:
            case 0x04:
            case 0x05:
            case 0x06:
                info.bitrateMode = 4;
                break;

            default:
                info.bitrateMode = 0;
        }

        final int bitrateOffset = 11;
        // A 0 byte leaves bitrate unchanged, and 0xFF is read as 320.
        int bitratePos = pos + bitrateOffset;
        if (array.length < bitratePos + 1) {
            if (DEBUG)
                Logger2.info(TAG, "  arr too short to get bitrate");
            return;
        }
        int val = array[bitratePos] & 0xFF;
        if (val > 0) {
            if (val == 0xFF) val = 320;
            info.bitrate = val;
        }

        final int padOffset = 12;
        // Three bytes hold two 12-bit counts. For example, 24 02 10 gives front 0x240 = 576 and
        // end 0x210 = 528.
        pos += padOffset;
        if (array.length < pos + 3) {
            if (DEBUG)
                Logger2.info(TAG, "  arr too short to get padding counts");
            return;
        }

        int v1 = (array[pos] & 0xFF) << 4;
        info.numFrontPaddingSamples = v1 | (array[pos + 1] & 0xF0) >>> 4;
        if (DEBUG)
            Logger2.verbose(TAG, "  numFrontPaddingSamples=" + info.numFrontPaddingSamples);

        v1 = (array[pos + 1] & 0x0F) << 8;
        info.numEndPaddingSamples = v1 | (array[pos + 2] & 0xFF);
        if (DEBUG)
            Logger2.verbose(TAG, "  numEndPaddingSamples=" + info.numEndPaddingSamples);

    }

    // region Class Mp3Info...
    // =================================================================================================================

    public static class Mp3Info {
        public int versionIndex;
        public int layerIndex;

        public int bitrateMode = 0;
        /**
         * The padding counts start at 0, so the subtraction in parseAudioFrame changes nothing
         * when no padding was read.
         */
        public int bitrate = -2;
        public int sampleRate = -2;
        public int numChannels = -2;
        public long numSamples = -2;
        public long numFrontPaddingSamples = 0;
        public long numEndPaddingSamples = 0;
        public boolean parseFailed = false;
    }
    // endregion

}
