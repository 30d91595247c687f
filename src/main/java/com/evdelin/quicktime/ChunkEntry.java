/*
 * One sample-to-chunk row: first chunk, samples per chunk, description index.
 */
package com.evdelin.quicktime;

public class ChunkEntry {
    int firstChunk;
    int samplesPerChunk;
    int sampleDescriptionIndex;
}
