/*
 * Reads and builds a table with two longs, a label string and a cursor long. Getters return the
 * schema default for an absent slot: 0L for start and end, null for label and -1L for cursor.
 * create needs a label offset from a string already finished.
 */
package com.evdelin.metadata.records;

import java.nio.ByteBuffer;

final public class Span extends com.google.flatbuffers.Table {
    public Span wrap(int _i, ByteBuffer _bb) {
        __reset(_i, _bb);
        return this;
    }

    public long getStart() {
        int o = __offset(4);
        return o != 0 ? bb.getLong(o + bb_pos) : 0L;
    }

    public long getEnd() {
        int o = __offset(6);
        return o != 0 ? bb.getLong(o + bb_pos) : 0L;
    }

    public String getLabel() {
        int o = __offset(8);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public long getCursor() {
        int o = __offset(10);
        // An absent cursor reads -1L, not 0L, so a stored cursor of 0 stays distinct from a
        // missing one.
        return o != 0 ? bb.getLong(o + bb_pos) : -1L;
    }

    static public int create(com.google.flatbuffers.FlatBufferBuilder builder, long start, long end, int labelOffset, long cursor) {
        // startTable(4) covers slots 0 to 3. The three 8-byte fields go in before the 4-byte label offset.
        builder.startTable(4);
        addCursor(builder, cursor);
        addEnd(builder, end);
        addStart(builder, start);
        addLabel(builder, labelOffset);
        return endTable(builder);
    }

    static public void addStart(com.google.flatbuffers.FlatBufferBuilder builder, long start) {
        builder.addLong(0, start, 0L);
    }

    static public void addEnd(com.google.flatbuffers.FlatBufferBuilder builder, long end) {
        builder.addLong(1, end, 0L);
    }

    static public void addLabel(com.google.flatbuffers.FlatBufferBuilder builder, int labelOffset) {
        builder.addOffset(2, labelOffset, 0);
    }

    static public void addCursor(com.google.flatbuffers.FlatBufferBuilder builder, long cursor) {
        // The default is -1L: addCursor(builder, -1L) writes nothing and getCursor returns -1L
        // from the missing slot, while passing 0 writes 8 bytes.
        builder.addLong(3, cursor, -1L);
    }

    static public int endTable(com.google.flatbuffers.FlatBufferBuilder builder) {
        return builder.endTable();
    }
}
