/*
 * Reads and builds a FlatBuffers table, Group, that links a Metadata table (field 0) with a
 * Library of items (field 1). getMetadata and getItems read their vtable slot, follow the offset
 * and wrap an accessor on the shared buffer, or return null if the slot is empty. The no-argument
 * forms allocate a new accessor on each call.
 */
package com.evdelin.h.f.a.records;

public final class Group extends com.google.flatbuffers.Table {
    public Metadata getMetadata() {
        return getMetadata(new Metadata());
    }

    public Metadata getMetadata(Metadata metadata) {
        int offset = __offset(4);
        return offset != 0 ? metadata.wrap(__indirect(offset + this.bb_pos), this.bb) : null;
    }

    public Library getItems() {
        return getItems(new Library());
    }

    public Library getItems(Library library) {
        int offset = __offset(6);
        return offset != 0 ? library.wrap(__indirect(offset + this.bb_pos), this.bb) : null;
    }

    /**
     * Both offsets must come from tables already ended in this builder; an offset of 0 leaves that
     * field out.
     */
    public static int createGroup(com.google.flatbuffers.FlatBufferBuilder builder, int metadata, int items) {
        builder.startTable(2);
        addItems(builder, items);
        addMetadata(builder, metadata);
        return endGroup(builder);
    }

    public static void addMetadata(com.google.flatbuffers.FlatBufferBuilder builder, int metadata) {
        builder.addOffset(0, metadata, 0);
    }

    public static void addItems(com.google.flatbuffers.FlatBufferBuilder builder, int items) {
        builder.addOffset(1, items, 0);
    }

    public static int endGroup(com.google.flatbuffers.FlatBufferBuilder builder) {
        return builder.endTable();
    }
}
