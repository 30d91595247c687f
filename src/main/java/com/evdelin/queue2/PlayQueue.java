/*
 * Ordered queue of QueueItems with a selected position, lookup by index, id or stream URI, and
 * edits that append, prepend, move, remove, trim or shuffle. getLastChangeTime gives the time of
 * the latest recorded edit so callers can poll for changes.
 */
package com.evdelin.queue2;

import com.evdelin.media.model.AudioEntry;

import java.util.List;

public interface PlayQueue {
    int size();

    QueueItem getItem(int queueIndex);

    QueueItem getItemById(long queueId);

    QueueItem findItemByUri(String playbackUrl);

    void append(QueueItem item);

    void moveItem(QueueItem queueItem, int newIndex);

    void appendAll(List<QueueItem> items);

    /**
     * In SimplePlayQueue the given item ends up first in the shuffled queue and selected.
     */
    void appendAndShuffle(List<QueueItem> keep, QueueItem currentPlaybackItemId);

    int setSelectedIndex(int queueIndex);

    int indexOfId(long queueId);

    List<QueueItem> getItems();

    void prepend(QueueItem breadcrumb);

    void addAfterSelection(List<QueueItem> toAdd);

    long getLastChangeTime();

    QueueItem selectItemById(long queueId);

    void removeFromStart(int count);

    void removeItem(QueueItem queueItem);

    List<AudioEntry> getTracks();

    QueueItem getSelectedItem();

    void clear();

    int getSelectedIndex();

    void ensureSelection();
}
