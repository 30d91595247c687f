package com.evdelin.metadata.records;

import java.nio.ByteBuffer;

final public class Span extends com.google.a.b_2 {
    public Span wrap(int _i, ByteBuffer _bb) {
        this.a = _i;
        this.b = _bb;
        return this;
    }

    public long getStart() {
        int o = d(4);
        return o != 0 ? b.getLong(o + a) : 0L;
    }

    public long getEnd() {
        int o = d(6);
        return o != 0 ? b.getLong(o + a) : 0L;
    }

    public String getLabel() {
        int o = d(8);
        return o != 0 ? f(o + a) : null;
    }

    public long getCursor() {
        int o = d(10);
        // An absent cursor reads as -1, not 0. Keep this in step with the -1 passed in addCursor.
        return o != 0 ? b.getLong(o + a) : -1L;
    }

    static public int create(com.google.a.a_2 builder, long start, long end, int labelOffset, long cursor) {
        // f(4) covers slots 0 to 3. The three 8-byte fields go in before the 4-byte label offset.
        builder.f(4);
        addCursor(builder, cursor);
        addEnd(builder, end);
        addStart(builder, start);
        addLabel(builder, labelOffset);
        return endTable(builder);
    }

    static public void addStart(com.google.a.a_2 builder, long start) {
        builder.a(0, start, 0L);
    }

    static public void addEnd(com.google.a.a_2 builder, long end) {
        builder.a(1, end, 0L);
    }

    static public void addLabel(com.google.a.a_2 builder, int labelOffset) {
        builder.c(2, labelOffset, 0);
    }

    static public void addCursor(com.google.a.a_2 builder, long cursor) {
        // A cursor equal to -1 reads back the same as one never stored.
        builder.a(3, cursor, -1L);
    }

    static public int endTable(com.google.a.a_2 builder) {
        return builder.e();
    }
}
