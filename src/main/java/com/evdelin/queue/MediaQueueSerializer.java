/*
 * Flattens a set of queue tracks and containers, plus everything they reach, into one FlatBuffers
 * buffer. serialize first runs writeTrackIds and writeContainerIds, which record the callers' ids
 * in order and, through collectTrack and collectContainer, fill three instance maps with every
 * reachable track, container and media node, deduplicated by key. The later writers walk those
 * maps to emit one table per object, while containers refer to their entries, current item and
 * buffer only by id. The maps are rebuilt on each serialize call.
 */
package com.evdelin.queue;

import android.annotation.SuppressLint;

import com.evdelin.app.BaseApplication;
import com.evdelin.metadata.encoding.MetadataEncoder;
import com.evdelin.media.model.MediaNode;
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
import com.google.flatbuffers.FlatBufferBuilder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class to flatten queue containers and audio tracks into a FlatBuffers buffer.
 */
public class MediaQueueSerializer {

    public static final String TAG = Logger2.tagFor(MediaQueueSerializer.class);

    public static final boolean DEBUG = BaseApplication.isDebugBuild();

    private Map<String, MediaNode> mles;
    private Map<Long, BrowseNode> containers;
    private Map<Long, QueueItem> audioTracks;

    /**
     * Java evaluates the createCatalog arguments left to right, so the two id writers fill the
     * maps before writeTracks, writeContainers and writeMles read them; each nested object is also
     * finished before the table holding it, as FlatBuffers requires. The root CatalogHeader
     * carries format version 1.
     */
    @SuppressLint("UseSparseArrays")
    public ByteBuffer serialize(List<BrowseNode> containers, List<QueueItem> audioTracks) throws IOException {

        // Fresh maps per call keep objects from an earlier serialize out of this buffer.
        this.mles = new HashMap<>(audioTracks.size());
        this.containers = new HashMap<>(containers.size());
        this.audioTracks = new HashMap<>(audioTracks.size());

        // Write data
        FlatBufferBuilder builder = new FlatBufferBuilder(0);

        int qv = CatalogHeader.create(builder,
                (short) 1,
                Catalog.createCatalog(builder,
                        writeTrackIds(builder, audioTracks),
                        writeContainerIds(builder, containers), writeTracks(builder),
                        writeContainers(builder),
                        writeMles(builder)));
        builder.finish(qv);

        return builder.dataBuffer();
    }

    /**
     * Ids are stored in the caller's order, while each track and everything it reaches is
     * collected into the maps.
     */
    private int writeTrackIds(FlatBufferBuilder builder, List<QueueItem> tracks) throws IOException {

        long[] ids = new long[tracks.size()];
        for (int i = 0; i < ids.length; ++i) {
            QueueItem track = tracks.get(i);
            collectTrack(track);
            ids[i] = track.getId();
        }
        return HashList.create(builder, HashList.createValuesVector(builder, ids));
    }

    /**
     * Same as writeTrackIds for the caller's containers, stored as an OffsetList.
     */
    private int writeContainerIds(FlatBufferBuilder builder, List<BrowseNode> containers) throws IOException {

        long[] ids = new long[containers.size()];
        for (int i = 0; i < ids.length; ++i) {
            BrowseNode container = containers.get(i);
            collectContainer(container);
            ids[i] = container.getId();
        }
        return OffsetList.create(builder, OffsetList.createValuesVector(builder, ids));
    }

    /**
     * Sections follow the map's iteration order, which need not match the id lists; any track that
     * is not a QueueItemImpl aborts with IOException.
     */
    private int writeTracks(FlatBufferBuilder builder) throws IOException {
        int[] tracks = new int[this.audioTracks.size()];
        int i = 0;
        for (QueueItem track : this.audioTracks.values()) {
            if (!(track instanceof QueueItemImpl)) {
                throw new IOException("Not a QueueAudioTrackImpl");
            }
            tracks[i++] = writeSection(builder, (QueueItemImpl) track);
        }
        return Catalog.createSectionsVector(builder, tracks);
    }

    private int writeSection(FlatBufferBuilder builder, QueueItemImpl qAudioTrack) {
        int itemBase = writeItemBase(builder, qAudioTrack);
        int trackInfo = writeTrackInfo(builder, qAudioTrack);
        return Section.create(builder, itemBase, trackInfo);
    }

    /**
     * Shared by tracks and containers; -1 marks an entry with no parent node. The name string is
     * created before Span.create because FlatBuffers cannot build a string while a table is open.
     */
    private int writeItemBase(FlatBufferBuilder builder, Entry queueItem) {
        Entry container = queueItem.getBrowseNode();
        long containerId = (container == null) ? -1L : container.getId();
        return Span.create(builder, queueItem.getId(), queueItem.getSecondaryId(),
                builder.createString(queueItem.getName()), containerId);
    }

    private int writeTrackInfo(FlatBufferBuilder builder, QueueItemImpl qAudioTrack) {
        int sourceName = builder.createString(qAudioTrack.getTrack().getUniqueId());
        String playbackToken = qAudioTrack.getPlaybackToken();
        // An offset of 0 leaves the playback token field unset when there is none.
        int playbackTokenOffset = 0;
        if (playbackToken != null) {
            playbackTokenOffset = builder.createString(playbackToken);
        }
        return StringPair.create(builder, sourceName, playbackTokenOffset);
    }

    /**
     * Same pattern as writeTracks, requiring every container to be a BrowseNodeImpl.
     */
    private int writeContainers(FlatBufferBuilder builder) throws IOException {
        int[] itemCachesOffsets = new int[this.containers.size()];

        int i = 0;
        for (BrowseNode container : this.containers.values()) {
            if (!(container instanceof BrowseNodeImpl)) {
                throw new IOException("Not a QueueContainerImpl");
            }
            itemCachesOffsets[i++] = writeContainer(builder, (BrowseNodeImpl) container);
        }
        return Catalog.createAlbumsVector(builder, itemCachesOffsets);
    }

    private int writeContainer(FlatBufferBuilder builder, BrowseNodeImpl qContainer) {

        int qContainerBase = writeItemBase(builder, qContainer);

        int containerInfo = writeContainerInfo(builder, qContainer);

        return Album.create(builder, qContainerBase, containerInfo);
    }

    /**
     * Values go to Track.create positionally, so their order must match its parameters; an absent
     * entry list gives offset 0 and no current item gives playingId -1.
     */
    private int writeContainerInfo(FlatBufferBuilder builder, BrowseNodeImpl impl) {

        int source = builder.createString(impl.getSource().getUniqueId());
        int browseType = builder.createString(impl.getBrowseType().name());
        int index = impl.getIndex();
        int trackNumber = impl.getSavedIndex();
        int year = impl.getAlternateIndex();
        int offset = impl.getOffset();
        boolean isActive = impl.isActive();

        int entries = 0;
        ItemList<Entry> items = impl.getEntries();
        if (items != null) {
            entries = writeItemIds(builder, items.getItems());
        }
        long playingId = -1L;
        QueueItem currentItem = impl.getCurrentItem();
        if (currentItem != null) {
            playingId = currentItem.getId();
        }
        int advanceTo = impl.getRequestedIndex();
        int progress = impl.getProgress();
        boolean isUpdating = impl.isRefreshing();

        int browseCounter = writeCache(builder, impl.getBuffer());
        int newGenerator = writeGenerator(builder, impl.getPaging());

        return Track.create(builder,
                source, browseType, index, trackNumber, year, offset, isActive,
                entries, playingId, advanceTo, progress, isUpdating, browseCounter, newGenerator);
    }

    /** Serialise a single item cache */
    private int writeCache(FlatBufferBuilder builder, MediaQueueItemCache cache) {
        // Only ids, offset, shuffle flag and maxSize are stored; the entries themselves are
        // written as tracks or containers because collectContainer walks every buffer.
        int entities = writeItemIds(builder, cache.getEntities());
        return Counter.create(builder, entities,
                cache.getOffset(),
                cache.isShuffled(),
                cache.getMaxSize());
    }

    /**
     * A null generator gives offset 0, meaning no table; otherwise its snapshot is written, with
     * the samples vector built before the Geometry table.
     */
    private int writeGenerator(FlatBufferBuilder builder, SeededRandom.Generator generator) {
        if (generator == null) {
            return 0;
        }
        SeededRandom.Generator.State state = generator.snapshot();
        int int_array = Geometry.createSamplesVector(builder, state.state);
        return Geometry.create(builder,
                state.index,
                state.capacity, state.bits, state.mask, state.size,
                int_array);
    }

    /**
     * Ids keep list order, so entry order survives serialization.
     */
    private int writeItemIds(FlatBufferBuilder builder, List<Entry> queueItems) {
        int size = queueItems.size();
        long[] ids = new long[size];
        for (int i = 0; i < size; ++i) {
            ids[i] = queueItems.get(i).getId();
        }

        return KeyList.create(builder, KeyList.createValuesVector(builder, ids));
    }

    /**
     * One Blob per distinct unique id gathered by addMle.
     */
    private int writeMles(FlatBufferBuilder builder) throws IOException {
        int[] items = new int[mles.size()];

        int i = 0;
        for (MediaNode mle : mles.values()) {
            items[i++] = writeMle(builder, mle);
        }

        return Catalog.createBlobsVector(builder, items);
    }

    /**
     * Encodes the node with the app's version code; a null result aborts the whole serialization
     * with IOException.
     */
    private int writeMle(FlatBufferBuilder builder, MediaNode mle) throws IOException {

        ByteBuffer proto = MetadataEncoder.encode(BaseApplication.getVersionCode(), mle);

        if (proto == null) {
            throw new IOException("Failed to serialise mle");
        }

        byte[] bytes = new byte[proto.remaining()];
        proto.get(bytes);

        return Blob.create(builder,
                Blob.createDataVector(builder, bytes));
    }

    private void collectTrack(QueueItem queueItem) throws IOException {

        // The size check precedes the duplicate check, so once 1001 tracks are held any further
        // call throws, even for an id already collected.
        if (audioTracks.size() > 1000) {
            throw new IOException("Too many items in qAudioTrackMap");
        }

        if (audioTracks.get(queueItem.getId()) != null) {
            return;
        }

        // Storing before recursing ends cycles: a container whose entries lead back to this track
        // finds it already in the map.
        audioTracks.put(queueItem.getId(), queueItem);

        BrowseNode container = queueItem.getBrowseNode();
        if (container != null) {
            collectContainer(container);
        }

        addMle(queueItem.getTrack());
    }

    private void collectContainer(BrowseNode queueContainer) throws IOException {

        // Same 1001-entry limit as collectTrack.
        if (containers.size() > 1000) {
            throw new IOException("Too many items in qContainerMap");
        }

        if (containers.get(queueContainer.getId()) != null) {
            return;
        }

        // Stored before recursing, so a parent or entry that refers back to this container returns
        // at the duplicate check instead of looping.
        containers.put(queueContainer.getId(), queueContainer);

        addMle(queueContainer.getSource());

        BrowseNode parent = queueContainer.getBrowseNode();
        if (parent != null) {
            collectContainer(parent);
        }

        QueueItem currentItem = queueContainer.getCurrentItem();
        if (currentItem != null) {
            collectTrack(currentItem);
        }

        // Entries and buffer entities may each be tracks or containers; any other Entry type
        // aborts with IOException.
        ItemList<Entry> itemList = queueContainer.getEntries();
        if (itemList != null) {
            int entries = itemList.size();
            for (int i = 0; i < entries; ++i) {
                Entry entry = itemList.get(i);
                if (entry instanceof QueueItem) {
                    collectTrack((QueueItem) entry);
                } else if (entry instanceof BrowseNode) {
                    collectContainer((BrowseNode) entry);
                } else {
                    throw new IOException("aaa754");
                }
            }
        }

        List<Entry> items = queueContainer.getBuffer().getEntities();
        for (Entry item : items) {
            if (item instanceof BrowseNode) {
                collectContainer((BrowseNode) item);
            } else if (item instanceof QueueItem) {
                collectTrack((QueueItem) item);
            } else {
                throw new IOException("dsfs654");
            }
        }
    }

    private void addMle(MediaNode metadata) {
        // Keyed by unique id, so a later node with the same id replaces the earlier one and only
        // one blob is written per id.
        mles.put(metadata.getUniqueId(), metadata);
    }
}
