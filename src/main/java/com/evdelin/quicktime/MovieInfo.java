/*
 * Mutable result of a movie parse: timing, file type, counts, dimensions and sample tables.
 * selectedTrack stays -1 until a track is chosen. sampleTimes and keyframes are preallocated,
 * while chunkOffsets, sampleSizes and sampleChunks start null.
 */
package com.evdelin.quicktime;

public class MovieInfo {
    public int timescale = 0;
    public long movieDuration = 0;
    public long creationTime = 0;
    public long modificationTime = 0;
    public int fileType = 0;
    public int selectedTrack = -1;
    public int[] chunkOffsets;
    public int[] sampleTimes = new int[81920];
    public int[] sampleSizes;
    public ChunkEntry[] sampleChunks;
    public TrackInfo[] tracks = new TrackInfo[16];
    public int[] keyframes = new int[1024];
    public String compressor;
    public int sampleCount;
    public int trackCount;
    public int frameCount;
    public int chunkCount;
    public int width;
    public int height;

    /**
     * Fills all 16 track slots, so no entry in tracks is ever null.
     */
    public MovieInfo() {
        for (int i = 0; i < 16; i++) {
            tracks[i] = new TrackInfo();
        }
    }
}
