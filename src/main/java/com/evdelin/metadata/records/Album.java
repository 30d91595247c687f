package com.evdelin.metadata.records;

import java.nio.ByteBuffer;

/**
 * Holds a single span and a single track, not vectors. Both getters return null when the field is
 * absent.
 */
final public class Album extends com.google.a.b_2 {
    public Album wrap(int _i, ByteBuffer _bb) {
        this.a = _i;
        this.b = _bb;
        return this;
    }

    public Span getSpan() {
        return getSpan(new Span());
    }

    public Span getSpan(Span obj) {
        int o = d(4);
        return o != 0 ? obj.wrap(e(o + a), b) : null;
    }

    public Track getTrack() {
        return getTrack(new Track());
    }

    /**
     * Passing obj rewraps it and returns it, so an earlier result from obj points here afterwards.
     */
    public Track getTrack(Track obj) {
        int o = d(6);
        return o != 0 ? obj.wrap(e(o + a), b) : null;
    }

    static public int create(com.google.a.a_2 builder, int spanOffset, int trackOffset) {
        // The track offset goes in before the span, in reverse slot order. Both are offsets from
        // earlier create calls.
        builder.f(2);
        addTrack(builder, trackOffset);
        addSpan(builder, spanOffset);
        return endTable(builder);
    }

    static public void addSpan(com.google.a.a_2 builder, int spanOffset) {
        builder.c(0, spanOffset, 0);
    }

    static public void addTrack(com.google.a.a_2 builder, int trackOffset) {
        builder.c(1, trackOffset, 0);
    }

    static public int endTable(com.google.a.a_2 builder) {
        return builder.e();
    }
}
