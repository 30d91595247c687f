/*
 * Reads and builds a FlatBuffers table, AudioFormat, with eleven fields: ten scalar or boolean
 * values and one string. A reader points it at a table position with wrap or init. Each getter
 * looks up its vtable slot and reads the stored value, or returns a fixed default when the slot is
 * empty. createAudioFormat writes all fields in one pass. Each add method skips the write when the
 * value equals that same default, so writer and reader defaults must stay equal.
 */
package com.evdelin.h.f.a.records;

import java.nio.ByteBuffer;

public final class AudioFormat extends com.google.flatbuffers.Table {
    public void init(int i, ByteBuffer byteBuffer) {
        __reset(i, byteBuffer);
    }

    /**
     * Returns this, so a caller can wrap and read in one expression; the same object can later be
     * pointed at another table.
     */
    public AudioFormat wrap(int i, ByteBuffer byteBuffer) {
        init(i, byteBuffer);
        return this;
    }

    public int getChannels() {
        int offset = __offset(4);
        return offset != 0 ? this.bb.getInt(offset + this.bb_pos) : 0;
    }

    public int getSampleRate() {
        int offset = __offset(6);
        // Slot offsets follow 4 + 2 × field id. sampleRate is field 1, so its offset is 6, and an
        // absent value reads as 7.
        return offset != 0 ? this.bb.getInt(offset + this.bb_pos) : 7;
    }

    public int getBitDepth() {
        int offset = __offset(8);
        return offset != 0 ? this.bb.getInt(offset + this.bb_pos) : 7;
    }

    public int getBlockSize() {
        int offset = __offset(10);
        return offset != 0 ? this.bb.getInt(offset + this.bb_pos) : 6;
    }

    public int getFrameCount() {
        int offset = __offset(12);
        return offset != 0 ? this.bb.getInt(offset + this.bb_pos) : 17;
    }

    public int getCodecLevel() {
        int offset = __offset(14);
        return offset != 0 ? this.bb.getInt(offset + this.bb_pos) : 2;
    }

    public boolean isLossless() {
        int offset = __offset(16);
        // An absent field reads as true. A stored byte counts as true whenever it is nonzero.
        return offset == 0 || this.bb.get(offset + this.bb_pos) != 0;
    }

    public String getCodecName() {
        int offset = __offset(18);
        // __string follows the stored offset and decodes a new String on every call. A null result
        // means no codec name offset was added.
        return offset != 0 ? __string(offset + this.bb_pos) : null;
    }

    public int getBitrateMode() {
        int offset = __offset(20);
        return offset != 0 ? this.bb.getInt(offset + this.bb_pos) : -2;
    }

    public int getQualityRank() {
        int offset = __offset(22);
        return offset != 0 ? this.bb.getInt(offset + this.bb_pos) : 1;
    }

    public long getDurationTicks() {
        int offset = __offset(24);
        // Field 10 is eight bytes wide and sits at vtable offset 4 + 2 × 10 = 24; an absent field
        // reads as 0.
        return offset != 0 ? this.bb.getLong(offset + this.bb_pos) : 0;
    }

    /**
     * Fields are added widest first (the long, then the ints and the string offset, then the
     * boolean), which keeps alignment padding small; the order of add calls does not change field
     * ids. The codec name string must be created before this call. Example: isLossless true and
     * sampleRate 7 both equal their defaults, so neither is stored, and readers get those same
     * values back.
     */
    public static int createAudioFormat(com.google.flatbuffers.FlatBufferBuilder builder, int channels, int sampleRate, int bitDepth, int blockSize, int frameCount, int codecLevel, boolean isLossless, int codecNameOffset, int bitrateMode, int qualityRank, long durationTicks) {
        builder.startTable(11);
        addDurationTicks(builder, durationTicks);
        addQualityRank(builder, qualityRank);
        addBitrateMode(builder, bitrateMode);
        addCodecNameOffset(builder, codecNameOffset);
        addCodecLevel(builder, codecLevel);
        addFrameCount(builder, frameCount);
        addBlockSize(builder, blockSize);
        addBitDepth(builder, bitDepth);
        addSampleRate(builder, sampleRate);
        addChannels(builder, channels);
        addLossless(builder, isLossless);
        return endAudioFormat(builder);
    }

    public static void addChannels(com.google.flatbuffers.FlatBufferBuilder builder, int channels) {
        builder.addInt(0, channels, 0);
    }

    public static void addSampleRate(com.google.flatbuffers.FlatBufferBuilder builder, int sampleRate) {
        builder.addInt(1, sampleRate, 7);
    }

    public static void addBitDepth(com.google.flatbuffers.FlatBufferBuilder builder, int bitDepth) {
        builder.addInt(2, bitDepth, 7);
    }

    public static void addBlockSize(com.google.flatbuffers.FlatBufferBuilder builder, int blockSize) {
        builder.addInt(3, blockSize, 6);
    }

    public static void addFrameCount(com.google.flatbuffers.FlatBufferBuilder builder, int frameCount) {
        builder.addInt(4, frameCount, 17);
    }

    public static void addCodecLevel(com.google.flatbuffers.FlatBufferBuilder builder, int codecLevel) {
        builder.addInt(5, codecLevel, 2);
    }

    public static void addLossless(com.google.flatbuffers.FlatBufferBuilder builder, boolean islossless) {
        // Passing true stores nothing; only false is written, as a single byte.
        builder.addBoolean(6, islossless, true);
    }

    public static void addCodecNameOffset(com.google.flatbuffers.FlatBufferBuilder builder, int codecNameOffset) {
        builder.addOffset(7, codecNameOffset, 0);
    }

    public static void addBitrateMode(com.google.flatbuffers.FlatBufferBuilder builder, int bitrateMode) {
        builder.addInt(8, bitrateMode, -2);
    }

    public static void addQualityRank(com.google.flatbuffers.FlatBufferBuilder builder, int qualityRank) {
        builder.addInt(9, qualityRank, 1);
    }

    public static void addDurationTicks(com.google.flatbuffers.FlatBufferBuilder builder, long durationTicks) {
        builder.addLong(10, durationTicks, 0);
    }

    public static int endAudioFormat(com.google.flatbuffers.FlatBufferBuilder builder) {
        return builder.endTable();
    }
}
