package com.evdelin.metadata.records;

import java.nio.ByteBuffer;

final public class StringPair extends com.google.a.b_2 {
    public StringPair wrap(int _i, ByteBuffer _bb) {
        this.a = _i;
        this.b = _bb;
        return this;
    }

    /**
     * Returns null, not an empty string, when the field is absent.
     */
    public String getFirst() {
        int o = d(4);
        return o != 0 ? f(o + a) : null;
    }

    public String getSecond() {
        int o = d(6);
        return o != 0 ? f(o + a) : null;
    }

    static public int create(com.google.a.a_2 builder, int firstOffset, int secondOffset) {
        // f(2) covers slots 0 and 1. The fields are added in reverse slot order.
        builder.f(2);
        addSecond(builder, secondOffset);
        addFirst(builder, firstOffset);
        return endTable(builder);
    }

    static public void addFirst(com.google.a.a_2 builder, int firstOffset) { builder.c(0, firstOffset, 0); }

    static public void addSecond(com.google.a.a_2 builder, int secondOffset) { builder.c(1, secondOffset, 0); }

    static public int endTable(com.google.a.a_2 builder) { return builder.e(); }
}
