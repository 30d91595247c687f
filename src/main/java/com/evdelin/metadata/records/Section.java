/*
 * Reads and builds a table pairing a Span in slot 0 with a StringPair in slot 1. Each getter
 * follows the stored offset to its child, or returns null when the slot is absent.
 */
package com.evdelin.metadata.records;

import java.nio.ByteBuffer;

final public class Section extends com.google.flatbuffers.Table {
    public Section wrap(int _i, ByteBuffer _bb) {
        __reset(_i, _bb);
        return this;
    }

    public Span getSpan() { return getSpan(new Span()); }

    /**
     * The obj overload rewraps and returns obj, so one Span can be reused across many sections
     * without allocating.
     */
    public Span getSpan(Span obj) {
        int o = __offset(4);
        return o != 0 ? obj.wrap(__indirect(o + bb_pos), bb) : null;
    }

    public StringPair getPair() { return getPair(new StringPair()); }

    public StringPair getPair(StringPair obj) {
        int o = __offset(6);
        return o != 0 ? obj.wrap(__indirect(o + bb_pos), bb) : null;
    }

    static public int create(com.google.flatbuffers.FlatBufferBuilder builder, int spanOffset, int pairOffset) {
        // startTable(2) covers span in slot 0 and pair in slot 1. Both arguments are offsets from earlier
        // create calls.
        builder.startTable(2);
        addPair(builder, pairOffset);
        // An offset of 0 matches the default and is skipped, which leaves that slot absent.
        addSpan(builder, spanOffset);
        return endTable(builder);
    }

    static public void addSpan(com.google.flatbuffers.FlatBufferBuilder builder, int spanOffset) { builder.addOffset(0, spanOffset, 0); }
    static public void addPair(com.google.flatbuffers.FlatBufferBuilder builder, int pairOffset) { builder.addOffset(1, pairOffset, 0); }
    static public int endTable(com.google.flatbuffers.FlatBufferBuilder builder) { return builder.endTable(); }
}
