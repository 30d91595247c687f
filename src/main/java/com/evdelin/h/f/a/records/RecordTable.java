package com.evdelin.h.f.a.records;

import com.google.a.a_2;
import com.google.a.b_2;

import java.nio.ByteBuffer;

/**
 * Table holding a record with a title, a subtitle, a url and a time.
 */
public final class RecordTable extends b_2 {
  /**
   * The buffer and position are stored without copying or checks; the getters below read relative
   * to this position.
   */
  public void init(int i, ByteBuffer byteBuffer) {
    a = i;
    b = byteBuffer;
  }
  public RecordTable wrap(int i, ByteBuffer byteBuffer) {
    init(i, byteBuffer);
    return this;
  }

  public String getTitle() {
    // Read offsets 4, 6, 8 and 10 pair with the slots 0, 1, 2 and 3 written by the add methods (4
    // + 2 × slot; slot 3 gives 10).
    int o = d(4);
    return o != 0 ? f(o + a) : null;
  }

  public String getSubtitle() {
    int o = d(6);
    return o != 0 ? f(o + a) : null;
  }

  public String getUrl() {
    int o = d(8);
    return o != 0 ? f(o + a) : null;
  }

  public long getTimeMillis() {
    int o = d(10);
    // -2 is the same default passed in addTimeMillis, so reading and writing agree on the value
    // used for an absent time.
    return o != 0 ? b.getLong(o + a) : -2;
  }

  public static int createRecord(a_2 builder,
      int titleOffset,
      int subtitleOffset,
      int urlOffset,
      long timeMillis) {
    // The argument 4 equals the number of slots added below (0 to 3).
    builder.f(4);
    addTimeMillis(builder, timeMillis);
    addUrl(builder, urlOffset);
    addSubtitle(builder, subtitleOffset);
    addTitle(builder, titleOffset);
    return endRecord(builder);
  }

  public static void addTitle(a_2 builder, int titleOffset) { builder.c(0, titleOffset, 0); }
  public static void addSubtitle(a_2 builder, int subtitleOffset) { builder.c(1, subtitleOffset, 0); }
  public static void addUrl(a_2 builder, int urlOffset) { builder.c(2, urlOffset, 0); }
  public static void addTimeMillis(a_2 builder, long timeMillis) { builder.a(3, timeMillis, -2L); }
  public static int endRecord(a_2 builder) {
    int o = builder.e();
    return o;
  }
}
