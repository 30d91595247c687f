/*
 * Reads and builds a FlatBuffers table, Header, with eleven fields: two longs, seven strings, a
 * boolean and an int. A reader wraps it at a table position, and each getter checks its vtable
 * slot. A getter returns the stored value, or 0, false or null when the field is absent.
 * createHeader writes everything between startTable and endTable and takes the strings as offsets
 * that must already exist in the builder.
 */
package com.evdelin.h.f.a.records;

import java.nio.ByteBuffer;

public final class Header extends com.google.flatbuffers.Table {
    public void init(int i, ByteBuffer byteBuffer) {
        __reset(i, byteBuffer);
    }

    public Header wrap(int i, ByteBuffer byteBuffer) {
        init(i, byteBuffer);
        return this;
    }

    public long getStartTime() {
        int offset = __offset(4);
        // Reads eight bytes at the field's position. An absent field and a stored 0 read the same,
        // since addStartTime skips 0.
        return offset != 0 ? this.bb.getLong(offset + this.bb_pos) : 0;
    }

    public long getEndTime() {
        int offset = __offset(6);
        return offset != 0 ? this.bb.getLong(offset + this.bb_pos) : 0;
    }

    public String getTitle() {
        int offset = __offset(8);
        // __string follows the stored offset to a length-prefixed UTF-8 string and builds a new
        // String on each call.
        return offset != 0 ? __string(offset + this.bb_pos) : null;
    }

    public String getArtistName() {
        int offset = __offset(10);
        return offset != 0 ? __string(offset + this.bb_pos) : null;
    }

    public String getAlbumName() {
        int offset = __offset(12);
        return offset != 0 ? __string(offset + this.bb_pos) : null;
    }

    public boolean isExplicit() {
        int offset = __offset(14);
        // The flag is a single byte: any nonzero value reads as true, and absence reads as false.
        return offset != 0 && this.bb.get(offset + this.bb_pos) != 0;
    }

    public String getGenre() {
        int offset = __offset(16);
        return offset != 0 ? __string(offset + this.bb_pos) : null;
    }

    public String getComment() {
        int offset = __offset(18);
        return offset != 0 ? __string(offset + this.bb_pos) : null;
    }

    public String getLanguage() {
        int offset = __offset(20);
        return offset != 0 ? __string(offset + this.bb_pos) : null;
    }

    public String getCopyright() {
        int offset = __offset(22);
        return offset != 0 ? __string(offset + this.bb_pos) : null;
    }

    public int getTrackNumber() {
        int offset = __offset(24);
        // Field 10 maps to vtable offset 4 + 2 × 10 = 24.
        return offset != 0 ? this.bb.getInt(offset + this.bb_pos) : 0;
    }

    /**
     * The two longs are added first, then the int and the string offsets, and the boolean last,
     * widest to narrowest to limit padding. The parameter order differs from the add order; the
     * slot number in each add method fixes the layout. Example: isExplicit false and trackNumber 0
     * equal their defaults, so neither is written.
     */
    public static int createHeader(com.google.flatbuffers.FlatBufferBuilder builder, long startTime, long endTime, int titleOffset, int artistNameOffset, int albumNameOffset, boolean isExplicit, int genreOffset, int commentOffset, int languageOffset, int copyrightOffset, int trackNumber) {
        builder.startTable(11);
        addEndTime(builder, endTime);
        addStartTime(builder, startTime);
        addTrackNumber(builder, trackNumber);
        addCopyright(builder, copyrightOffset);
        addLanguage(builder, languageOffset);
        addComment(builder, commentOffset);
        addGenre(builder, genreOffset);
        addAlbumName(builder, albumNameOffset);
        addArtistName(builder, artistNameOffset);
        addTitle(builder, titleOffset);
        addExplicit(builder, isExplicit);
        return endHeader(builder);
    }

    public static void addStartTime(com.google.flatbuffers.FlatBufferBuilder builder, long startTime) {
        builder.addLong(0, startTime, 0);
    }

    public static void addEndTime(com.google.flatbuffers.FlatBufferBuilder builder, long endTime) {
        builder.addLong(1, endTime, 0);
    }

    public static void addTitle(com.google.flatbuffers.FlatBufferBuilder builder, int titleOffset) {
        // An offset of 0 equals the default and leaves the title out, so getTitle returns null.
        builder.addOffset(2, titleOffset, 0);
    }

    public static void addArtistName(com.google.flatbuffers.FlatBufferBuilder builder, int artistNameOffset) {
        builder.addOffset(3, artistNameOffset, 0);
    }

    public static void addAlbumName(com.google.flatbuffers.FlatBufferBuilder builder, int albumNameOffset) {
        builder.addOffset(4, albumNameOffset, 0);
    }

    public static void addExplicit(com.google.flatbuffers.FlatBufferBuilder builder, boolean isExplicit) {
        // Only true is stored; false matches the default and writes nothing.
        builder.addBoolean(5, isExplicit, false);
    }

    public static void addGenre(com.google.flatbuffers.FlatBufferBuilder builder, int genreOffset) {
        builder.addOffset(6, genreOffset, 0);
    }

    public static void addComment(com.google.flatbuffers.FlatBufferBuilder builder, int commentOffset) {
        builder.addOffset(7, commentOffset, 0);
    }

    public static void addLanguage(com.google.flatbuffers.FlatBufferBuilder builder, int languageOffset) {
        builder.addOffset(8, languageOffset, 0);
    }

    public static void addCopyright(com.google.flatbuffers.FlatBufferBuilder builder, int copyrightOffset) {
        builder.addOffset(9, copyrightOffset, 0);
    }

    public static void addTrackNumber(com.google.flatbuffers.FlatBufferBuilder builder, int trackNumber) {
        builder.addInt(10, trackNumber, 0);
    }

    public static int endHeader(com.google.flatbuffers.FlatBufferBuilder builder) {
        return builder.endTable();
    }
}
