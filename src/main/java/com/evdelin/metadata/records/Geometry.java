package com.evdelin.metadata.records;

import java.nio.ByteBuffer;

final public class Geometry extends com.google.a.b_2 {
    public Geometry wrap(int _i, ByteBuffer _bb) {
        this.a = _i;
        this.b = _bb;
        return this;
    }

    public int getWidth() {
        int o = d(4);
        return o != 0 ? b.getInt(o + a) : 0;
    }

    public int getHeight() {
        int o = d(6);
        return o != 0 ? b.getInt(o + a) : 0;
    }

    public int getDepth() {
        int o = d(8);
        return o != 0 ? b.getInt(o + a) : 0;
    }

    public int getPitch() {
        int o = d(10);
        return o != 0 ? b.getInt(o + a) : 0;
    }

    public int getScale() {
        int o = d(12);
        return o != 0 ? b.getInt(o + a) : 0;
    }

    /**
     * Samples are plain ints read in place, unlike Catalog's vectors, whose 4-byte entries are
     * followed through e(...). For example, j = 4 reads 16 bytes past the vector start.
     */
    public int getSamples(int j) {
        int o = d(14);
        return o != 0 ? b.getInt(h(o) + j * 4) : 0;
    }

    /**
     * An absent vector gives length 0, and getSamples then returns 0 for any j.
     */
    public int getSamplesLength() {
        int o = d(14);
        return o != 0 ? g(o) : 0;
    }

    static public int create(com.google.a.a_2 builder, int width, int height, int depth, int pitch, int scale, int samplesOffset) {
        // f(6) covers slots 0 to 5. All are 4 bytes wide and are added in reverse slot order.
        builder.f(6);
        addSamples(builder, samplesOffset);
        addScale(builder, scale);
        addPitch(builder, pitch);
        addDepth(builder, depth);
        addHeight(builder, height);
        addWidth(builder, width);
        return endTable(builder);
    }

    static public void addWidth(com.google.a.a_2 builder, int width) {
        builder.b(0, width, 0);
    }

    static public void addHeight(com.google.a.a_2 builder, int height) {
        builder.b(1, height, 0);
    }

    static public void addDepth(com.google.a.a_2 builder, int depth) {
        builder.b(2, depth, 0);
    }

    static public void addPitch(com.google.a.a_2 builder, int pitch) {
        builder.b(3, pitch, 0);
    }

    static public void addScale(com.google.a.a_2 builder, int scale) {
        builder.b(4, scale, 0);
    }

    static public void addSamples(com.google.a.a_2 builder, int samplesOffset) {
        builder.c(5, samplesOffset, 0);
    }

    static public int createSamplesVector(com.google.a.a_2 builder, int[] data) {
        builder.a(4, data.length, 4);
        // Each plain int is added with d(...), not e(...) as used for Catalog's vectors of table
        // offsets. Elements go in from the last index down to 0.
        for (int i = data.length - 1; i >= 0; i--) builder.d(data[i]);
        return builder.b();
    }

    static public int endTable(com.google.a.a_2 builder) {
        return builder.e();
    }
}
