/*
 * Describes a browsable entry that pages results from a browse source into a queue-item cache. The
 * contract covers load coordination, where waitForLoad precedes markLoaded; shuffle state through
 * setActive; a paging offset and generator; and the result count kept as the index.
 */
package com.evdelin.queue2;

import com.evdelin.browse.BrowseSource;
import com.evdelin.media.model.ContainerEntry;
import com.evdelin.queue.MediaQueueItemCache;
import com.evdelin.util.ItemList;
import com.evdelin.util2.SeededRandom;

public interface BrowseNode extends Entry {

    boolean isLoading();

    void markLoaded();

    void waitForLoad() throws InterruptedException;

    String getDisplayName();

    BrowseType getBrowseType();

    boolean isActive();

    void setActive(boolean active);

    int getOffset();

    void setOffset(int offset);

    int getIndex();

    void setIndex(int index);

    SeededRandom.Generator getPaging();

    void setPaging(SeededRandom.Generator paging);

    ItemList<Entry> getEntries();

    void setEntries(ItemList<Entry> entries);

    void setCurrentItem(QueueItem queueItem);

    QueueItem getCurrentItem();

    int getRequestedIndex();

    void setRequestedIndex(int requestedIndex);

    ContainerEntry getSource();

    BrowseSource getClient();

    boolean canLoadTracks();

    boolean isRefreshing();

    void setRefreshing(boolean refresh);

    MediaQueueItemCache getBuffer();

    boolean isExhausted();

    boolean isContainer();

    boolean isFullyLoaded();

    void reset();

    int getProgress();

    /**
     * In BrowseNodeImpl, ITEM is never a container, DESCENDENT_TRACKS is one only when tracks can
     * load, and the search types and CHILD_ENTITIES always are.
     */
    enum BrowseType {
        CHILD_ENTITIES,
        DESCENDENT_TRACKS,
        ITEM,
        SEARCH_ALBUMS, SEARCH_ARTISTS, SEARCH_TRACKS;
    }
}
