package com.evdelin.metadata.records;

import java.nio.ByteBuffer;

/**
 * This is the root table. A field n is read through d(4 + 2n). For example, blobs is field 4, so
 * it reads d(12).
 */
final public class Catalog extends com.google.a.b_2 {
    public Catalog wrap(int _i, ByteBuffer _bb) {
        a = _i;
        b = _bb;
        return this;
    }

    public HashList getHashList() { return getHashList(new HashList()); }

    /**
     * Passing obj rewraps it and returns it, so an earlier result held in obj now points here. The
     * result is null when the field is absent.
     */
    public HashList getHashList(HashList obj) {
        int o = d(4);
        return o != 0 ? obj.wrap(e(o + a), b) : null;
    }

    public OffsetList getOffsets() { return getOffsets(new OffsetList()); }

    public OffsetList getOffsets(OffsetList obj) {
        int o = d(6);
        return o != 0 ? obj.wrap(e(o + a), b) : null;
    }

    public Section getSections(int j) { return getSections(new Section(), j); }

    public Section getSections(Section obj, int j) {
        int o = d(8);
        // Entries sit 4 bytes apart, and each is followed through e(...) to its table. j must be
        // below getSectionsLength(), because no bound check is made.
        return o != 0 ? obj.wrap(e(h(o) + j * 4), b) : null;
    }

    public int getSectionsLength() {
        int o = d(8);
        // An absent vector counts as length 0, so a loop over it does nothing.
        return o != 0 ? g(o) : 0;
    }

    public Album getAlbums(int j) { return getAlbums(new Album(), j); }

    public Album getAlbums(Album obj, int j) {
        int o = d(10);
        return o != 0 ? obj.wrap(e(h(o) + j * 4), b) : null;
    }

    public int getAlbumsLength() {
        int o = d(10);
        return o != 0 ? g(o) : 0;
    }

    public Blob getBlobs(int j) { return getBlobs(new Blob(), j); }

    public Blob getBlobs(Blob obj, int j) {
        int o = d(12);
        return o != 0 ? obj.wrap(e(h(o) + j * 4), b) : null;
    }

    public int getBlobsLength() {
        int o = d(12);
        return o != 0 ? g(o) : 0;
    }

    static public int createCatalog(com.google.a.a_2 builder, int hashListOffset, int offsetsOffset, int sectionsOffset, int albumsOffset, int blobsOffset) {
        // f takes the field count: 5 here, for slots 0 to 4. It must grow if a slot is added.
        builder.f(5);
        addBlobs(builder, blobsOffset);
        addAlbums(builder, albumsOffset);
        addSections(builder, sectionsOffset);
        addOffsets(builder, offsetsOffset);
        addHashList(builder, hashListOffset);
        return endTable(builder);
    }

    static public void addHashList(com.google.a.a_2 builder, int hashListOffset) { builder.c(0, hashListOffset, 0); }

    static public void addOffsets(com.google.a.a_2 builder, int offsetsOffset) { builder.c(1, offsetsOffset, 0); }

    static public void addSections(com.google.a.a_2 builder, int sectionsOffset) { builder.c(2, sectionsOffset, 0); }

    /**
     * Elements are offsets returned by earlier create calls. They go in from the last index down
     * to 0.
     */
    static public int createSectionsVector(com.google.a.a_2 builder, int[] data) { builder.a(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.e(data[i]); return builder.b(); }

    static public void addAlbums(com.google.a.a_2 builder, int albumsOffset) { builder.c(3, albumsOffset, 0); }

    static public int createAlbumsVector(com.google.a.a_2 builder, int[] data) { builder.a(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.e(data[i]); return builder.b(); }

    static public void addBlobs(com.google.a.a_2 builder, int blobsOffset) { builder.c(4, blobsOffset, 0); }

    static public int createBlobsVector(com.google.a.a_2 builder, int[] data) { builder.a(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.e(data[i]); return builder.b(); }

    static public int endTable(com.google.a.a_2 builder) { return builder.e(); }
}
