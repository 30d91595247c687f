/*
 * Reads and builds a FlatBuffers table, Album, that holds references to three child tables:
 * Metadata, Marker and Tag. Each getter looks up a vtable slot and follows the stored offset to
 * wrap a child accessor over the same buffer. createAlbum writes the three offsets between
 * startTable and endTable.
 */
package com.evdelin.h.f.a.records;

public final class Album extends com.google.flatbuffers.Table {
    public Metadata getMetadata() {
        return getMetadata(new Metadata());
    }

    /**
     * The one-argument form lets callers reuse an accessor. When the slot is absent the result is
     * null and the argument is left unwrapped.
     */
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

    public Tag getTag() {
        return getTag(new Tag());
    }

    public Tag getTag(Tag tag) {
        int offset = __offset(8);
        return offset != 0 ? tag.wrap(__indirect(offset + this.bb_pos), this.bb) : null;
    }

    /**
     * Each child offset must already be finished in the builder. Passing 0 leaves that field out,
     * because 0 equals the default.
     */
    public static int createAlbum(com.google.flatbuffers.FlatBufferBuilder builder, int metadata, int marker, int tag) {
        builder.startTable(3);
        addTag(builder, tag);
        addMarker(builder, marker);
        addMetadata(builder, metadata);
        return endAlbum(builder);
    }

    public static void addMetadata(com.google.flatbuffers.FlatBufferBuilder builder, int metadata) {
        builder.addOffset(0, metadata, 0);
    }

    public static void addMarker(com.google.flatbuffers.FlatBufferBuilder builder, int marker) {
        builder.addOffset(1, marker, 0);
    }

    public static void addTag(com.google.flatbuffers.FlatBufferBuilder builder, int tag) {
        builder.addOffset(2, tag, 0);
    }

    public static int endAlbum(com.google.flatbuffers.FlatBufferBuilder builder) {
        return builder.endTable();
    }
}
