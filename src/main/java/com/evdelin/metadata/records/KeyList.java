package com.evdelin.metadata.records;

import java.nio.ByteBuffer;

final public class KeyList extends com.google.a.b_2 {
    public KeyList wrap(int _i, ByteBuffer _bb) {
        this.a = _i;
        this.b = _bb;
        return this;
    }

    /**
     * Reads j * 8 bytes past the vector start, so j = 5 is 40 bytes in. j must be below
     * getLength().
     */
    public long getValue(int j) { int o = d(4); return o != 0 ? b.getLong(h(o) + j * 8) : 0L; }

    public int getLength() {
        int o = d(4);
        return o != 0 ? g(o) : 0;
    }

    static public int create(com.google.a.a_2 builder, int valueOffset) {
        builder.f(1);
        addValue(builder, valueOffset);
        return endTable(builder);
    }

    static public void addValue(com.google.a.a_2 builder, int valueOffset) { builder.c(0, valueOffset, 0); }

    /**
     * Elements are 8 bytes wide and go in from the last index down to 0.
     */
    static public int createValuesVector(com.google.a.a_2 builder, long[] data) { builder.a(8, data.length, 8); for (int i = data.length - 1; i >= 0; i--) builder.b(data[i]); return builder.b(); }

    static public int endTable(com.google.a.a_2 builder) { return builder.e(); }
}
