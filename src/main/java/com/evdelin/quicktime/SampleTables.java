/*
 * Working sample-table state for one parse. All counters and cursors start at zero. Six arrays
 * hold bufferSize (16384) entries each, and three public tables hold 1024 entries each.
 */
package com.evdelin.quicktime;

class SampleTables {
    int chunkIndex = 0;
    int sampleIndex = 0;
    int chunkCount = 0;
    int sampleCount = 0;
    int currentChunk = 0;
    IntRange cursor = new IntRange();
    /**
     * Must stay above the arrays it sizes; a forward reference by simple name in a field
     * initializer will not compile.
     */
    private int bufferSize = 16384;
    int[] chunkOffsets = new int[bufferSize];
    int[] sampleDurations = new int[bufferSize];
    int[] sampleSizes = new int[bufferSize];
    int[] syncSamples = new int[bufferSize];
    int[] sampleTimes = new int[bufferSize];
    int[] sampleOffsets = new int[bufferSize];
    int bufferPos = 0;
    int bufferEnd = 0;
    int bufferStart = 0;
    int bufferLimit = 0;
    int nextOffset = 0;
    int prevOffset = 0;
    int startOffset = 0;
    int stopOffset = 0;
    int totalCount = 0;
    int stepSize = 0;
    int gapSize = 0;
    public int[] timeTable = new int[1024];
    public int[] offsetTable = new int[1024];
    public int[] sizeTable = new int[1024];
}
