/*
 * Builds each kind of media node from the model2 classes, encodes it with MetadataEncoder, decodes
 * it with MetadataDecoder and checks that each field set before encoding comes back. The decoded
 * objects are read through the model interfaces, and several fields return under other accessors:
 * a track's artist, album and number come back as a search summary's title, detail and result
 * count, a resource's offset as its last-modified value, and an audio entry's children as its
 * resources. The shared server id must come back as the same object, not an equal copy.
 */
package com.evdelin.metadata.encoding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.evdelin.http.UriEntry;
import com.evdelin.media.FormatDetector.BitDepth;
import com.evdelin.media.FormatDetector.Codec;
import com.evdelin.media.FormatDetector.FileFormat;
import com.evdelin.media.FormatDetector.SampleRate;
import com.evdelin.media.model.AudioEntry;
import com.evdelin.media.model.ContainerEntry;
import com.evdelin.media.model.ContainerEntry.ContainerType;
import com.evdelin.media.model.MediaItem;
import com.evdelin.media.model.MediaNode;
import com.evdelin.media.model.MediaResource;
import com.evdelin.media.model.SearchContainer;
import com.evdelin.media.model.SearchSummary;
import com.evdelin.media.model.Track;
import com.evdelin.media.model2.AudioEntryImpl;
import com.evdelin.media.model2.AudioTrack;
import com.evdelin.media.model2.BaseMediaResource;
import com.evdelin.media.model2.ContainerEntryImpl;
import com.evdelin.media.model2.MediaContainer;
import com.evdelin.media.model2.Playlist;
import com.evdelin.media.model2.ServiceId;

import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each kind of media node goes through a FlatBuffer and back. */
@RunWith(RobolectricTestRunner.class)
public class MetadataRoundTripTest {
    /**
     * One service id is used by every node, so the identity check after decoding has a single
     * object to compare against.
     */
    private static final ServiceId SERVER = ServiceId.of("UPNP", "uuid:box");

    private static MediaNode roundTrip(MediaNode node) {
        // Encode and decode run back to back on the same node; the first argument is passed as it
        // stands.
        return MetadataDecoder.decode(MetadataEncoder.encode(42, node));
    }

    private static UriEntry art(String url) {
        return new UriEntry(Uri.parse(url), true, "art");
    }

    @Test
    public void containerEntriesRoundTrip() {
        ContainerEntryImpl folder = new ContainerEntryImpl(SERVER, ContainerType.SEARCH_ALBUMS, "f1", 7, "Folder");
        folder.setExpandable(true);
        folder.setFilterText("jazz");
        folder.setSubtitle("Sub");
        folder.setArtSmallUri(art("http://h/small.jpg"));
        folder.setMissingMetadata(true);
        // Every optional field of the folder is set before the trip, so a field the encoder drops
        // shows up as a default on the decoded side.
        ContainerEntry entry = (ContainerEntry) roundTrip(folder);
        assertSame(SERVER, entry.getDeviceId());
        assertEquals("f1", entry.getInternalId());
        assertEquals("Folder", entry.getTitle());
        assertEquals(7, entry.getEntityType());
        assertEquals(ContainerType.SEARCH_ALBUMS, entry.getContainerType());
        assertTrue(entry.isExpandable());
        assertEquals("jazz", entry.getFilterText());
        // The subtitle set above is read back as the label.
        assertEquals("Sub", entry.getLabel());
        assertEquals("http://h/small.jpg", entry.getArtSmallUri().getUri().toString());
        assertTrue(entry.isMissingMetadata());

        com.evdelin.media.model2.Track summary = new com.evdelin.media.model2.Track(SERVER, "t1", "Song");
        summary.setArtist("Artist");
        summary.setAlbum("Album");
        summary.setTrackNumber((short) 3);
        // A model2 Track decodes as a SearchSummary, with the track number 3 coming back as the
        // result count.
        SearchSummary decodedSummary = (SearchSummary) roundTrip(summary);
        assertEquals("Song", decodedSummary.getTitle());
        assertEquals("Artist", decodedSummary.getSummaryTitle());
        assertEquals("Album", decodedSummary.getSummaryDetail());
        assertEquals(3, decodedSummary.getResultCount());

        // A Playlist decodes as a SearchContainer that keeps its id and title.
        SearchContainer results = (SearchContainer) roundTrip(new Playlist(SERVER, "p1", "Results"));
        assertEquals("p1", results.getInternalId());
        assertEquals("Results", results.getTitle());
    }

    @Test
    public void itemsWithResourcesAndTracksRoundTrip() {
        MediaContainer item = new MediaContainer(SERVER, "i1", 5, "Item");
        BaseMediaResource cover = new BaseMediaResource(art("http://h/cover.jpg"), "image/jpeg", "/cover.jpg");
        cover.setOffset(1234L);
        item.getMediaResources().add(cover);
        MediaItem decodedItem = (MediaItem) roundTrip(item);
        MediaResource resource = decodedItem.getMediaResources().get(0);
        assertEquals("image/jpeg", resource.getMimeType());
        assertEquals("/cover.jpg", resource.getPath());
        assertEquals("http://h/cover.jpg", resource.getUriEntry().getUri().toString());
        // The offset set with setOffset comes back through getLastModified.
        assertEquals(1234L, resource.getLastModified());

        AudioEntryImpl audio = new AudioEntryImpl(SERVER, "a1", "Audio");
        audio.setAlbum("Album");
        audio.setTitle2("Title");
        audio.setComposer2("Composer");
        audio.setSubtitle2("Subtitle");
        audio.setSortKey(17);
        audio.setExplicit(true);
        audio.setModifiedTime(99L);
        AudioTrack track = new AudioTrack(art("http://h/a.flac"), "audio/flac");
        track.setMetadataStatus(Track.MetadataStatus.COMPLETE);
        // Decode and container statuses get different formats, so a swap between the two fields
        // fails the checks.
        track.setDecodeStatus(FileFormat.M3U);
        track.setContainerStatus(FileFormat.FLAC);
        track.setEncoding(Codec.FLAC);
        track.setBitDepthInfo(BitDepth.SS_24);
        track.setSampleRateInfo(SampleRate.SR_96000);
        track.setChannels(2);
        track.setRangeSupported(false);
        track.setBitrate(900);
        track.setByteSize(123456L);
        CopyOnWriteArrayList<Track> tracks = new CopyOnWriteArrayList<>();
        tracks.add(track);
        // setChildren takes a CopyOnWriteArrayList, so the single track is put in one.
        audio.setChildren(tracks);

        AudioEntry decoded = (AudioEntry) roundTrip(audio);
        assertEquals("Album", decoded.getAlbum());
        assertEquals("Title", decoded.getTitle2());
        assertEquals("Composer", decoded.getComposer());
        assertEquals("Subtitle", decoded.getSubtitle());
        assertEquals(17, decoded.getSortKey());
        assertTrue(decoded.isExplicit());
        assertEquals(99L, decoded.getModifiedTime());
        // The children set on the entry come back as its resources list.
        Track decodedTrack = decoded.getResources().get(0);
        assertEquals("audio/flac", decodedTrack.getMimeType());
        assertEquals(Track.MetadataStatus.COMPLETE, decodedTrack.getMetadataStatus());
        assertEquals(FileFormat.M3U, decodedTrack.getDecodeStatus());
        assertEquals(FileFormat.FLAC, decodedTrack.getContainerStatus());
        assertEquals(Codec.FLAC, decodedTrack.getEncoding());
        assertEquals(BitDepth.SS_24, decodedTrack.getBitDepthInfo());
        assertEquals(SampleRate.SR_96000, decodedTrack.getSampleRateInfo());
        // The count set with setChannels is read back through getRawChannels.
        assertEquals(2, decodedTrack.getRawChannels());
        assertFalse(decodedTrack.isRangeSupported());
        assertEquals(900, decodedTrack.getBitrate());
        assertEquals(123456L, decodedTrack.getByteSize());
    }
}
