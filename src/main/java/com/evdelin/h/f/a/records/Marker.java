/*
 * Reads and builds a FlatBuffers table, Marker, with an int position, a boolean enabled flag and a
 * label string. A reader wraps it at a table position, and each getter reads its vtable slot,
 * returning 0, false or null for an absent field. createMarker writes the three fields, whose
 * defaults match those in the add methods.
 */
package com.evdelin.h.f.a.records;

import java.nio.ByteBuffer;

public final class Marker extends com.google.flatbuffers.Table {
    public void init(int i, ByteBuffer byteBuffer) {
        __reset(i, byteBuffer);
    }

    public Marker wrap(int i, ByteBuffer byteBuffer) {
        init(i, byteBuffer);
        return this;
    }

    public int getPosition() {
        int offset = __offset(4);
        return offset != 0 ? this.bb.getInt(offset + this.bb_pos) : 0;
    }

    public boolean isEnabled() {
        int offset = __offset(6);
        return offset != 0 && this.bb.get(offset + this.bb_pos) != 0;
    }

    public String getLabel() {
        int offset = __offset(8);
        return offset != 0 ? __string(offset + this.bb_pos) : null;
    }

    /**
     * The label string must be built before this call. The offset, the int and the boolean are
     * added widest first to keep padding small.
     */
    public static int createMarker(com.google.flatbuffers.FlatBufferBuilder builder, int position, boolean enabled, int labelOffset) {
        builder.startTable(3);
        addLabel(builder, labelOffset);
        addPosition(builder, position);
        addEnabled(builder, enabled);
        return endMarker(builder);
    }

    public static void addPosition(com.google.flatbuffers.FlatBufferBuilder builder, int position) {
        builder.addInt(0, position, 0);
    }

    public static void addEnabled(com.google.flatbuffers.FlatBufferBuilder builder, boolean enabled) {
        builder.addBoolean(1, enabled, false);
    }

    public static void addLabel(com.google.flatbuffers.FlatBufferBuilder builder, int labelOffset) {
        builder.addOffset(2, labelOffset, 0);
    }

    public static int endMarker(com.google.flatbuffers.FlatBufferBuilder builder) {
        return builder.endTable();
    }
}
