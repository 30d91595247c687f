/*
 * Reads and builds a FlatBuffers table, Playlist, that links three child tables: Metadata in field
 * 0, a Library in field 1 and a Header in field 2. Each getter reads its vtable slot, follows the
 * stored offset with __indirect and wraps an accessor over the same buffer, returning null for an
 * absent field. The one-argument forms reuse a caller's accessor instead of allocating a new one.
 */
package com.evdelin.h.f.a.records;

public final class Playlist extends com.google.flatbuffers.Table {
    public Metadata getMetadata() {
        return getMetadata(new Metadata());
    }

    public Metadata getMetadata(Metadata metadata) {
        int offset = __offset(4);
        return offset != 0 ? metadata.wrap(__indirect(offset + this.bb_pos), this.bb) : null;
    }

    public Library getCatalog() {
        return getCatalog(new Library());
    }

    public Library getCatalog(Library library) {
        int offset = __offset(6);
        return offset != 0 ? library.wrap(__indirect(offset + this.bb_pos), this.bb) : null;
    }

    public Header getHeader() {
        return getHeader(new Header());
    }

    public Header getHeader(Header header) {
        int offset = __offset(8);
        return offset != 0 ? header.wrap(__indirect(offset + this.bb_pos), this.bb) : null;
    }

    /**
     * The three children must be ended before this call. Any offset of 0 is skipped as the
     * default, so the matching getter later returns null.
     */
    public static int createPlaylist(com.google.flatbuffers.FlatBufferBuilder builder, int metadata, int catalog, int header) {
        builder.startTable(3);
        addHeader(builder, header);
        addCatalog(builder, catalog);
        addMetadata(builder, metadata);
        return endPlaylist(builder);
    }

    public static void addMetadata(com.google.flatbuffers.FlatBufferBuilder builder, int metadata) {
        builder.addOffset(0, metadata, 0);
    }

    public static void addCatalog(com.google.flatbuffers.FlatBufferBuilder builder, int catalog) {
        builder.addOffset(1, catalog, 0);
    }

    public static void addHeader(com.google.flatbuffers.FlatBufferBuilder builder, int header) {
        builder.addOffset(2, header, 0);
    }

    public static int endPlaylist(com.google.flatbuffers.FlatBufferBuilder builder) {
        return builder.endTable();
    }
}
