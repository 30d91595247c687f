package com.evdelin.metadata.records;

import java.nio.ByteBuffer;

/**
 * Fields 0 to 3 are read through d(4) to d(10). count and capacity return 0 when absent.
 */
final public class Counter extends com.google.a.b_2 {
    public Counter wrap(int _i, ByteBuffer _bb) {
        this.a = _i;
        this.b = _bb;
        return this;
    }

    public KeyList getKeys() {
        return getKeys(new KeyList());
    }

    public KeyList getKeys(KeyList obj) {
        int o = d(4);
        return o != 0 ? obj.wrap(e(o + a), b) : null;
    }

    public int getCount() {
        int o = d(6);
        return o != 0 ? b.getInt(o + a) : 0;
    }

    public boolean isActive() {
        // An absent flag or a zero byte gives false.
        int o = d(8);
        return o != 0 && 0 != b.get(o + a);
    }

    public int getCapacity() {
        int o = d(10);
        return o != 0 ? b.getInt(o + a) : 0;
    }

    static public int create(com.google.a.a_2 builder, int keysOffset, int count, boolean active, int capacity) {
        // capacity, count and the keys offset are 4 bytes each and go in first. The one-byte
        // active flag goes in last.
        builder.f(4);
        addCapacity(builder, capacity);
        addCount(builder, count);
        addKeys(builder, keysOffset);
        addActive(builder, active);
        return endTable(builder);
    }

    static public void addKeys(com.google.a.a_2 builder, int keysOffset) {
        builder.c(0, keysOffset, 0);
    }

    static public void addCount(com.google.a.a_2 builder, int count) {
        builder.b(1, count, 0);
    }

    static public void addActive(com.google.a.a_2 builder, boolean active) {
        builder.a(2, active, false);
    }

    static public void addCapacity(com.google.a.a_2 builder, int capacity) {
        builder.b(3, capacity, 0);
    }

    static public int endTable(com.google.a.a_2 builder) {
        return builder.e();
    }
}
