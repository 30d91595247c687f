/*
 * Tests DidlFallbackParser and DidlSerializer against jupnp's DIDL model. The first test parses a
 * hand-written document in which items and a container alternate, and it expects getObjects() to
 * keep that order. The second test builds a MusicTrack with one Res, serializes it and parses the
 * text back. Both classes therefore have to agree on the format, including the resource's URI,
 * content format, duration and size.
 */
package com.evdelin.upnp.client;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.PersonWithRole;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.item.MusicTrack;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * DIDL-Lite from and to the app's model: parsing keeps the document order of containers and
 * items; serializing writes what a renderer reads back.
 */
@RunWith(RobolectricTestRunner.class)
public class DidlTest {

    @Test
    public void parseKeepsDocumentOrderOfContainersAndItems() throws Exception {
        // The item, container, item order means that a result listing all containers first, or all
        // items first, fails the title assertions.
        String didl = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<item id=\"t1\" parentID=\"0\" restricted=\"1\"><dc:title>First</dc:title>"
                + "<upnp:class>object.item.audioItem.musicTrack</upnp:class></item>"
                + "<container id=\"c1\" parentID=\"0\" restricted=\"1\"><dc:title>Middle</dc:title>"
                + "<upnp:class>object.container.storageFolder</upnp:class></container>"
                + "<item id=\"t2\" parentID=\"0\" restricted=\"1\"><dc:title>Last</dc:title>"
                + "<upnp:class>object.item.audioItem.musicTrack</upnp:class></item>"
                + "</DIDL-Lite>";

        // getObjects() returns containers and items in one list, checked here by its size and the
        // order of the titles.
        List<DIDLObject> objects = DidlFallbackParser.parseWithFallback(didl).getObjects();

        assertEquals(3, objects.size());
        assertEquals("First", objects.get(0).getTitle());
        assertEquals("Middle", objects.get(1).getTitle());
        assertEquals("Last", objects.get(2).getTitle());
    }

    @Test
    public void serializedItemParsesBackWithItsResource() throws Exception {
        // The Res arguments are the protocol info, a size of 1234 bytes, the duration "0:03:10", a
        // null bitrate and the resource URI.
        Res res = new Res(new ProtocolInfo("http-get:*:audio/flac:*"), 1234L, "0:03:10", null, "http://host/song.flac");
        MusicTrack track = new MusicTrack("t1", "p1", "Song", "Band", "Album", new PersonWithRole("Band", "Performer"), res);
        DIDLContent content = new DIDLContent();
        content.addItem(track);

        String xml = new DidlSerializer().serialize(content);

        // The serializer's output must not begin with an XML declaration, even though the rest of
        // it still has to parse.
        assertFalse(xml.startsWith("<?xml"));
        DIDLObject parsed = DidlFallbackParser.parseWithFallback(xml).getObjects().get(0);
        assertEquals("t1", parsed.getId());
        assertEquals("Song", parsed.getTitle());
        assertEquals("http://host/song.flac", parsed.getResources().get(0).getValue());
        // The content format is the third field of 'http-get:*:audio/flac:*' and has to survive
        // the round trip.
        assertEquals("audio/flac", parsed.getResources().get(0).getProtocolInfo().getContentFormat());
        assertEquals("0:03:10", parsed.getResources().get(0).getDuration());
        // The size comes back as a Long. A bare 1234 would be boxed as an Integer and would not
        // equal it.
        assertEquals(Long.valueOf(1234), parsed.getResources().get(0).getSize());
    }
}
