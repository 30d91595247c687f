/*
 * Reads and builds a FlatBuffers table, Library, with two vectors of table offsets: Item2 entries
 * in field 0 and Section entries in field 1. Readers wrap the table, ask for a count, then fetch
 * elements by index; each element is a 4-byte offset that is followed to wrap an accessor. Writers
 * build each vector from finished table offsets with its create method, then pass the two vector
 * offsets to createLibrary.
 */
package com.evdelin.h.f.a.records;

import java.nio.ByteBuffer;

public final class Library extends com.google.flatbuffers.Table {
    public void init(int i, ByteBuffer byteBuffer) {
        __reset(i, byteBuffer);
    }

    public Library wrap(int i, ByteBuffer byteBuffer) {
        init(i, byteBuffer);
        return this;
    }

    public Item2 getSection(int index) {
        return getSection(new Item2(), index);
    }

    public Item2 getSection(Item2 item2, int index) {
        int offset = __offset(4);
        // __vector gives the position of the first element, and element i lies 4 × i bytes further
        // on, so index 2 is read at start + 8. Callers keep index below getSectionCount().
        return offset != 0 ? item2.wrap(__indirect(__vector(offset) + (index * 4)), this.bb) : null;
    }

    public int getSectionCount() {
        int offset = __offset(4);
        return offset != 0 ? __vector_len(offset) : 0;
    }

    public Section getTrack(int index) {
        return getTrack(new Section(), index);
    }

    public Section getTrack(Section section, int index) {
        int offset = __offset(6);
        return offset != 0 ? section.wrap(__indirect(__vector(offset) + (index * 4)), this.bb) : null;
    }

    public int getTrackCount() {
        int offset = __offset(6);
        return offset != 0 ? __vector_len(offset) : 0;
    }

    public static int createLibrary(com.google.flatbuffers.FlatBufferBuilder builder, int sectionsOffset, int tracksOffset) {
        builder.startTable(2);
        addTracks(builder, tracksOffset);
        addSections(builder, sectionsOffset);
        return endLibrary(builder);
    }

    public static void addSections(com.google.flatbuffers.FlatBufferBuilder builder, int sectionsOffset) {
        builder.addOffset(0, sectionsOffset, 0);
    }

    public static int createSectionsVector(com.google.flatbuffers.FlatBufferBuilder builder, int[] data) {
        builder.startVector(4, data.length, 4);
        // The builder writes back to front, so adding the last offset first leaves data[0] as
        // element 0. For example, {a, b, c} is added as c, b, a and read back as a, b, c.
        for (int i = data.length - 1; i >= 0; i--) {
            builder.addOffset(data[i]);
        }
        return builder.endVector();
    }

    public static void addTracks(com.google.flatbuffers.FlatBufferBuilder builder, int tracksOffset) {
        builder.addOffset(1, tracksOffset, 0);
    }

    public static int createTracksVector(com.google.flatbuffers.FlatBufferBuilder builder, int[] data) {
        builder.startVector(4, data.length, 4);
        for (int i = data.length - 1; i >= 0; i--) {
            builder.addOffset(data[i]);
        }
        return builder.endVector();
    }

    public static int endLibrary(com.google.flatbuffers.FlatBufferBuilder builder) {
        return builder.endTable();
    }
}
