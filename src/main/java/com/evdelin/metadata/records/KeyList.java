/*
 * Holds a vector of 8-byte longs in slot 0. Writers call createValuesVector, then pass its offset
 * to create; readers take getLength() and index with getValue.
 */
package com.evdelin.metadata.records;

import java.nio.ByteBuffer;

final public class KeyList extends com.google.flatbuffers.Table {
    public KeyList wrap(int _i, ByteBuffer _bb) {
        __reset(_i, _bb);
        return this;
    }

    /**
     * Index j reads 8 * j bytes past the vector start, for example 16 bytes for j = 2. An absent
     * slot reads 0L, the same as a stored zero.
     */
    public long getValue(int j) { int o = __offset(4); return o != 0 ? bb.getLong(__vector(o) + j * 8) : 0L; }

    public int getLength() {
        int o = __offset(4);
        return o != 0 ? __vector_len(o) : 0;
    }

    static public int create(com.google.flatbuffers.FlatBufferBuilder builder, int valueOffset) {
        builder.startTable(1);
        addValue(builder, valueOffset);
        return endTable(builder);
    }

    static public void addValue(com.google.flatbuffers.FlatBufferBuilder builder, int valueOffset) { builder.addOffset(0, valueOffset, 0); }

    static public int createValuesVector(com.google.flatbuffers.FlatBufferBuilder builder, long[] data) { builder.startVector(8, data.length, 8); for (int i = data.length - 1; i >= 0; i--) builder.addLong(data[i]); return builder.endVector(); }

    static public int endTable(com.google.flatbuffers.FlatBufferBuilder builder) { return builder.endTable(); }
}
