package com.evdelin.h.f.a.records;

/** Table without fields. */
public final class Placeholder extends com.google.flatbuffers.Table {
}
