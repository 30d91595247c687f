package com.evdelin.metadata.records;

import java.nio.ByteBuffer;

final public class Section extends com.google.a.b_2 {
    public Section wrap(int _i, ByteBuffer _bb) {
        this.a = _i;
        this.b = _bb;
        return this;
    }

    public Span getSpan() { return getSpan(new Span()); }

    /**
     * Passing obj rewraps it and returns it. The result is null when no span is stored.
     */
    public Span getSpan(Span obj) {
        int o = d(4);
        return o != 0 ? obj.wrap(e(o + a), b) : null;
    }

    public StringPair getPair() { return getPair(new StringPair()); }

    public StringPair getPair(StringPair obj) {
        int o = d(6);
        return o != 0 ? obj.wrap(e(o + a), b) : null;
    }

    static public int create(com.google.a.a_2 builder, int spanOffset, int pairOffset) {
        // f(2) covers span in slot 0 and pair in slot 1. Both arguments are offsets from earlier
        // create calls.
        builder.f(2);
        addPair(builder, pairOffset);
        addSpan(builder, spanOffset);
        return endTable(builder);
    }

    static public void addSpan(com.google.a.a_2 builder, int spanOffset) { builder.c(0, spanOffset, 0); }
    static public void addPair(com.google.a.a_2 builder, int pairOffset) { builder.c(1, pairOffset, 0); }
    static public int endTable(com.google.a.a_2 builder) { return builder.e(); }
}
