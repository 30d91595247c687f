package com.evdelin.metadata.records;

import java.nio.ByteBuffer;

/**
 * Field n is read through d(4 + 2n). Geometry is field 13, so it reads d(30). Scalar getters
 * return 0 or false when absent, which looks the same as a stored zero.
 */
final public class Track extends com.google.a.b_2 {
    public Track wrap(int _i, ByteBuffer _bb) {
        this.a = _i;
        this.b = _bb;
        return this;
    }

    public String getTitle() {
        int o = d(4);
        return o != 0 ? f(o + a) : null;
    }

    public String getArtist() {
        int o = d(6);
        return o != 0 ? f(o + a) : null;
    }

    public int getDiscNumber() {
        int o = d(8);
        return o != 0 ? b.getInt(o + a) : 0;
    }

    public int getTrackNumber() {
        int o = d(10);
        return o != 0 ? b.getInt(o + a) : 0;
    }

    public int getYear() {
        int o = d(12);
        return o != 0 ? b.getInt(o + a) : 0;
    }

    public int getDuration() {
        int o = d(14);
        return o != 0 ? b.getInt(o + a) : 0;
    }

    public boolean isExplicit() {
        int o = d(16);
        // Any nonzero byte reads as true.
        return o != 0 && 0 != b.get(o + a);
    }

    public KeyList getKeys() {
        return getKeys(new KeyList());
    }

    public KeyList getKeys(KeyList obj) {
        int o = d(18);
        return o != 0 ? obj.wrap(e(o + a), b) : null;
    }

    /**
     * This is the only 8-byte field in this table.
     */
    public long getAddedAt() {
        int o = d(20);
        return o != 0 ? b.getLong(o + a) : 0L;
    }

    public int getPlays() {
        int o = d(22);
        return o != 0 ? b.getInt(o + a) : 0;
    }

    public int getRating() {
        int o = d(24);
        return o != 0 ? b.getInt(o + a) : 0;
    }

    public boolean isFavorite() {
        int o = d(26);
        return o != 0 && 0 != b.get(o + a);
    }

    public Counter getCounter() {
        return getCounter(new Counter());
    }

    /**
     * Passing obj rewraps it and returns it, so a previous result held in the same obj moves here.
     */
    public Counter getCounter(Counter obj) {
        int o = d(28);
        return o != 0 ? obj.wrap(e(o + a), b) : null;
    }

    public Geometry getGeometry() {
        return getGeometry(new Geometry());
    }

    public Geometry getGeometry(Geometry obj) {
        int o = d(30);
        return o != 0 ? obj.wrap(e(o + a), b) : null;
    }

    /**
     * nameOffset is written as the title in slot 0.
     */
    static public int create(com.google.a.a_2 builder, int nameOffset, int artistOffset, int disc, int track, int year, int duration, boolean explicit, int keysOffset, long addedAt, int plays, int rating, boolean favorite, int counterOffset, int geometryOffset) {
        // There are 14 fields, in slots 0 to 13. The widest goes first: the 8-byte addedAt, then
        // the 4-byte offsets and ints, then the two booleans last.
        builder.f(14);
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

    static public void addTitle(com.google.a.a_2 builder, int nameOffset) {
        builder.c(0, nameOffset, 0);
    }

    static public void addArtist(com.google.a.a_2 builder, int artistOffset) {
        builder.c(1, artistOffset, 0);
    }

    static public void addDiscNumber(com.google.a.a_2 builder, int disc) {
        builder.b(2, disc, 0);
    }

    static public void addTrackNumber(com.google.a.a_2 builder, int track) {
        builder.b(3, track, 0);
    }

    static public void addYear(com.google.a.a_2 builder, int year) {
        builder.b(4, year, 0);
    }

    static public void addDuration(com.google.a.a_2 builder, int duration) {
        builder.b(5, duration, 0);
    }

    static public void addExplicit(com.google.a.a_2 builder, boolean explicit) {
        // The false default here matches what isExplicit returns when the field is absent.
        builder.a(6, explicit, false);
    }

    static public void addKeys(com.google.a.a_2 builder, int keysOffset) {
        builder.c(7, keysOffset, 0);
    }

    static public void addAddedAt(com.google.a.a_2 builder, long addedAt) {
        builder.a(8, addedAt, 0L);
    }

    static public void addPlays(com.google.a.a_2 builder, int plays) {
        builder.b(9, plays, 0);
    }

    static public void addRating(com.google.a.a_2 builder, int rating) {
        builder.b(10, rating, 0);
    }

    static public void addFavorite(com.google.a.a_2 builder, boolean favorite) {
        builder.a(11, favorite, false);
    }

    static public void addCounter(com.google.a.a_2 builder, int counterOffset) {
        builder.c(12, counterOffset, 0);
    }

    static public void addGeometry(com.google.a.a_2 builder, int geometryOffset) {
        builder.c(13, geometryOffset, 0);
    }

    static public int endTable(com.google.a.a_2 builder) {
        return builder.e();
    }
}
