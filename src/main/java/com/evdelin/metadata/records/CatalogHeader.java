/*
 * fromBuffer places a CatalogHeader at a buffer's top table, and getCatalog follows slot 1 to the
 * Catalog. create writes a short version in slot 0 and the Catalog offset in slot 1.
 */
package com.evdelin.metadata.records;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final public class CatalogHeader extends com.google.flatbuffers.Table {
    /**
     * Sets little-endian order on the caller's buffer, then adds the stored int to the position.
     * For example, position 0 holding 12 puts the table at byte 12.
     */
    static public CatalogHeader fromBuffer(ByteBuffer _bb) { return fromBuffer(_bb, new CatalogHeader()); }

    // the root table offset is stored at the buffer's current position
    static public CatalogHeader fromBuffer(ByteBuffer _bb, CatalogHeader obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return obj.wrap(_bb.getInt(_bb.position()) + _bb.position(), _bb); }

    public CatalogHeader wrap(int _i, ByteBuffer _bb) {
        __reset(_i, _bb);
        return this;
    }

    public Catalog getCatalog(Catalog obj) {
        int o = __offset(6);
        return o != 0 ? obj.wrap(__indirect(o + bb_pos), bb) : null;
    }

    static public int create(com.google.flatbuffers.FlatBufferBuilder builder, short version, int catalogOffset) {
        builder.startTable(2);
        addCatalog(builder, catalogOffset);
        addVersion(builder, version);
        return endTable(builder);
    }

    /**
     * The default is 1, so by default a version of 1 is skipped and slot 0 is left absent.
     */
    static public void addVersion(com.google.flatbuffers.FlatBufferBuilder builder, short version) { builder.addShort(0, version, 1); }

    static public void addCatalog(com.google.flatbuffers.FlatBufferBuilder builder, int catalogOffset) { builder.addOffset(1, catalogOffset, 0); }

    static public int endTable(com.google.flatbuffers.FlatBufferBuilder builder) { return builder.endTable(); }
}
