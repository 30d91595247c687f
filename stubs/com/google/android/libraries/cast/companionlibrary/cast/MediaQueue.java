// Stand-in for the Cast Companion Library's MediaQueue (the library is not served): a snapshot of
// the device's queue as its last status reported it.
package com.google.android.libraries.cast.companionlibrary.cast;

import com.google.android.gms.cast.MediaQueueItem;

import java.util.List;

public class MediaQueue {
    private final List<MediaQueueItem> queueItems;
    private final MediaQueueItem currentItem;
    private final int repeatMode;

    public MediaQueue(List<MediaQueueItem> queueItems, MediaQueueItem currentItem, int repeatMode) {
        this.queueItems = queueItems;
        this.currentItem = currentItem;
        this.repeatMode = repeatMode;
    }

    public List<MediaQueueItem> getQueueItems() {
        return queueItems;
    }

    public MediaQueueItem getCurrentItem() {
        return currentItem;
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    public int getCount() {
        return queueItems == null ? 0 : queueItems.size();
    }

    public int getCurrentItemPosition() {
        return queueItems == null || currentItem == null ? -1 : queueItems.indexOf(currentItem);
    }
}
