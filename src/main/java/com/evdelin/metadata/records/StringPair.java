/*
 * Reads and builds a table of two strings in slots 0 and 1. Each getter decodes its string or
 * returns null when the slot is absent, and create takes offsets of strings finished before it
 * runs.
 */
package com.evdelin.metadata.records;

import java.nio.ByteBuffer;

final public class StringPair extends com.google.flatbuffers.Table {
    public StringPair wrap(int _i, ByteBuffer _bb) {
        __reset(_i, _bb);
        return this;
    }

    public String getFirst() {
        int o = __offset(4);
        // __string follows the stored offset to the string's length and bytes and decodes them as
        // UTF-8, making a new String on each call.
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public String getSecond() {
        int o = __offset(6);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    static public int create(com.google.flatbuffers.FlatBufferBuilder builder, int firstOffset, int secondOffset) {
        // startTable(2) covers slots 0 and 1. The fields are added in reverse slot order.
        builder.startTable(2);
        addSecond(builder, secondOffset);
        addFirst(builder, firstOffset);
        return endTable(builder);
    }

    static public void addFirst(com.google.flatbuffers.FlatBufferBuilder builder, int firstOffset) { builder.addOffset(0, firstOffset, 0); }

    static public void addSecond(com.google.flatbuffers.FlatBufferBuilder builder, int secondOffset) { builder.addOffset(1, secondOffset, 0); }

    static public int endTable(com.google.flatbuffers.FlatBufferBuilder builder) { return builder.endTable(); }
}
