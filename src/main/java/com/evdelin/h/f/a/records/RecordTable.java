/*
 * Reads and writes a FlatBuffers table with four fields: three string offsets (title, subtitle,
 * url) and a long time value. Readers call wrap or init to point the accessor at a table position
 * in a buffer, and each getter then looks up its own vtable slot. Writers must create the string
 * offsets first and pass them to createRecord, which opens the table, adds the fields and closes
 * it.
 */
package com.evdelin.h.f.a.records;

import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

/**
 * Table holding a record with a title, a subtitle, a url and a time.
 */
public final class RecordTable extends Table {
  public void init(int i, ByteBuffer byteBuffer) {
    __reset(i, byteBuffer);
  }
  public RecordTable wrap(int i, ByteBuffer byteBuffer) {
    init(i, byteBuffer);
    return this;
  }

  public String getTitle() {
    // Vtable slot 4 is field 0, and each later field is 2 higher; __offset returns 0 when the
    // field is absent, so the getter yields null.
    int o = __offset(4);
    return o != 0 ? __string(o + bb_pos) : null;
  }

  public String getSubtitle() {
    int o = __offset(6);
    return o != 0 ? __string(o + bb_pos) : null;
  }

  public String getUrl() {
    int o = __offset(8);
    return o != 0 ? __string(o + bb_pos) : null;
  }

  public long getTimeMillis() {
    int o = __offset(10);
    // An absent time reads as -2, the same default given to addLong, so writing -2 stores nothing
    // and reads back unchanged.
    return o != 0 ? bb.getLong(o + bb_pos) : -2;
  }

  public static int createRecord(FlatBufferBuilder builder,
      int titleOffset,
      int subtitleOffset,
      int urlOffset,
      long timeMillis) {
    builder.startTable(4);
    // The eight-byte long goes in before the four-byte offsets, the order FlatBuffers code
    // generation uses to reduce alignment padding.
    addTimeMillis(builder, timeMillis);
    addUrl(builder, urlOffset);
    addSubtitle(builder, subtitleOffset);
    addTitle(builder, titleOffset);
    return endRecord(builder);
  }

  /**
   * addOffset leaves a field out when its offset equals the default 0, so passing 0 makes the
   * getter return null.
   */
  public static void addTitle(FlatBufferBuilder builder, int titleOffset) { builder.addOffset(0, titleOffset, 0); }
  public static void addSubtitle(FlatBufferBuilder builder, int subtitleOffset) { builder.addOffset(1, subtitleOffset, 0); }
  public static void addUrl(FlatBufferBuilder builder, int urlOffset) { builder.addOffset(2, urlOffset, 0); }
  public static void addTimeMillis(FlatBufferBuilder builder, long timeMillis) { builder.addLong(3, timeMillis, -2L); }
  public static int endRecord(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }
}
