/*
 * Reads unsigned integers least significant byte first by sending readUint16 and readUint32 to the
 * matching little-endian helpers of StreamReader.
 */
package com.evdelin.stream;

/**
 * Useful functions for an input stream
 */
public class LittleEndianStreamReader extends StreamReader {
    @Override
    public int readUint16(TeeInputStream stream) {
        return super.readLittleEndianUint16(stream);
    }

    @Override
    public long readUint32(TeeInputStream stream) {
        return super.readLittleEndianUint32(stream);
    }
}
