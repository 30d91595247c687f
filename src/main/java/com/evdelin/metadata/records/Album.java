/*
 * Reads and builds a table with a Span in slot 0 and a Track in slot 1. Getters follow each stored
 * offset to the child table. create records the offsets of children that must already be finished,
 * since the builder does not let one object be built inside another.
 */
package com.evdelin.metadata.records;

import java.nio.ByteBuffer;

final public class Album extends com.google.flatbuffers.Table {
    public Album wrap(int _i, ByteBuffer _bb) {
        __reset(_i, _bb);
        return this;
    }

    public Span getSpan() {
        return getSpan(new Span());
    }

    /**
     * Returns obj itself, rewrapped at the child table, or null when slot 0 is absent.
     */
    public Span getSpan(Span obj) {
        int o = __offset(4);
        return o != 0 ? obj.wrap(__indirect(o + bb_pos), bb) : null;
    }

    public Track getTrack() {
        return getTrack(new Track());
    }

    public Track getTrack(Track obj) {
        int o = __offset(6);
        return o != 0 ? obj.wrap(__indirect(o + bb_pos), bb) : null;
    }

    static public int create(com.google.flatbuffers.FlatBufferBuilder builder, int spanOffset, int trackOffset) {
        builder.startTable(2);
        addTrack(builder, trackOffset);
        addSpan(builder, spanOffset);
        return endTable(builder);
    }

    static public void addSpan(com.google.flatbuffers.FlatBufferBuilder builder, int spanOffset) {
        builder.addOffset(0, spanOffset, 0);
    }

    static public void addTrack(com.google.flatbuffers.FlatBufferBuilder builder, int trackOffset) {
        builder.addOffset(1, trackOffset, 0);
    }

    static public int endTable(com.google.flatbuffers.FlatBufferBuilder builder) {
        return builder.endTable();
    }
}
