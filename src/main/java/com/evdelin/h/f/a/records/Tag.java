/*
 * Reads and builds a FlatBuffers table, Tag, with a key string, a value string and a short weight.
 * A reader wraps it at a table position, and each getter reads its vtable slot, giving null for an
 * absent string and -1 for an absent weight. createTag writes all three fields after both strings
 * exist in the builder.
 */
package com.evdelin.h.f.a.records;

import java.nio.ByteBuffer;

public final class Tag extends com.google.flatbuffers.Table {
    public void init(int i, ByteBuffer byteBuffer) {
        __reset(i, byteBuffer);
    }

    public Tag wrap(int i, ByteBuffer byteBuffer) {
        init(i, byteBuffer);
        return this;
    }

    public String getKey() {
        int offset = __offset(4);
        return offset != 0 ? __string(offset + this.bb_pos) : null;
    }

    public String getValue() {
        int offset = __offset(6);
        return offset != 0 ? __string(offset + this.bb_pos) : null;
    }

    public short getWeight() {
        int offset = __offset(8);
        // addWeight skips -1, so an explicit weight of -1 is stored as nothing and reads back
        // through this default.
        return offset != 0 ? this.bb.getShort(offset + this.bb_pos) : (short) -1;
    }

    public static int createTag(com.google.flatbuffers.FlatBufferBuilder builder, int key, int value, short weight) {
        builder.startTable(3);
        addValue(builder, value);
        addKey(builder, key);
        addWeight(builder, weight);
        return endTag(builder);
    }

    public static void addKey(com.google.flatbuffers.FlatBufferBuilder builder, int keyOffset) {
        builder.addOffset(0, keyOffset, 0);
    }

    public static void addValue(com.google.flatbuffers.FlatBufferBuilder builder, int valueOffset) {
        builder.addOffset(1, valueOffset, 0);
    }

    public static void addWeight(com.google.flatbuffers.FlatBufferBuilder builder, short i) {
        builder.addShort(2, i, -1);
    }

    public static int endTag(com.google.flatbuffers.FlatBufferBuilder builder) {
        return builder.endTable();
    }
}
