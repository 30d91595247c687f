/*
 * Links a HashList, an OffsetList and vectors of Section, Album and Blob tables. Readers wrap a
 * Catalog at a table position and reach each child by following stored offsets. The three vector
 * getters share one pattern: check the slot, locate the vector, then step 4 bytes per entry.
 * Writers build every child and vector first, then pass their offsets to createCatalog.
 */
package com.evdelin.metadata.records;

import java.nio.ByteBuffer;

/**
 * This is the root table. A field n is read through __offset(4 + 2n). For example, blobs is field 4, so
 * it reads __offset(12).
 */
final public class Catalog extends com.google.flatbuffers.Table {
    public Catalog wrap(int _i, ByteBuffer _bb) {
        __reset(_i, _bb);
        return this;
    }

    public HashList getHashList() { return getHashList(new HashList()); }

    /**
     * Returns null when slot 0 is absent; otherwise obj is rewrapped and returned, so it is
     * overwritten on each call.
     */
    public HashList getHashList(HashList obj) {
        int o = __offset(4);
        return o != 0 ? obj.wrap(__indirect(o + bb_pos), bb) : null;
    }

    public OffsetList getOffsets() { return getOffsets(new OffsetList()); }

    public OffsetList getOffsets(OffsetList obj) {
        int o = __offset(6);
        return o != 0 ? obj.wrap(__indirect(o + bb_pos), bb) : null;
    }

    public Section getSections(int j) { return getSections(new Section(), j); }

    public Section getSections(Section obj, int j) {
        int o = __offset(8);
        // Entries sit 4 bytes apart, and each is followed through __indirect(...) to its table. j must be
        // below getSectionsLength(), because no bound check is made.
        return o != 0 ? obj.wrap(__indirect(__vector(o) + j * 4), bb) : null;
    }

    public int getSectionsLength() {
        int o = __offset(8);
        return o != 0 ? __vector_len(o) : 0;
    }

    public Album getAlbums(int j) { return getAlbums(new Album(), j); }

    /**
     * Same pattern as getSections: slot 3's vector is stepped 4 bytes per entry, so j = 2 follows
     * the entry 8 bytes past the vector start. j must be below getAlbumsLength().
     */
    public Album getAlbums(Album obj, int j) {
        int o = __offset(10);
        return o != 0 ? obj.wrap(__indirect(__vector(o) + j * 4), bb) : null;
    }

    /**
     * Returns 0 both when slot 3 is absent and when the vector is empty, so callers cannot tell
     * the two apart.
     */
    public int getAlbumsLength() {
        int o = __offset(10);
        return o != 0 ? __vector_len(o) : 0;
    }

    public Blob getBlobs(int j) { return getBlobs(new Blob(), j); }

    /**
     * Slot 4's vector is read the same way, and j must be below getBlobsLength().
     */
    public Blob getBlobs(Blob obj, int j) {
        int o = __offset(12);
        return o != 0 ? obj.wrap(__indirect(__vector(o) + j * 4), bb) : null;
    }

    public int getBlobsLength() {
        int o = __offset(12);
        return o != 0 ? __vector_len(o) : 0;
    }

    /**
     * Each offset argument must come from an object already finished on the same builder. Passing
     * 0 leaves that slot absent, so its getter returns null or a length of 0.
     */
    static public int createCatalog(com.google.flatbuffers.FlatBufferBuilder builder, int hashListOffset, int offsetsOffset, int sectionsOffset, int albumsOffset, int blobsOffset) {
        // startTable takes the field count: 5 here, for slots 0 to 4. It must grow if a slot is added.
        builder.startTable(5);
        addBlobs(builder, blobsOffset);
        addAlbums(builder, albumsOffset);
        addSections(builder, sectionsOffset);
        addOffsets(builder, offsetsOffset);
        addHashList(builder, hashListOffset);
        return endTable(builder);
    }

    static public void addHashList(com.google.flatbuffers.FlatBufferBuilder builder, int hashListOffset) { builder.addOffset(0, hashListOffset, 0); }

    static public void addOffsets(com.google.flatbuffers.FlatBufferBuilder builder, int offsetsOffset) { builder.addOffset(1, offsetsOffset, 0); }

    static public void addSections(com.google.flatbuffers.FlatBufferBuilder builder, int sectionsOffset) { builder.addOffset(2, sectionsOffset, 0); }

    /**
     * Takes offsets of finished Section tables and writes them from the last index down, since the
     * builder fills back to front; data[0] thus becomes entry 0.
     */
    static public int createSectionsVector(com.google.flatbuffers.FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }

    static public void addAlbums(com.google.flatbuffers.FlatBufferBuilder builder, int albumsOffset) { builder.addOffset(3, albumsOffset, 0); }

    static public int createAlbumsVector(com.google.flatbuffers.FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }

    static public void addBlobs(com.google.flatbuffers.FlatBufferBuilder builder, int blobsOffset) { builder.addOffset(4, blobsOffset, 0); }

    static public int createBlobsVector(com.google.flatbuffers.FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }

    static public int endTable(com.google.flatbuffers.FlatBufferBuilder builder) { return builder.endTable(); }
}
