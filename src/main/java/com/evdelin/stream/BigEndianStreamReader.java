package com.evdelin.stream;

/**
 * Useful functions for an input stream
 */
public class BigEndianStreamReader extends StreamReader {
    /**
     * Maps the order-neutral readers onto the big-endian versions.
     */
    @Override
    public int readUint16(TeeInputStream stream) {
        return super.readBigEndianUint16(stream);
    }

    @Override
    public int readUint24(TeeInputStream stream) {
        return super.readBigEndianUint24(stream);
    }

    /**
     * Built from two 16-bit halves so values with the top bit set stay positive.
     */
    @Override
    public long readUint32(TeeInputStream stream) {
        int high = super.readBigEndianUint16(stream);
        if (high < 0) return -1;
        int low = super.readBigEndianUint16(stream);
        if (low < 0) return -1;
        return ((long) high << 16) | low;
    }
}
