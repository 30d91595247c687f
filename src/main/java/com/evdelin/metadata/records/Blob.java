package com.evdelin.metadata.records;

import java.nio.ByteBuffer;

/**
 * Wraps a table holding one byte vector. The object reads the given buffer in place, so later
 * writes to that buffer show through.
 */
final public class Blob extends com.google.a.b_2 {
    public Blob wrap(int _i, ByteBuffer _bb) {
        a = _i;
        this.b = _bb;
        return this;
    }
    // field 0 viewed as a byte vector
    public ByteBuffer getBuffer() { return a(4, 1); }

    static public int create(com.google.a.a_2 builder, int buffer) {
        builder.f(1);
        addValue(builder, buffer);
        return endTable(builder);
    }

    static public void addValue(com.google.a.a_2 builder, int value) { builder.c(0, value, 0); }
    /**
     * Each element is one byte, and bytes are added from the last index down to 0.
     */
    static public int createDataVector(com.google.a.a_2 builder, byte[] data) { builder.a(1, data.length, 1); for (int i = data.length - 1; i >= 0; i--) builder.b(data[i]); return builder.b(); }
    static public int endTable(com.google.a.a_2 builder) { return builder.e(); }
}
