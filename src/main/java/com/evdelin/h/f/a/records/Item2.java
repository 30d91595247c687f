/*
 * Reads and builds a FlatBuffers table, Item2, with a single field that references a RecordTable.
 * A reader wraps it at a table position. getEntry follows the offset in slot 0 to wrap a
 * RecordTable over the same buffer, or returns null when no entry was added.
 */
package com.evdelin.h.f.a.records;

import java.nio.ByteBuffer;

public final class Item2 extends com.google.flatbuffers.Table {
    public void init(int i, ByteBuffer byteBuffer) {
        __reset(i, byteBuffer);
    }

    public Item2 wrap(int i, ByteBuffer byteBuffer) {
        init(i, byteBuffer);
        return this;
    }

    public RecordTable getEntry() {
        return getEntry(new RecordTable());
    }

    public RecordTable getEntry(RecordTable recordTable) {
        int offset = __offset(4);
        return offset != 0 ? recordTable.wrap(__indirect(offset + bb_pos), bb) : null;
    }

    public static int createItem(com.google.flatbuffers.FlatBufferBuilder builder, int entry) {
        builder.startTable(1);
        addEntry(builder, entry);
        return endItem(builder);
    }

    public static void addEntry(com.google.flatbuffers.FlatBufferBuilder builder, int entry) {
        builder.addOffset(0, entry, 0);
    }

    public static int endItem(com.google.flatbuffers.FlatBufferBuilder builder) {
        return builder.endTable();
    }
}
