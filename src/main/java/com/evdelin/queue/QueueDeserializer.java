/*
 * Rebuilds a saved queue from a buffer holding a catalog and returns it as a QueueSnapshot of
 * songs and browse nodes. The work runs in ordered passes. Decoded media entities are stored by
 * unique id, then each album becomes a queue stored by id, then each section becomes a track that
 * points back to its queue. Once both maps exist, a linking pass fills in parent queues, current
 * items, entry lists and buffers. Finally the top-level id lists are resolved into the snapshot.
 * Any reference that cannot be resolved throws IOException. The maps are never cleared, so entries
 * stay in them across calls.
 */
package com.evdelin.queue;

import android.annotation.SuppressLint;
import android.content.Context;

import com.evdelin.app.BaseApplication;
import com.evdelin.browse.BrowseSource;
import com.evdelin.metadata.encoding.MetadataDecoder;
import com.evdelin.media.model.AudioEntry;
import com.evdelin.media.model.ContainerEntry;
import com.evdelin.media.model.DeviceId;
import com.evdelin.media.model.MediaNode;
import com.evdelin.accounts.RendererManager;
import com.evdelin.queue2.BaseEntry;
import com.evdelin.queue2.BrowseNode;
import com.evdelin.queue2.Entry;
import com.evdelin.queue2.QueueItem;
import com.evdelin.queue.impl.BrowseNodeImpl;
import com.evdelin.queue.impl.QueueItemImpl;
import com.evdelin.metadata.records.Album;
import com.evdelin.metadata.records.Blob;
import com.evdelin.metadata.records.Catalog;
import com.evdelin.metadata.records.CatalogHeader;
import com.evdelin.metadata.records.Counter;
import com.evdelin.metadata.records.Geometry;
import com.evdelin.metadata.records.HashList;
import com.evdelin.metadata.records.KeyList;
import com.evdelin.metadata.records.OffsetList;
import com.evdelin.metadata.records.Section;
import com.evdelin.metadata.records.Span;
import com.evdelin.metadata.records.StringPair;
import com.evdelin.metadata.records.Track;
import com.evdelin.util.ItemList;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.SeededRandom;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QueueDeserializer {
    public static final String TAG = Logger2.tagFor(QueueDeserializer.class);
    public static final boolean DEBUG = BaseApplication.isDebugBuild();
    private Context context;
    /**
     * Map of entity id to entity (entity id is String)
     */
    private Map<String, MediaNode> collectionsById;
    /**
     * Map of queue id to queue (queue id is long)
     */
    private Map<Long, BrowseNodeImpl> queuesById;
    /**
     * Map of track id to track (track id is long)
     */
    private Map<Long, QueueItemImpl> tracksById;
    /**
     * Holds the ids of queues that linkQueue has already processed, so an album repeating a queue
     * id is linked only once.
     */
    private Set<Long> seenQueueIds;

    /**
     * The lint check UseSparseArrays would flag the HashMaps with Long keys. The suppression keeps
     * them as maps.
     */
    @SuppressLint("UseSparseArrays")
    public QueueDeserializer(Context context) {
        this.context = context;

        collectionsById = new HashMap<>();
        queuesById = new HashMap<>();
        tracksById = new HashMap<>();
        seenQueueIds = new HashSet<>();
    }

    /**
     * Returns null when the header yields no catalog. Otherwise every lookup failure in the passes
     * below ends the whole call with IOException.
     */
    public QueueSnapshot deserialise(ByteBuffer byteBuffer) throws IOException {
        Catalog root = new Catalog();
        CatalogHeader catalogHeader = CatalogHeader.fromBuffer(byteBuffer);
        // The returned catalog replaces the fresh one, and a null result means there is nothing to
        // read.
        root = catalogHeader.getCatalog(root);
        if (root == null) {
            return null;
        }

        // The order is required: queues need decoded entities, tracks need queues, and linking
        // needs both tracks and queues.
        readEntities(root);
        readQueues(root);
        readTracks(root);
        linkQueues(root);
        // Each value in the hash list is a track id looked up in tracksById. An unknown id throws.
        List<QueueItem> songs = readSongs(root.getHashList());
        // The offset list holds queue ids, and each one is resolved through findQueue.
        List<BrowseNode> queues = readQueueItems(root.getOffsets());

        QueueSnapshot result = new QueueSnapshot();
        result.browseNodes = queues;
        result.songs = songs;
        return result;
    }

    private List<QueueItem> readSongs(HashList hashList) throws IOException {
        List<QueueItem> result = new ArrayList<>();
        // Duplicates are kept, not merged. Values 7, 7, 9 give three entries, and the first two
        // are the same QueueItemImpl object.
        int length = hashList.getLength();
        for (int i = 0; i < length; i++) {
            long value = hashList.getValue(i);
            result.add(findTrack(value));
        }

        return result;
    }

    private List<BrowseNode> readQueueItems(OffsetList queue) throws IOException {
        List<BrowseNode> result = new ArrayList<>();
        int length = queue.getLength();
        for (int i = 0; i < length; i++) {
            long value = queue.getValue(i);
            result.add(findQueue(value));
        }

        return result;
    }

    /**
     * Each blob must exist, carry bytes and decode. Any failure throws and aborts deserialisation.
     */
    private void readEntities(Catalog root) throws IOException {
        int length = root.getBlobsLength();
        for (int i = 0; i < length; i++) {
            Blob blob = root.getBlobs(i);

            if (blob == null) {
                throw new IOException("Null FbMediaLibraryEntityImpl");
            }

            ByteBuffer byteBuffer = blob.getBuffer();
            if (byteBuffer == null) {
                throw new IOException("Null MLE bytes");
            }

            MediaNode decoded = MetadataDecoder.decode(byteBuffer);
            if (decoded == null) {
                throw new IOException("Failed to deserialise MLE");
            }

            // A later entity with the same unique id replaces the earlier one.
            collectionsById.put(decoded.getUniqueId(), decoded);
        }
    }

    private void readQueues(Catalog root) throws IOException {
        int length = root.getAlbumsLength();
        for (int i = 0; i < length; i++) {
            Album album = root.getAlbums(i);

            BrowseNodeImpl entity = readQueue(album);
            // The key is the span start that readQueue stored through applyBaseInfo. A repeated id
            // replaces the earlier queue in the map.
            queuesById.put(entity.getId(), entity);
        }
    }

    /**
     * The track title must name a decoded entity that is a ContainerEntry. Its device id picks the
     * BrowseSource through RendererManager.
     */
    private BrowseNodeImpl readQueue(Album album) throws IOException {
        Span span = album.getSpan();
        Track track = album.getTrack();

        ContainerEntry sourceCollection = findContainer(track.getTitle());


        BrowseSource browseItem = toLibraryItem(sourceCollection.getDeviceId());

        String entityName = span.getLabel();
        String queryType = track.getArtist();

        // Both strings are required, because the label becomes the queue's name and the artist
        // field names its browse type.
        if ((entityName == null) || (queryType == null)) {
            throw new IOException("Unexpected null playingFrom or queryTypeName");
        }

        // valueOf throws IllegalArgumentException, not IOException, when the artist string matches
        // no BrowseType constant.
        BrowseNodeImpl result = new BrowseNodeImpl(browseItem, sourceCollection, entityName, BrowseNode.BrowseType.valueOf(queryType));
        applyBaseInfo(result, span);
        applyQueueDetails(result, track);

        return result;
    }

    /**
     * Copies the track fields onto queue state one to one, as written here.
     */
    private void applyQueueDetails(BrowseNodeImpl result, Track track) {
        result.setActive(track.isExplicit());
        result.setIndex(track.getDiscNumber());
        result.setSavedIndex(track.getTrackNumber());
        result.setAlternateIndex(track.getYear());
        result.setOffset(track.getDuration());
        result.setRequestedIndex(track.getPlays());
        result.setProgress(track.getRating());
        result.setRefreshing(track.isFavorite());

        // Only the buffer's capacity is set here. Its contents are filled later in
        // linkQueueDetails, once tracks exist.
        result.getBuffer().setMaxSize(track.getCounter().getCapacity());

        // Geometry is optional. Without it setPaging is not called, and the queue keeps whatever
        // paging it was built with.
        Geometry generator = track.getGeometry();
        if (generator != null) {
            SeededRandom.Generator.State generatorState = new SeededRandom.Generator.State();
            generatorState.capacity = generator.getHeight();
            generatorState.size = generator.getScale();
            generatorState.bits = generator.getDepth();
            generatorState.mask = generator.getPitch();
            generatorState.index = generator.getWidth();
            // The state array gets the same length as the stored samples and is copied index by
            // index.
            generatorState.state = new int[generator.getSamplesLength()];
            for (int i = 0; i < generatorState.state.length; i++) {
                generatorState.state[i] = generator.getSamples(i);
            }
            result.setPaging(new SeededRandom.Generator(generatorState));
        }

    }

    /**
     * Shared by queues and tracks: the span start becomes the id used as map key, and the end
     * becomes the secondary id.
     */
    private void applyBaseInfo(BaseEntry entry, Span span) {
        entry.setId(span.getStart());
        entry.setSecondaryId(span.getEnd());
    }

    /**
     * Runs after readQueues because each track resolves its owning queue by id.
     */
    private void readTracks(Catalog root) throws IOException {
        int length = root.getSectionsLength();

        for (int i = 0; i < length; i++) {
            Section section = root.getSections(i);

            QueueItemImpl entity = readTrack(section);
            tracksById.put(entity.getId(), entity);
        }
    }

    private QueueItemImpl readTrack(Section section) throws IOException {
        Span span = section.getSpan();
        StringPair pair = section.getPair();

        // The span cursor must name a queue read in the earlier pass, or findQueue throws.
        BrowseNodeImpl queue = findQueue(span.getCursor());

        AudioEntry mlc = findCollection(pair.getFirst());
        // The second string of the pair becomes the playback token, with no null check.
        String listValue = pair.getSecond();

        QueueItemImpl result = new QueueItemImpl(queue, mlc);
        applyBaseInfo(result, span);
        result.setPlaybackToken(listValue);

        return result;
    }

    /**
     * A second pass over the same albums, run once every track and queue exists.
     */
    private void linkQueues(Catalog root) throws IOException {
        int length = root.getAlbumsLength();
        for (int i = 0; i < length; i++) {
            Album album = root.getAlbums(i);

            linkQueue(album);
        }
    }

    private void linkQueue(Album album) throws IOException {
        // The span start is the same id that readQueue stored, so findQueue finds the queue built
        // for this album.
        long queueId = album.getSpan().getStart();
        if (seenQueueIds.contains(queueId)) {
            return;
        }

        seenQueueIds.add(queueId);

        BrowseNodeImpl entity = findQueue(queueId);
        linkTrackQueue(entity, album.getSpan());
        linkQueueDetails(entity, album.getTrack());
    }

    /**
     * A cursor of -1 means no parent queue. Any other value must name a known queue or the lookup
     * throws.
     */
    private void linkTrackQueue(BaseEntry entity, Span span) throws IOException {
        long cursor = span.getCursor();
        if (cursor != -1L) {
            entity.setBrowseNode(findQueue(cursor));
        }
    }

    private void linkQueueDetails(BrowseNodeImpl entity, Track track) throws IOException {
        // The addedAt field holds the id of the current track, with -1 meaning none is set.
        long currentItemId = track.getAddedAt();

        if (currentItemId != -1L) {
            entity.setCurrentItem(findTrack(currentItemId));
        }

        KeyList keyList = track.getKeys();
        List<Entry> entries = resolveEntries(keyList);

        // A null key list leaves the entries unchanged. An empty one sets an empty list.
        if (entries != null) {
            entity.setEntries(new ItemList<>(entries));
        }

        Counter counter = track.getCounter();

        List<Entry> cached = resolveEntries(counter.getKeys());
        // Unlike the entry list, the cached keys are required, and null throws.
        if (cached == null) {
            throw new IOException("Null cached entries");
        }

        entity.getBuffer().replaceEntities(cached, counter.getCount(), counter.isActive());
    }

    /**
     * Each id is tried as a track first and then as a queue. If id 5 exists in both maps, the
     * track is used. A null key list returns null, which callers treat as absent.
     */
    private List<Entry> resolveEntries(KeyList keyList) throws IOException {
        if (keyList == null) return null;
        int length = keyList.getLength();
        List<Entry> entries = new ArrayList<>(length);
        for (int j = 0; j < length; j++) {
            long entryId = keyList.getValue(j);
            Entry entry = tracksById.get(entryId);
            if (entry == null) {
                entry = queuesById.get(entryId);
                if (entry == null) {
                    throw new IOException("Failed to get QE with id=" + entryId);
                }
            }
            entries.add(entry);
        }

        return entries;
    }

    private ContainerEntry findContainer(String key) throws IOException {
        MediaNode result = collectionsById.get(key);

        if (result == null) {
            throw new IOException("Failed to find MLC");
        }
        // A missing id and a wrong type throw separately, so the message tells the two cases
        // apart.
        if (!(result instanceof ContainerEntry)) {
            throw new IOException("Not a MLC");
        }

        return (ContainerEntry) result;
    }

    private AudioEntry findCollection(String id) throws IOException {
        MediaNode track = collectionsById.get(id);
        // A missing id also lands here, because instanceof is false for null, and the message then
        // shows value=null.
        if (!(track instanceof AudioEntry)) {
            throw new IOException("Not a MLC: id=" + id + ", value=" + track);
        }

        return (AudioEntry) track;
    }

    private BrowseNodeImpl findQueue(long queueId) throws IOException {
        BrowseNodeImpl result = queuesById.get(queueId);
        if (result == null) {
            throw new IOException("NULL QCI");
        }
        return result;
    }

    private QueueItemImpl findTrack(long trackId2) throws IOException {
        QueueItemImpl result = tracksById.get(trackId2);
        if (result == null) {
            throw new IOException("NULL QAT");
        }
        return result;
    }


    private BrowseSource toLibraryItem(DeviceId id) throws IOException {
        return RendererManager.getRendererByDescriptor(id);
    }

    /**
     * Filled by deserialise; browseNodes holds the queues from the offset list, and songs holds
     * the tracks from the hash list.
     */
    static class QueueSnapshot {
        public List<QueueItem> songs;
        public List<BrowseNode> browseNodes;
    }
}
