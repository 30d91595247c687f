/*
 * Reads and builds a FlatBuffers table, Section, that pairs a RecordTable reference in field 0
 * with an AudioFormat reference in field 1. A reader wraps it at a table position. Each getter
 * follows its slot's offset to wrap the child table over the shared buffer, or returns null when
 * the slot is empty.
 */
package com.evdelin.h.f.a.records;

import java.nio.ByteBuffer;

public final class Section extends com.google.flatbuffers.Table {
    public void init(int i, ByteBuffer byteBuffer) {
        __reset(i, byteBuffer);
    }

    public Section wrap(int i, ByteBuffer byteBuffer) {
        init(i, byteBuffer);
        return this;
    }

    public RecordTable getFirstItem() {
        return getFirstItem(new RecordTable());
    }

    public RecordTable getFirstItem(RecordTable recordTable) {
        int offset = __offset(4);
        return offset != 0 ? recordTable.wrap(__indirect(offset + bb_pos), bb) : null;
    }

    public AudioFormat getSecondItem() {
        return getSecondItem(new AudioFormat());
    }

    public AudioFormat getSecondItem(AudioFormat audioFormat) {
        int offset = __offset(6);
        return offset != 0 ? audioFormat.wrap(__indirect(offset + bb_pos), bb) : null;
    }

    /**
     * Both child tables must already be ended in the builder. The returned offset can go into
     * Library.createTracksVector, whose elements Library.getTrack reads back as Section.
     */
    public static int createSection(com.google.flatbuffers.FlatBufferBuilder builder, int firstItem, int secondItem) {
        builder.startTable(2);
        addSecondItem(builder, secondItem);
        addFirstItem(builder, firstItem);
        return endSection(builder);
    }

    public static void addFirstItem(com.google.flatbuffers.FlatBufferBuilder builder, int firstItem) {
        builder.addOffset(0, firstItem, 0);
    }

    public static void addSecondItem(com.google.flatbuffers.FlatBufferBuilder builder, int secondItem) {
        builder.addOffset(1, secondItem, 0);
    }

    public static int endSection(com.google.flatbuffers.FlatBufferBuilder builder) {
        return builder.endTable();
    }
}
