package com.evdelin.stream;

import android.util.Log;

import com.evdelin.util2.Logger2;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Useful functions for an input stream
 */
public class StreamReader {
    private final static String TAG = "b";

    /**
     * Each byte becomes one char in 0..255. Returns null unless exactly numChars bytes were read.
     */
    public String readString(TeeInputStream stream, int numChars) {
        char[] chars = new char[numChars];
        int bytesJustRead = readChars(stream, numChars, chars, 0);
        if (bytesJustRead != numChars) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i =0; i < numChars; i++) {
            sb.append(chars[i]);
        }
        return sb.toString();
    }

    /**
     * Returns null on a short read or an unknown charset name.
     */
    public String readStringWithCharset(TeeInputStream stream, int numChars, String charsetName) {
        byte[] bytes = new byte[numChars];
        int bytesJustRead = readStream(stream, numChars, bytes, 0);
        if (bytesJustRead != numChars) {
            return null;
        }
        try {
            return new String(bytes, charsetName);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Stores signed byte values (-128..127). After a short read only the bytes received are
     * stored.
     */
    public void readBytesAsInts(TeeInputStream stream, int numBytes, int[] ints, int intOffset) {
        byte[] bytes = new byte[numBytes];
        int bytesJustRead = readStream(stream, numBytes, bytes, 0);
        if (bytesJustRead != numBytes) {
            Log.e(TAG, "Requested " + numBytes + " bytes but only got " + bytesJustRead);
        }
        for (int i =0; i < bytesJustRead; i++) {
            ints[intOffset + i] = bytes[i];
        }
    }

    public int readChars(TeeInputStream stream, int numBytes, char[] chars, int charOffset) {
        byte[] bytes = new byte[numBytes];
        int bytesJustRead = readStream(stream, numBytes, bytes, 0);
        if (bytesJustRead != numBytes) {
            Logger2.error(TAG, "Requested " + numBytes + " bytes but only got " + bytesJustRead);
        }
        for (int i =0; i < bytesJustRead; i++) {
            chars[charOffset + i] = (char)(0xff & bytes[i]);
        }
        return bytesJustRead;
    }

    /**
     * Makes a single read call with no retry, so a short read is logged and returned as is. An
     * exception yields 0. Always adds the result to stream.bytesRead.
     */
    public int readStream(TeeInputStream stream, int numBytes, byte[] buffer, int offset) {
        int bytesJustRead = 0;
        try {
            bytesJustRead = stream.read(buffer, offset, numBytes);
            if (bytesJustRead != numBytes) {
                Log.e(TAG, "Requested " + numBytes + " bytes but only got " + bytesJustRead);
            }
        } catch (Exception e) {
            Log.e(TAG, "readStream: exception thrown: " + e);
        }
        stream.bytesRead += bytesJustRead;
        return bytesJustRead;
    }

    // TODO: generif this and the function below to avoid code duplication
    public long readLittleEndianUint32(TeeInputStream stream) {
        try {
            byte[] buffer = stream.headerBuffer;
            int bytesJustRead = stream.read(buffer, 0, 4);
            stream.bytesRead += bytesJustRead;
            if (bytesJustRead == 4) {
                long i = (0xFFL & buffer[0])
                        | ((0xFFL & buffer[1]) << 8)
                        | ((0xFFL & buffer[2]) << 16)
                        | ((0xFFL & buffer[3]) << 24);
                return i;
            }

        } catch (Exception e) {
            Log.e(TAG, "readLittleEndianUint32: exception thrown: " + e);
        }
        return -1L;
    }

    /**
     * Returned as int, so values with the top bit set come back negative, and 0xFFFFFFFF matches
     * the -1 failure value.
     */
    public int readBigEndianUint32(TeeInputStream stream) {
        try {
            byte[] buffer = stream.headerBuffer;
            int bytesJustRead = stream.read(buffer, 0, 4);
            stream.bytesRead += bytesJustRead;
            if (bytesJustRead == 4) {
                int i = (0xFF & buffer[3])
                        | ((0xFF & buffer[2]) << 8)
                        | ((0xFF & buffer[1]) << 16)
                        | ((0xFF & buffer[0]) << 24);
                return i;

            }

        } catch (Exception e) {
            Log.e(TAG, "readBigEndianUint32: exception thrown: " + e);
        }
        return -1; // 0xffffffff
    }

    /**
     * Range 0..0xFFFFFF, so -1 is unambiguous. Bytes 00 01 00 give 256.
     */
    public int readBigEndianUint24(TeeInputStream stream) {
        try {
            byte[] buffer = stream.headerBuffer;
            int bytesJustRead = stream.read(buffer, 0, 3);
            stream.bytesRead += bytesJustRead;
            if (bytesJustRead == 3) {
                int i = (0xFF & buffer[2])
                        | ((0xFF & buffer[1]) << 8)
                        | ((0xFF & buffer[0]) << 16);
                return i;
            }

        } catch (Exception e) {
            Log.e(TAG, "readBigEndianUint24: exception thrown: " + e);
        }
        return -1;
    }

    /**
     * Bytes 34 12 give 0x1234; -1 on failure.
     */
    public int readLittleEndianUint16(TeeInputStream stream) {
        try {
            byte[] buffer = stream.headerBuffer;
            int bytesJustRead = stream.read(buffer, 0, 2);
            stream.bytesRead += bytesJustRead;
            if (bytesJustRead == 2) {
                int i = (0xFF & buffer[0])
                        | ((0xFF & buffer[1]) << 8);
                return i;
            }

        } catch (Exception e) {
            Log.e(TAG, "readLittleEndianUint16: exception thrown: " + e);
        }
        return -1;
    }

    /**
     * Bytes 12 34 give 0x1234; -1 on failure.
     */
    public int readBigEndianUint16(TeeInputStream stream) {
        try {
            byte[] buffer = stream.headerBuffer;
            int bytesJustRead = stream.read(buffer, 0, 2);
            stream.bytesRead += bytesJustRead;
            if (bytesJustRead == 2) {
                int i = (0xFF & buffer[1])
                        | ((0xFF & buffer[0]) << 8);
                return i;
            }

        } catch (Exception e) {
            Log.e(TAG, "readLittleEndianUint16: exception thrown: " + e);
        }
        return -1;
    }

    /**
     * True if successful
     */
    public boolean skipBytes(TeeInputStream stream, long numBytesToSkip) {
        // TeeInputStream only moves forward, so negative counts are refused.
        if (numBytesToSkip < 0) {
            Log.e(TAG, "skipBytes: request to seek backwards in stream - not supported, sorry");
            return false;
        }

        try {
            long bytesSkipped = stream.skip(numBytesToSkip);
            // Counts what was actually skipped before comparing, so bytesRead stays accurate on a
            // short skip.
            stream.bytesRead += (int) bytesSkipped;
            if (bytesSkipped != numBytesToSkip) {
                Log.e(TAG, "Failed to skip bytes. " +
                        "Skipped " + bytesSkipped + ", requested=" + numBytesToSkip);
                return false;
            }
            return true;

        } catch (IOException e) {
            Log.e(TAG, "skipBytes: exception thrown: " + e);
        }
        return false;
    }

    /**
     * Throws IllegalStateException if failure, else returns the bits as an 'long'
     * field.
     *
     * Only handles less up to 63 bits. The most significant bit will always be zero
     *
     *  bits = {0xFF, 0xFF} => bitsRequested=15 => result={0x7FFF=32767D}
     *  bits = {0xFF, 0xFF} => bitsRequested=14 => result={0x3FFF=16383D}
     */
    public long readBits(byte[] byteData, int bitOffset, int numBitsRequested) {
        // Typecast byte to long to use unsigned shift
        long value = 0;
        // Bit 0 is the most significant bit of byteData[0]; bits are numbered left to right.
        int byteOffset = bitOffset / 8;
        int bitNumberWithinByte = bitOffset % 8; // First bit to read
        int bitsToReadNow = numBitsRequested;
        // Each loop consumes one byte, so this caps a read at 100 bytes.
        int overallSafetyCounter = 100;

        while (bitsToReadNow  > 0) {
            // Dont keep looping forever. Only legal use is to read 36 bits at most
            if (overallSafetyCounter-- <= 0) {
                break;
            }

            // Index of the last wanted bit in this byte, clamped to 7 when the field runs on into
            // the next byte.
            int thisBitNumber = bitNumberWithinByte + bitsToReadNow - 1;
            if (thisBitNumber > 7) {
                thisBitNumber = 7; // Clamp to 7
            }

            // Sanity check
            if (thisBitNumber < bitNumberWithinByte) {
                throw new IllegalStateException(); // Programmer error
            }

            byte mask;

            // Slightly more complicated cod
            mask = (byte)((byte)(0xff << (7 - thisBitNumber)) & (byte)(0xff >>> bitNumberWithinByte ));

            long byteShiftedComputed = byteData[byteOffset];
            // A byte sign-extends when widened to long. Masking with 0xff brings it back to
            // 0..255.
            byteShiftedComputed = byteShiftedComputed & mask & 0xff;

            if (byteShiftedComputed < 0) {
                throw new IllegalStateException(); // Programmer error
            }

            int bitsJustRead = thisBitNumber - bitNumberWithinByte + 1;
            // If bits remain, shift left by that count so this chunk sits above them. On the last
            // byte, shift right by 7 - thisBitNumber to drop unused low bits; the example above
            // shifts right by 1.
            int bitPositionFromRight = bitsToReadNow > bitsJustRead? // true=not-last-partial-byte, false=last-byte
                    (bitsToReadNow - bitsJustRead) : (thisBitNumber-7);

            if (bitPositionFromRight > 0) {
                byteShiftedComputed = byteShiftedComputed << bitPositionFromRight;
            } else if (bitPositionFromRight < 0) {
                bitPositionFromRight *= -1;
                byteShiftedComputed = byteShiftedComputed >>> bitPositionFromRight;
            }
            value |= byteShiftedComputed;
            bitsToReadNow = bitsToReadNow - bitsJustRead;

            if (bitsToReadNow < 0) {
                throw new IllegalStateException(); // Programmer error
            }

            // After the first byte, reading always starts at that byte's top bit.
            bitNumberWithinByte = 0;
            byteOffset++;

        }

        return value;
    }

    // Subclasses implement this
    public int readUint16(TeeInputStream stream) {
        return -1;
    }

    public long readUint32(TeeInputStream stream) {
        return -1;
    }

    public int readUint24(TeeInputStream stream) {
        return -1;
    }
}
