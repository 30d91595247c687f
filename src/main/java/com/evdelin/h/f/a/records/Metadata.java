/*
 * Reads and builds a FlatBuffers table, Metadata, with twelve fields: ten strings, an int year and
 * a boolean compilation flag. Reading works by wrapping a table position and calling getters; each
 * checks its vtable slot and returns the stored value or a default. Building has no single create
 * method. A writer creates every string first, calls startMetadata, adds the wanted fields in any
 * order, and finishes with endMetadata, which returns the table's offset.
 */
package com.evdelin.h.f.a.records;

import java.nio.ByteBuffer;

public final class Metadata extends com.google.flatbuffers.Table {
    public void init(int i, ByteBuffer byteBuffer) {
        __reset(i, byteBuffer);
    }

    public Metadata wrap(int i, ByteBuffer byteBuffer) {
        init(i, byteBuffer);
        return this;
    }

    public String getTitle() {
        int offset = __offset(4);
        return offset != 0 ? __string(offset + this.bb_pos) : null;
    }

    public String getSubtitle() {
        int offset = __offset(6);
        return offset != 0 ? __string(offset + this.bb_pos) : null;
    }

    public int getYear() {
        int offset = __offset(8);
        // An absent year reads as 101, and addYear skips a value of 101, so a stored 101 and an
        // omitted field cannot be told apart.
        return offset != 0 ? this.bb.getInt(offset + this.bb_pos) : 101;
    }

    public String getArtist() {
        int offset = __offset(10);
        return offset != 0 ? __string(offset + this.bb_pos) : null;
    }

    public String getAlbum() {
        int offset = __offset(12);
        return offset != 0 ? __string(offset + this.bb_pos) : null;
    }

    public String getComposer() {
        int offset = __offset(14);
        return offset != 0 ? __string(offset + this.bb_pos) : null;
    }

    public String getPublisher() {
        int offset = __offset(16);
        return offset != 0 ? __string(offset + this.bb_pos) : null;
    }

    /**
     * Field 7 sits at vtable offset 4 + 2 × 7 = 18. A null result means the string was not added.
     */
    public String getIsrc() {
        int offset = __offset(18);
        return offset != 0 ? __string(offset + this.bb_pos) : null;
    }

    public String getBarcode() {
        int offset = __offset(20);
        return offset != 0 ? __string(offset + this.bb_pos) : null;
    }

    public boolean isCompilation() {
        int offset = __offset(22);
        // Any nonzero byte reads as true; an absent field reads as false.
        return offset != 0 && this.bb.get(offset + this.bb_pos) != 0;
    }

    public String getNotes() {
        int offset = __offset(24);
        return offset != 0 ? __string(offset + this.bb_pos) : null;
    }

    public String getLyrics() {
        int offset = __offset(26);
        return offset != 0 ? __string(offset + this.bb_pos) : null;
    }

    public static void startMetadata(com.google.flatbuffers.FlatBufferBuilder builder) {
        // The count 12 sizes the vtable for field ids 0 to 11. No string or other table may be
        // created between this call and endMetadata, because the builder rejects nesting.
        builder.startTable(12);
    }

    public static void addTitle(com.google.flatbuffers.FlatBufferBuilder builder, int titleOffset) {
        builder.addOffset(0, titleOffset, 0);
    }

    public static void addSubtitle(com.google.flatbuffers.FlatBufferBuilder builder, int subtitleOffset) {
        builder.addOffset(1, subtitleOffset, 0);
    }

    public static void addYear(com.google.flatbuffers.FlatBufferBuilder builder, int year) {
        builder.addInt(2, year, 101);
    }

    public static void addArtist(com.google.flatbuffers.FlatBufferBuilder builder, int artistOffset) {
        builder.addOffset(3, artistOffset, 0);
    }

    public static void addAlbum(com.google.flatbuffers.FlatBufferBuilder builder, int albumOffset) {
        builder.addOffset(4, albumOffset, 0);
    }

    public static void addComposer(com.google.flatbuffers.FlatBufferBuilder builder, int composerOffset) {
        builder.addOffset(5, composerOffset, 0);
    }

    public static void addPublisher(com.google.flatbuffers.FlatBufferBuilder builder, int publisherOffset) {
        builder.addOffset(6, publisherOffset, 0);
    }

    public static void addIsrc(com.google.flatbuffers.FlatBufferBuilder builder, int isrcOffset) {
        builder.addOffset(7, isrcOffset, 0);
    }

    public static void addBarcode(com.google.flatbuffers.FlatBufferBuilder builder, int barcodeOffset) {
        builder.addOffset(8, barcodeOffset, 0);
    }

    public static void addCompilation(com.google.flatbuffers.FlatBufferBuilder builder, boolean isCompilation) {
        // Only true is written; false is the default and leaves the field out.
        builder.addBoolean(9, isCompilation, false);
    }

    public static void addNotes(com.google.flatbuffers.FlatBufferBuilder builder, int notesOffset) {
        builder.addOffset(10, notesOffset, 0);
    }

    public static void addLyrics(com.google.flatbuffers.FlatBufferBuilder builder, int lyricsOffset) {
        builder.addOffset(11, lyricsOffset, 0);
    }

    public static int endMetadata(com.google.flatbuffers.FlatBufferBuilder builder) {
        // Returns the finished table's offset, which a parent such as Album passes to its
        // addMetadata.
        return builder.endTable();
    }
}
