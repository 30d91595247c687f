/*
 * Reads and builds the root FlatBuffers table, Container2, which carries a version, flags, a kind
 * byte and a payload union. getRootAsContainer finds the table from the buffer's leading offset
 * and wraps this accessor there. The scalar getters then return stored values or defaults, and
 * getPayload wraps a table type chosen by the caller at the union target. createContainer builds
 * the table once the payload table already exists in the builder.
 */
package com.evdelin.h.f.a.records;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class Container2 extends com.google.flatbuffers.Table {
    public static Container2 getRootAsContainer(ByteBuffer _bb) {
        return getRootAsContainer(_bb, new Container2());
    }

    /** Reads the root table that starts at the buffer's current position. */
    public static Container2 getRootAsContainer(ByteBuffer _bb, Container2 obj) {
        // Sets the caller's own buffer to little-endian, which the format requires, so the passed
        // buffer's byte order changes. The root offset is relative to the position: a position of
        // 0 holding 12 puts the table at byte 12.
        _bb.order(ByteOrder.LITTLE_ENDIAN);
        return obj.wrap(_bb.getInt(_bb.position()) + _bb.position(), _bb);
    }

    public void init(int i, ByteBuffer byteBuffer) {
        __reset(i, byteBuffer);
    }

    public Container2 wrap(int i, ByteBuffer byteBuffer) {
        init(i, byteBuffer);
        return this;
    }

    public short getVersion() {
        int offset = __offset(4);
        return offset != 0 ? this.bb.getShort(offset + this.bb_pos) : (short) 1;
    }

    public int getFlags() {
        int offset = __offset(6);
        return offset != 0 ? this.bb.getInt(offset + this.bb_pos) : 0;
    }

    public byte getKind() {
        int offset = __offset(8);
        return offset != 0 ? this.bb.get(offset + this.bb_pos) : (byte) 0;
    }

    /**
     * This getter does not consult getKind(). The caller passes an accessor of the right table
     * type, which is re-pointed and returned, or null comes back when no payload is set.
     */
    public com.google.flatbuffers.Table getPayload(com.google.flatbuffers.Table obj) {
        int offset = __offset(10);
        return offset != 0 ? __union(obj, offset + this.bb_pos) : null;
    }

    public static int createContainer(com.google.flatbuffers.FlatBufferBuilder builder, short version, int flags, byte kind, int payloadOffset) {
        builder.startTable(4);
        addPayload(builder, payloadOffset);
        addFlags(builder, flags);
        addVersion(builder, version);
        addKind(builder, kind);
        return endContainer(builder);
    }

    public static void addVersion(com.google.flatbuffers.FlatBufferBuilder builder, short version) {
        builder.addShort(0, version, 1);
    }

    public static void addFlags(com.google.flatbuffers.FlatBufferBuilder builder, int flags) {
        builder.addInt(1, flags, 0);
    }

    public static void addKind(com.google.flatbuffers.FlatBufferBuilder builder, byte kind) {
        builder.addByte(2, kind, 0);
    }

    public static void addPayload(com.google.flatbuffers.FlatBufferBuilder builder, int payloadOffset) {
        builder.addOffset(3, payloadOffset, 0);
    }

    public static int endContainer(com.google.flatbuffers.FlatBufferBuilder builder) {
        return builder.endTable();
    }
}
