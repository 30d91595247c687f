package com.evdelin.metadata.records;

import java.nio.ByteBuffer;

final public class Geometry extends com.google.flatbuffers.Table {
    public Geometry wrap(int _i, ByteBuffer _bb) {
        __reset(_i, _bb);
        return this;
    }

    public int getWidth() {
        int o = __offset(4);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public int getHeight() {
        int o = __offset(6);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public int getDepth() {
        int o = __offset(8);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public int getPitch() {
        int o = __offset(10);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public int getScale() {
        int o = __offset(12);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    /**
     * Samples are plain ints read in place, unlike Catalog's vectors, whose 4-byte entries are
     * followed through __indirect(...). For example, j = 4 reads 16 bytes past the vector start.
     */
    public int getSamples(int j) {
        int o = __offset(14);
        return o != 0 ? bb.getInt(__vector(o) + j * 4) : 0;
    }

    /**
     * An absent vector gives length 0, and getSamples then returns 0 for any j.
     */
    public int getSamplesLength() {
        int o = __offset(14);
        return o != 0 ? __vector_len(o) : 0;
    }

    static public int create(com.google.flatbuffers.FlatBufferBuilder builder, int width, int height, int depth, int pitch, int scale, int samplesOffset) {
        // startTable(6) covers slots 0 to 5. All are 4 bytes wide and are added in reverse slot order.
        builder.startTable(6);
        addSamples(builder, samplesOffset);
        addScale(builder, scale);
        addPitch(builder, pitch);
        addDepth(builder, depth);
        addHeight(builder, height);
        addWidth(builder, width);
        return endTable(builder);
    }

    static public void addWidth(com.google.flatbuffers.FlatBufferBuilder builder, int width) {
        builder.addInt(0, width, 0);
    }

    static public void addHeight(com.google.flatbuffers.FlatBufferBuilder builder, int height) {
        builder.addInt(1, height, 0);
    }

    static public void addDepth(com.google.flatbuffers.FlatBufferBuilder builder, int depth) {
        builder.addInt(2, depth, 0);
    }

    static public void addPitch(com.google.flatbuffers.FlatBufferBuilder builder, int pitch) {
        builder.addInt(3, pitch, 0);
    }

    static public void addScale(com.google.flatbuffers.FlatBufferBuilder builder, int scale) {
        builder.addInt(4, scale, 0);
    }

    static public void addSamples(com.google.flatbuffers.FlatBufferBuilder builder, int samplesOffset) {
        builder.addOffset(5, samplesOffset, 0);
    }

    static public int createSamplesVector(com.google.flatbuffers.FlatBufferBuilder builder, int[] data) {
        builder.startVector(4, data.length, 4);
        // Each plain int is added with addInt(...), not addOffset(...) as used for Catalog's vectors of table
        // offsets. Elements go in from the last index down to 0.
        for (int i = data.length - 1; i >= 0; i--) builder.addInt(data[i]);
        return builder.endVector();
    }

    static public int endTable(com.google.flatbuffers.FlatBufferBuilder builder) {
        return builder.endTable();
    }
}
