package com.evdelin.metadata.records;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.flatbuffers.FlatBufferBuilder;

import java.nio.ByteBuffer;

import org.junit.Test;

/** The play-queue snapshot records: written the way MediaQueueSerializer does, read back. */
public class CatalogRecordsTest {

    @Test
    public void catalogWritesAndReadsBack() {
        FlatBufferBuilder builder = new FlatBufferBuilder(0);
        int hashes = HashList.create(builder, HashList.createValuesVector(builder, new long[] {7L, 9L}));
        int offsets = OffsetList.create(builder, OffsetList.createValuesVector(builder, new long[] {3L}));

        int span = Span.create(builder, 7L, 70L, builder.createString("Track seven"), 3L);
        int section = Section.create(builder, span, StringPair.create(builder, builder.createString("upnp"), 0));
        int sections = Catalog.createSectionsVector(builder, new int[] {section});

        int albumSpan = Span.create(builder, 3L, 30L, builder.createString("Album three"), -1L);
        int keys = KeyList.create(builder, KeyList.createValuesVector(builder, new long[] {7L}));
        int counterKeys = KeyList.create(builder, KeyList.createValuesVector(builder, new long[] {9L, 7L}));
        int counter = Counter.create(builder, counterKeys, 1, true, 50);
        int geometry = Geometry.create(builder, 1, 2, 3, 4, 5, Geometry.createSamplesVector(builder, new int[] {11, 12}));
        int track = Track.create(builder, builder.createString("local"), builder.createString("ALBUM"),
                4, 5, 1999, 6, true, keys, 7L, 8, 9, true, counter, geometry);
        int albums = Catalog.createAlbumsVector(builder, new int[] {Album.create(builder, albumSpan, track)});

        int blob = Blob.create(builder, Blob.createDataVector(builder, new byte[] {1, 2, 3}));
        int blobs = Catalog.createBlobsVector(builder, new int[] {blob});

        builder.finish(CatalogHeader.create(builder, (short) 1,
                Catalog.createCatalog(builder, hashes, offsets, sections, albums, blobs)));
        ByteBuffer stored = builder.dataBuffer();

        Catalog catalog = CatalogHeader.fromBuffer(stored).getCatalog(new Catalog());
        assertEquals(2, catalog.getHashList().getLength());
        assertEquals(9L, catalog.getHashList().getValue(1));
        assertEquals(3L, catalog.getOffsets().getValue(0));

        assertEquals(1, catalog.getSectionsLength());
        Section readSection = catalog.getSections(0);
        assertEquals(7L, readSection.getSpan().getStart());
        assertEquals(70L, readSection.getSpan().getEnd());
        assertEquals("Track seven", readSection.getSpan().getLabel());
        assertEquals(3L, readSection.getSpan().getCursor());
        assertEquals("upnp", readSection.getPair().getFirst());
        assertNull(readSection.getPair().getSecond());

        Album album = catalog.getAlbums(0);
        assertEquals(-1L, album.getSpan().getCursor());
        Track readTrack = album.getTrack();
        assertEquals("local", readTrack.getTitle());
        assertEquals("ALBUM", readTrack.getArtist());
        assertEquals(1999, readTrack.getYear());
        assertEquals(6, readTrack.getDuration());
        assertTrue(readTrack.isExplicit() && readTrack.isFavorite());
        assertEquals(7L, readTrack.getKeys().getValue(0));
        assertEquals(7L, readTrack.getAddedAt());
        assertEquals(9, readTrack.getRating());
        assertEquals(2, readTrack.getCounter().getKeys().getLength());
        assertEquals(50, readTrack.getCounter().getCapacity());
        assertTrue(readTrack.getCounter().isActive());
        assertEquals(5, readTrack.getGeometry().getScale());
        assertEquals(12, readTrack.getGeometry().getSamples(1));

        ByteBuffer bytes = catalog.getBlobs(0).getBuffer();
        byte[] data = new byte[bytes.remaining()];
        bytes.get(data);
        assertArrayEquals(new byte[] {1, 2, 3}, data);
    }
}
