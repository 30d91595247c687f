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
     * The int result is widened, so values with the top bit set come back negative.
     */
    @Override
    public long readUint32(TeeInputStream stream) {
        return super.readBigEndianUint32(stream);
    }
}
