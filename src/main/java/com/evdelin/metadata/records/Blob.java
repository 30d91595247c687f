/*
 * Holds one byte vector in slot 0. createDataVector writes the bytes and its offset goes to
 * create, while getBuffer views the bytes as a ByteBuffer or returns null when the slot is absent.
 */
package com.evdelin.metadata.records;

import java.nio.ByteBuffer;

final public class Blob extends com.google.flatbuffers.Table {
    public Blob wrap(int _i, ByteBuffer _bb) {
        __reset(_i, _bb);
        return this;
    }
    // field 0 viewed as a byte vector
    public ByteBuffer getBuffer() { return __vector_as_bytebuffer(4, 1); }

    static public int create(com.google.flatbuffers.FlatBufferBuilder builder, int buffer) {
        builder.startTable(1);
        addValue(builder, buffer);
        return endTable(builder);
    }

    static public void addValue(com.google.flatbuffers.FlatBufferBuilder builder, int value) { builder.addOffset(0, value, 0); }
    /**
     * Bytes go in from the last index down because the builder fills back to front, which leaves
     * data[0] first.
     */
    static public int createDataVector(com.google.flatbuffers.FlatBufferBuilder builder, byte[] data) { builder.startVector(1, data.length, 1); for (int i = data.length - 1; i >= 0; i--) builder.addByte(data[i]); return builder.endVector(); }
    static public int endTable(com.google.flatbuffers.FlatBufferBuilder builder) { return builder.endTable(); }
}
