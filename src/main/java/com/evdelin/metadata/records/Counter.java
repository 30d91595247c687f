/*
 * Reads and builds a table holding a KeyList, two ints and a flag. Getters fall back to the schema
 * defaults when a slot is absent, and create writes the fields widest first.
 */
package com.evdelin.metadata.records;

import java.nio.ByteBuffer;

/**
 * Fields 0 to 3 are read through __offset(4) to __offset(10). count and capacity return 0 when absent.
 */
final public class Counter extends com.google.flatbuffers.Table {
    public Counter wrap(int _i, ByteBuffer _bb) {
        __reset(_i, _bb);
        return this;
    }

    public KeyList getKeys() {
        return getKeys(new KeyList());
    }

    public KeyList getKeys(KeyList obj) {
        int o = __offset(4);
        return o != 0 ? obj.wrap(__indirect(o + bb_pos), bb) : null;
    }

    public int getCount() {
        int o = __offset(6);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public boolean isActive() {
        int o = __offset(8);
        // Reads one byte: any nonzero value is true, and an absent slot is false.
        return o != 0 && 0 != bb.get(o + bb_pos);
    }

    public int getCapacity() {
        int o = __offset(10);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    /**
     * The 4-byte capacity, count and keys offset are added before the 1-byte flag, widest first.
     * keysOffset must point at a KeyList finished before this call, and 0 leaves slot 0 absent.
     */
    static public int create(com.google.flatbuffers.FlatBufferBuilder builder, int keysOffset, int count, boolean active, int capacity) {
        builder.startTable(4);
        addCapacity(builder, capacity);
        addCount(builder, count);
        addKeys(builder, keysOffset);
        addActive(builder, active);
        return endTable(builder);
    }

    static public void addKeys(com.google.flatbuffers.FlatBufferBuilder builder, int keysOffset) {
        builder.addOffset(0, keysOffset, 0);
    }

    static public void addCount(com.google.flatbuffers.FlatBufferBuilder builder, int count) {
        // A count of 0 equals the default and by default is not written, so getCount then returns
        // 0 from the missing slot.
        builder.addInt(1, count, 0);
    }

    static public void addActive(com.google.flatbuffers.FlatBufferBuilder builder, boolean active) {
        builder.addBoolean(2, active, false);
    }

    static public void addCapacity(com.google.flatbuffers.FlatBufferBuilder builder, int capacity) {
        builder.addInt(3, capacity, 0);
    }

    static public int endTable(com.google.flatbuffers.FlatBufferBuilder builder) {
        return builder.endTable();
    }
}
