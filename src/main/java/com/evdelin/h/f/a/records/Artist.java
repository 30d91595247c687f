/*
 * Reads and builds a FlatBuffers table, Artist, with two child-table references: Metadata in field
 * 0 and Marker in field 1. getMetadata and getMarker follow the offset in their vtable slot and
 * wrap the child over the same buffer, or return null if the field was never written.
 */
package com.evdelin.h.f.a.records;

public final class Artist extends com.google.flatbuffers.Table {
    public Metadata getMetadata() {
        return getMetadata(new Metadata());
    }

    public Metadata getMetadata(Metadata metadata) {
        int offset = __offset(4);
        return offset != 0 ? metadata.wrap(__indirect(offset + bb_pos), bb) : null;
    }

    public Marker getMarker() {
        return getMarker(new Marker());
    }

    public Marker getMarker(Marker marker) {
        int offset = __offset(6);
        return offset != 0 ? marker.wrap(__indirect(offset + bb_pos), bb) : null;
    }

    /**
     * Both children must be built before this call, because the builder rejects starting a table
     * while another object is still open.
     */
    public static int createArtist(com.google.flatbuffers.FlatBufferBuilder builder, int metadata, int marker) {
        builder.startTable(2);
        addMarker(builder, marker);
        addMetadata(builder, metadata);
        return endArtist(builder);
    }

    public static void addMetadata(com.google.flatbuffers.FlatBufferBuilder builder, int metadata) {
        builder.addOffset(0, metadata, 0);
    }

    public static void addMarker(com.google.flatbuffers.FlatBufferBuilder builder, int marker) {
        builder.addOffset(1, marker, 0);
    }

    public static int endArtist(com.google.flatbuffers.FlatBufferBuilder builder) {
        return builder.endTable();
    }
}
