/*
 * Caches a contiguous run of entries from a larger list, positioned by an absolute offset and
 * tagged with the shuffle order it was loaded under. Callers ask window for the range still
 * missing, fetch those entries, and pass the returned Window2 to appendEntities; slice then reads
 * back ranges that are cached. window, appendEntities, slice, replaceEntities, clearAll and the
 * two reordering methods lock on the entity list, while reset takes no lock of its own.
 */
package com.evdelin.queue;

import com.evdelin.app.BaseApplication;
import com.evdelin.queue2.Entry;
import com.evdelin.util.ItemList;
import com.evdelin.util2.Logger2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * An ordered block of {@link Entry} entities holding a sublist (offset and count)
 * of a larger list.
 */
public class MediaQueueItemCache {

    /**
     * Range produced by window: start is the absolute index of the first entry to load, count how
     * many, and shuffled the order the range belongs to, which appendEntities checks against the
     * cache.
     */
    public static class Window2 {
        public int start;
        public int count;
        public boolean shuffled;

        public Window2(int start, int count, boolean shuffled) {
            this.count = count;
            this.start = start;
            this.shuffled = shuffled;
        }
    }

    /**
     * Absolute index in the larger list of entities.get(0), so the block covers offset to offset +
     * size - 1.
     */
    private int offset = 0;
    private final List<Entry> entities = new ArrayList<>();
    private boolean shuffled = false;
    /**
     * Size above which window drops entries before the requested start; the default effectively
     * disables pruning.
     */
    private int maxSize = Integer.MAX_VALUE;

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    /**
     * Returns the backing list itself; the serializer reads it to store the cached entry ids.
     */
    public List<Entry> getEntities() {
        return entities;
    }

    /**
     * Reset and refill happen under one lock, so other locked methods never see the emptied
     * intermediate state.
     */
    public void replaceEntities(List<Entry> entities, int offset, boolean shuffled) {
        synchronized (this.entities) {
            reset();
            this.entities.addAll(entities);
            this.offset = offset;
            this.shuffled = shuffled;
        }
    }

    public int getOffset() {
        return offset;
    }

    public boolean isShuffled() {
        return shuffled;
    }

    public void setShuffled(boolean shuffled) {
        this.shuffled = shuffled;
    }

    /**
     * Clears all cached entities while holding the lock.
     */
    public void clearAll() {
        synchronized (entities) {
            reset();
        }
    }

    /** Reset this buffer */
    public void reset() {
        // Relies on the caller holding the entity lock, as clearAll and the other methods here do;
        // the shuffled flag is left unchanged.
        entities.clear();
        offset = 0;
    }

    public Window2 window(int start, int count, boolean shuffled) {
        synchronized (entities) {

            // Entries cached under another shuffle order cannot be reused, so the cache empties
            // and adopts the requested order.
            if (shuffled != this.shuffled) {
                BaseApplication.assertFail();
                reset();
                this.shuffled = shuffled;
            }

            // A negative start, or a zero or negative count, yields the empty window (0, 0).
            if (start < 0 || count < 0 || count == 0) {
                BaseApplication.assertCondition(start >= 0 && count >= 0);
                return new Window2(0, 0, shuffled);
            }

            // A start before the block, or past its end leaving a gap, cannot be appended
            // contiguously, so the cache restarts empty at offset 0.
            if (start < offset) {
                reset();
            }

            if (start > offset + entities.size()) {
                reset();
            }

            // Loading begins at the later of the requested start and the first uncached index, so
            // entries already held are not requested again.
            int windowFirst = Math.max(start, offset + entities.size());
            int windowLast = start + count;

            int windowCount = Math.max(0, windowLast - windowFirst);

            // Pruning happens only when more must be loaded and the block exceeds maxSize.
            // Example: offset 0, 50 cached, maxSize 40, start 30, count 30: windowFirst 50,
            // windowLast 60, windowCount 10; entries 0..29 are dropped, offset becomes 30 with 20
            // left, and the window (50, 10) still lines up with offset + size.
            if (windowCount > 0 && start > 0 && start > offset && entities.size() > maxSize) {

                int startIndex = start - offset;
                if (startIndex > entities.size() || startIndex < 0) {
                    BaseApplication.assertFail();
                } else {
                    // Prune cache
                    entities.subList(0, startIndex).clear();
                    offset = start;
                }
            }
            // When windowCount is 0 the requested range is already cached and nothing needs
            // loading.
            return new Window2(windowFirst, windowCount, shuffled);
        }
    }

    /** Append a block of already-loaded entities */
    public void appendEntities(Window2 window, List<Entry> ents) {

        // A mismatched shuffle order replaces the whole block with ents, starting at window.start
        // under the window's order.
        if (window.shuffled != shuffled) {
            BaseApplication.assertFail();
            replaceEntities(ents, window.start, window.shuffled);
        }

        synchronized (entities) {
            // A contiguous window extends the block; otherwise the block is expected to be empty,
            // as after a reset in window, and is replaced so offset becomes window.start.
            if (window.start == offset + entities.size()) {
                // Append entities
                entities.addAll(ents);
            } else {
                // Destroy self & insert replacement
                BaseApplication.assertCondition(entities.isEmpty());
                replaceEntities(ents, window.start, window.shuffled);
            }
        }
    }

    /** Return a slice of this cache's entities */
    public ItemList<Entry> slice(int offset, int limit, boolean isShuffled) {
        synchronized (entities) {

            if (isShuffled != shuffled) {
                BaseApplication.assertFail();
            }

            // asdf is the requested offset relative to the block. Example: block offset 30 holding
            // 20, request offset 40 limit 15: asdf 10, end 25 clamped to 20, returning the 10
            // entries at absolute 40..49.
            int asdf = offset - this.offset;
            if (asdf >= 0 && asdf < entities.size()) {

                int effectiveLimit = asdf + limit;
                if (effectiveLimit > entities.size()) {
                    effectiveLimit = entities.size();
                }
                // Reached only with a negative limit, which puts the end before the start.
                if (asdf > effectiveLimit) {
                    if (BaseApplication.isDebugBuild()) {
                        Logger2.error("MediaQueueItemCache", "get2(): offset=" + offset + ", limit=" + limit + ", isShuffled=" + isShuffled + ", mOffset=" + this.offset + ", mEntities.size()=" + entities.size());
                        BaseApplication.showMessage("MediaQueueItemCache error: see log");
                    }
                    return new ItemList<Entry>();
                }
                return new ItemList<>(entities.subList(asdf, effectiveLimit));
            }
            // A start outside the cached block gives an empty list, logged and shown as a message
            // only in debug builds.
            if (BaseApplication.isDebugBuild()) {
                Logger2.error("MediaQueueItemCache", "get(): offset=" + offset + ", limit=" + limit + ", isShuffled=" + isShuffled + ", mOffset=" + this.offset + ", mEntities.size()=" + entities.size());
                BaseApplication.showMessage("MediaQueueItemCache error: see log");
            }
            return new ItemList<Entry>();
        }
    }

    /**
     * Shuffles in place, then moves first to index 0 if it is present; the offset stays the same.
     */
    public void shuffleWithFirst(Entry first) {
        synchronized (entities) {
            Collections.shuffle(entities);
            if (first != null) {
                if (entities.remove(first)) {
                    entities.add(0, first);
                }
            }
            shuffled = true;
        }
    }

    /**
     * Restores ascending getSecondaryId order and marks the block unshuffled.
     */
    public void sortByRank() {
        synchronized (entities) {
            Collections.sort(entities, new Comparator() {
                @Override
                public int compare(Object arg1, Object arg2) {
                    return compareRank((Entry) arg1, (Entry) arg2);
                }

                public int compareRank(Entry arg1, Entry arg2) {
                    return Long.compare(arg1.getSecondaryId(), arg2.getSecondaryId());
                }
            });
            shuffled = false;
        }
    }

}
