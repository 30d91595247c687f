package com.evdelin.metadata.records;

import java.nio.ByteBuffer;

final public class OffsetList extends com.google.a.b_2 {
    public OffsetList wrap(int _i, ByteBuffer _bb) {
        this.a = _i;
        this.b = _bb;
        return this;
    }

    /**
     * Each value is 8 bytes, so index j sits j * 8 bytes in (j = 2 is 16). An absent list gives 0L
     * for every j, so check getLength first.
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

    static public void addValue(com.google.a.a_2 builder, int valueOffset) {
        builder.c(0, valueOffset, 0);
    }
    /**
     * Elements are added from the last index down to 0.
     */
    static public int createValuesVector(com.google.a.a_2 builder, long[] data) { builder.a(8, data.length, 8); for (int i = data.length - 1; i >= 0; i--) builder.b(data[i]); return builder.b(); }
    static public int endTable(com.google.a.a_2 builder) {
        return builder.e();
    }
}
