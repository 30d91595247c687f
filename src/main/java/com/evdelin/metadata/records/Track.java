/*
 * Reads and builds a table of fourteen slots: two strings, several ints, two flags, a long, and
 * links to a KeyList, a Counter and a Geometry. create adds all fourteen in one pass, after every
 * string and child table it points to is already finished on the builder.
 */
package com.evdelin.metadata.records;

import java.nio.ByteBuffer;

/**
 * Field n is read through __offset(4 + 2n). Geometry is field 13, so it reads __offset(30). Scalar getters
 * return 0 or false when absent, which looks the same as a stored zero.
 */
final public class Track extends com.google.flatbuffers.Table {
    public Track wrap(int _i, ByteBuffer _bb) {
        __reset(_i, _bb);
        return this;
    }

    public String getTitle() {
        int o = __offset(4);
        // Returns null when slot 0 is absent, which includes the case where create got a
        // nameOffset of 0.
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public String getArtist() {
        int o = __offset(6);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public int getDiscNumber() {
        int o = __offset(8);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public int getTrackNumber() {
        int o = __offset(10);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public int getYear() {
        int o = __offset(12);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public int getDuration() {
        int o = __offset(14);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public boolean isExplicit() {
        int o = __offset(16);
        // Slot 6 is one byte, and any nonzero byte reads true.
        return o != 0 && 0 != bb.get(o + bb_pos);
    }

    public KeyList getKeys() {
        return getKeys(new KeyList());
    }

    public KeyList getKeys(KeyList obj) {
        int o = __offset(18);
        return o != 0 ? obj.wrap(__indirect(o + bb_pos), bb) : null;
    }

    public long getAddedAt() {
        // __offset(20) is slot 8, the slot addAddedAt writes; it holds 8 bytes, read with getLong.
        int o = __offset(20);
        return o != 0 ? bb.getLong(o + bb_pos) : 0L;
    }

    public int getPlays() {
        int o = __offset(22);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public int getRating() {
        int o = __offset(24);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public boolean isFavorite() {
        int o = __offset(26);
        return o != 0 && 0 != bb.get(o + bb_pos);
    }

    public Counter getCounter() {
        return getCounter(new Counter());
    }

    /**
     * Follows slot 12 to a Counter. The passed obj is rewrapped and returned, so two results kept
     * from one obj both end up at the last table read.
     */
    public Counter getCounter(Counter obj) {
        int o = __offset(28);
        return o != 0 ? obj.wrap(__indirect(o + bb_pos), bb) : null;
    }

    public Geometry getGeometry() {
        return getGeometry(new Geometry());
    }

    public Geometry getGeometry(Geometry obj) {
        int o = __offset(30);
        return o != 0 ? obj.wrap(__indirect(o + bb_pos), bb) : null;
    }

    /**
     * nameOffset lands in slot 0 and is read back by getTitle. Passing a value equal to a slot's
     * default (0, 0L or false) leaves that slot unwritten, so the getter reports the default.
     */
    static public int create(com.google.flatbuffers.FlatBufferBuilder builder, int nameOffset, int artistOffset, int disc, int track, int year, int duration, boolean explicit, int keysOffset, long addedAt, int plays, int rating, boolean favorite, int counterOffset, int geometryOffset) {
        builder.startTable(14);
        // The 8-byte long goes first, then the 4-byte offsets and ints in reverse slot order, then
        // the two 1-byte flags. Adding the widest first means no padding is needed between fields.
        addAddedAt(builder, addedAt);
        addGeometry(builder, geometryOffset);
        addCounter(builder, counterOffset);
        addRating(builder, rating);
        addPlays(builder, plays);
        addKeys(builder, keysOffset);
        addDuration(builder, duration);
        addYear(builder, year);
        addTrackNumber(builder, track);
        addDiscNumber(builder, disc);
        addArtist(builder, artistOffset);
        addTitle(builder, nameOffset);
        addFavorite(builder, favorite);
        addExplicit(builder, explicit);
        return endTable(builder);
    }

    static public void addTitle(com.google.flatbuffers.FlatBufferBuilder builder, int nameOffset) {
        builder.addOffset(0, nameOffset, 0);
    }

    static public void addArtist(com.google.flatbuffers.FlatBufferBuilder builder, int artistOffset) {
        builder.addOffset(1, artistOffset, 0);
    }

    static public void addDiscNumber(com.google.flatbuffers.FlatBufferBuilder builder, int disc) {
        builder.addInt(2, disc, 0);
    }

    static public void addTrackNumber(com.google.flatbuffers.FlatBufferBuilder builder, int track) {
        builder.addInt(3, track, 0);
    }

    static public void addYear(com.google.flatbuffers.FlatBufferBuilder builder, int year) {
        builder.addInt(4, year, 0);
    }

    static public void addDuration(com.google.flatbuffers.FlatBufferBuilder builder, int duration) {
        builder.addInt(5, duration, 0);
    }

    static public void addExplicit(com.google.flatbuffers.FlatBufferBuilder builder, boolean explicit) {
        // The slot 6 default is false, so under default builder settings false is not stored and
        // isExplicit gets false from the missing slot.
        builder.addBoolean(6, explicit, false);
    }

    static public void addKeys(com.google.flatbuffers.FlatBufferBuilder builder, int keysOffset) {
        builder.addOffset(7, keysOffset, 0);
    }

    static public void addAddedAt(com.google.flatbuffers.FlatBufferBuilder builder, long addedAt) {
        // The default is 0L: an addedAt of 0 is skipped, and getAddedAt then returns 0L.
        builder.addLong(8, addedAt, 0L);
    }

    static public void addPlays(com.google.flatbuffers.FlatBufferBuilder builder, int plays) {
        builder.addInt(9, plays, 0);
    }

    static public void addRating(com.google.flatbuffers.FlatBufferBuilder builder, int rating) {
        builder.addInt(10, rating, 0);
    }

    static public void addFavorite(com.google.flatbuffers.FlatBufferBuilder builder, boolean favorite) {
        builder.addBoolean(11, favorite, false);
    }

    static public void addCounter(com.google.flatbuffers.FlatBufferBuilder builder, int counterOffset) {
        // counterOffset must come from Counter.create on the same builder, and 0 leaves slot 12
        // absent so getCounter returns null.
        builder.addOffset(12, counterOffset, 0);
    }

    static public void addGeometry(com.google.flatbuffers.FlatBufferBuilder builder, int geometryOffset) {
        // geometryOffset must be a Geometry table finished before Track.create, and 0 leaves slot
        // 13 absent so getGeometry returns null.
        builder.addOffset(13, geometryOffset, 0);
    }

    static public int endTable(com.google.flatbuffers.FlatBufferBuilder builder) {
        return builder.endTable();
    }
}
