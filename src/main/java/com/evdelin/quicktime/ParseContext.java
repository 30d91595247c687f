/*
 * Bundles movie info, sample tables, reader, track index, label and an 81920-byte buffer.
 */
package com.evdelin.quicktime;

public class ParseContext {
    MovieInfo movieInfo = new MovieInfo();
    SampleTables sampleTables = new SampleTables();
    MovieInputStream reader;
    int trackIndex = 0;
    public String label = "";
    byte[] buffer = new byte[81920];
}
