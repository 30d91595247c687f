/*
 * Tracks the loading, paging and shuffle state of one browsed container: the container and browse
 * client it came from, a cache of up to 50 queue items, the current entry list and the item being
 * played. The index field serves as the total result count: isFullyLoaded compares the cache size
 * with it, isExhausted compares offset with it, and setIndex sizes the paging generator from it. A
 * loader calls waitForLoad, which installs a one-shot latch, before fetching, and markLoaded,
 * which releases it, when done. setActive toggles shuffle and either reorders a complete cache in
 * place or clears it and swaps in a saved count.
 */
package com.evdelin.queue.impl;

import com.evdelin.app.BaseApplication;
import com.evdelin.browse.BrowseSource;
import com.evdelin.media.model.ContainerEntry;
import com.evdelin.queue.MediaQueueItemCache;
import com.evdelin.queue2.BaseEntry;
import com.evdelin.queue2.BrowseNode;
import com.evdelin.queue2.Entry;
import com.evdelin.queue2.QueueItem;
import com.evdelin.util.ItemList;
import com.evdelin.util2.SeededRandom;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class BrowseNodeImpl extends BaseEntry implements BrowseNode {

    // Members:
    private ContainerEntry source;
    /**
     * Browse client; canLoadTracks asks it whether it is active and offers an overflow menu.
     */
    private BrowseSource client;
    /**
     * Cache of loaded queue items; its own offset and entity count decide isFullyLoaded, and
     * setActive keeps its shuffled flag in step with active.
     */
    private MediaQueueItemCache buffer;
    private ItemList<Entry> entries;
    private QueueItem currentItem;

    // Paging info:
    private int index = -1;
    private int savedIndex = -1;     // In case user needs to jump back to last shuffle state.
    private int alternateIndex = -1; // In case user needs to jump back to last shuffle state.
    /**
     * Position reached while paging through the results; reset to 0 whenever shuffle is toggled.
     */
    private int offset = 0;
    /**
     * Null until set from outside; cleared on each shuffle toggle and rebuilt by setIndex when the
     * count grows past its size.
     */
    private SeededRandom.Generator paging;

    /**
     * Reset to 0 when setActive clears the cache of a partly loaded node.
     */
    private int progress = 0;
    private int requestedIndex = -1;

    // Flags:
    private boolean active = false;
    /**
     * While true, isFullyLoaded reports false even if the cache looks complete.
     */
    private boolean refreshing = false;

    // Loading rendezvous:
    private CountDownLatch loadLatch;

    private BrowseType type;

    /**
     * The name goes to BaseEntry, which also assigns the id; the cache is capped at 50 items from
     * the start.
     */
    public BrowseNodeImpl(BrowseSource client, ContainerEntry source, String parsingResultName, BrowseType type) {
        super(parsingResultName);
        this.client = client;
        this.source = source;
        this.type = type;
        this.buffer = new MediaQueueItemCache();
        this.buffer.setMaxSize(50);
    }

    @Override
    public void reset() {
        // Clears loaded content only; index, offset, paging and shuffle state are kept across a
        // reset.
        buffer.clearAll();
        entries = null;
        currentItem = null;
    }

    @Override
    public ContainerEntry getSource() {
        return source;
    }

    @Override
    public String getDisplayName() {
        return getName();
    }

    @Override
    public void markLoaded() {
        // Calling markLoaded with no load in progress is treated as a programming error and does
        // nothing else.
        if (loadLatch == null) {
            BaseApplication.assertFail();
            return;
        }
        // Clearing the field before releasing the latch means isLoading already reports false by
        // the time any waiter wakes.
        CountDownLatch latch = loadLatch;
        loadLatch = null;
        latch.countDown();
    }

    @Override
    public synchronized void waitForLoad() throws InterruptedException {
        // A pending latch means another load is in progress, so this call blocks until it is
        // marked loaded or the wait times out (30 minutes in debug builds, 30 seconds otherwise);
        // the await result is ignored, so a timeout proceeds as if loaded.
        if (loadLatch != null) {
            CountDownLatch latch = loadLatch;
            try {
                if (BaseApplication.isDebugBuild()) {
                    latch.await(30, TimeUnit.MINUTES);
                } else {
                    latch.await(30, TimeUnit.SECONDS);
                }
            } catch (InterruptedException ie) {
                // On interrupt the pending latch is dropped and no new one is installed, so the
                // node stops reporting that it is loading.
                loadLatch = null;
                throw ie;
            }
        }
        // Installing a fresh latch claims the load for this caller; isLoading stays true until the
        // matching markLoaded.
        loadLatch = new CountDownLatch(1);
    }

    @Override
    public boolean isLoading() {
        return (loadLatch != null);
    }

    @Override
    public BrowseType getBrowseType() {
        return type;
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public void setIndex(int index) {
        // Only a change to an already known count matters, so the first assignment from -1 leaves
        // the generator alone. A generator is replaced only when the count grows beyond its size:
        // with a size-20 generator, setIndex(25) builds a new one of size 25, while setIndex(15)
        // keeps the old one.
        if ((this.index > -1) && index != this.index) {
            // Total item count is changing. Reset the paging generator.
            if (paging != null && index > paging.getSize()) {
                paging = new SeededRandom.Generator(index);
            }
        }
        this.index = index;
    }

    @Override
    public SeededRandom.Generator getPaging() {
        return paging;
    }

    @Override
    public void setPaging(SeededRandom.Generator paging) {
        this.paging = paging;
    }

    @Override
    public int getOffset() {
        return offset;
    }

    @Override
    public void setOffset(int offset) {
        this.offset = offset;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void setActive(boolean active) {
        // The previous state decides below which saved count is restored.
        boolean oldActive = this.active;

        // If the shuffle state has changed, reinitialize the paging/sequence objects.
        if (active != this.active) {
            paging = null;
            offset = 0;
        }
        this.active = active;

        // Bring the buffer's shuffle state in line with the new state:
        if (buffer.isShuffled() != this.active) {
            // A complete cache can be reordered without reloading: shuffling keeps currentItem
            // first, and unshuffling restores rank order.
            if (isFullyLoaded()) {
                // Shuffle or unshuffle in place:
                if (active) {
                    buffer.shuffleWithFirst(currentItem);
                } else {
                    buffer.sortByRank();
                }
                BaseApplication.assertCondition(buffer.isShuffled() == active);
            } else {
                // Our queue is not completely loaded.
                // Keep track of the last good index, if possible.
                getBuffer().clearAll();
                // Containers keep their count; other nodes keep shuffled and unshuffled counts
                // apart. Example: inactive with index 40 and alternateIndex -1, turning shuffle on
                // stores 40 in savedIndex and sets index to -1, so isFullyLoaded is false until a
                // new count arrives; turning it off later moves the shuffled count to
                // alternateIndex and restores 40.
                if (!isContainer()) {
                    if (oldActive) {
                        BaseApplication.assertCondition(!this.active); // Previous state was active.
                        alternateIndex = index;
                        index = savedIndex;
                    } else {
                        savedIndex = index;
                        index = alternateIndex;
                    }
                }
                // Flags the emptied cache with the new state, so buffer.isShuffled() matches
                // active after both branches.
                buffer.setShuffled(this.active);
                progress = 0;
            }
        }
    }

    @Override
    public ItemList<Entry> getEntries() {
        return entries;
    }

    @Override
    public void setEntries(ItemList<Entry> items) {
        if (items != null) {
            this.entries = items;
        } else {
            this.entries = null;
        }
    }

    @Override
    public QueueItem getCurrentItem() {
        return currentItem;
    }

    @Override
    public void setCurrentItem(QueueItem item) {
        currentItem = item;
    }

    @Override
    public int getRequestedIndex() {
        return requestedIndex;
    }

    @Override
    public void setRequestedIndex(int index) {
        requestedIndex = index;
    }

    @Override
    public BrowseSource getClient() {
        return client;
    }

    @Override
    public boolean canLoadTracks() {
        // True only when the client is active, offers an overflow menu and the source container is
        // expandable.
        if (client.isActive() && client.hasOverflowMenu()) {
            return source.isExpandable();
        }
        return false;
    }

    @Override
    public boolean isRefreshing() {
        return refreshing;
    }

    @Override
    public void setRefreshing(boolean refresh) {
        refreshing = refresh;
    }

    @Override
    public MediaQueueItemCache getBuffer() {
        return buffer;
    }

    public boolean isExhausted() {
        // False while the count is unknown (-1); with index 10, an offset of 10 means every result
        // has been paged.
        return index >= 0 && offset >= index;
    }

    public boolean isContainer() {
        // DESCENDENT_TRACKS counts as a container only when tracks can be loaded; a value not
        // listed here asserts and returns false.
        switch (type) {
            case ITEM:
                return false;
            case CHILD_ENTITIES:
                return true;
            case DESCENDENT_TRACKS:
                return canLoadTracks();
            case SEARCH_TRACKS:
            case SEARCH_ARTISTS:
            case SEARCH_ALBUMS:
                return true;
        }
        BaseApplication.assertFail();
        return false;
    }

    @Override
    public boolean isFullyLoaded() {
        if (getIndex() < 0) return false;   // We don't have an index yet.
        if (isRefreshing()) return false;
        // This will be true when the buffer has paged through the complete result set of available entries.
        return (buffer.getOffset() == 0) && (buffer.getEntities().size() == getIndex());
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getSavedIndex() {
        return savedIndex;
    }

    public void setSavedIndex(int savedIndex) {
        this.savedIndex = savedIndex;
    }

    public int getAlternateIndex() {
        return alternateIndex;
    }

    public void setAlternateIndex(int alternateIndex) {
        this.alternateIndex = alternateIndex;
    }

}
