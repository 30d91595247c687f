/*
 * Reads and builds a FlatBuffers table, Catalog, that holds offsets to a Metadata table in field 0
 * and a Marker table in field 1. Each getter reads its vtable slot, follows the stored offset with
 * __indirect, and wraps the supplied or a new accessor over the shared buffer. An unwritten field
 * gives null.
 */
package com.evdelin.h.f.a.records;

public final class Catalog extends com.google.flatbuffers.Table {
    public Metadata getMetadata() {
        return getMetadata(new Metadata());
    }

    public Metadata getMetadata(Metadata metadata) {
        int offset = __offset(4);
        return offset != 0 ? metadata.wrap(__indirect(offset + this.bb_pos), this.bb) : null;
    }

    public Marker getMarker() {
        return getMarker(new Marker());
    }

    public Marker getMarker(Marker marker) {
        int offset = __offset(6);
        return offset != 0 ? marker.wrap(__indirect(offset + this.bb_pos), this.bb) : null;
    }

    /**
     * The marker is added before the metadata, but the field ids in the add methods, not the call
     * order, decide which slot each offset lands in.
     */
    public static int createCatalog(com.google.flatbuffers.FlatBufferBuilder builder, int metadata, int marker) {
        builder.startTable(2);
        addMarker(builder, marker);
        addMetadata(builder, metadata);
        return endCatalog(builder);
    }

    public static void addMetadata(com.google.flatbuffers.FlatBufferBuilder builder, int metadata) {
        builder.addOffset(0, metadata, 0);
    }

    public static void addMarker(com.google.flatbuffers.FlatBufferBuilder builder, int marker) {
        builder.addOffset(1, marker, 0);
    }

    public static int endCatalog(com.google.flatbuffers.FlatBufferBuilder builder) {
        return builder.endTable();
    }
}
