/*
 * Keeps queue items in an ordered list mirrored by an id-to-item map, plus a selected position
 * where -1 means nothing is selected. Every public method except getLastChangeTime synchronizes on
 * the queue, and the private helpers run only inside those methods, so list, map and selection
 * change together. Batch inserts skip ids already in the map, while append and prepend add without
 * checking. After edits the selection is clamped back into range, and notifyChanged stamps
 * lastChangeTime for lock-free polling.
 */
package com.evdelin.queue2;

import android.annotation.SuppressLint;

import com.evdelin.app.BaseApplication;
import com.evdelin.media.model.AudioEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimplePlayQueue implements PlayQueue {

    private final List<QueueItem> items = new ArrayList<>();
    /**
     * Id lookup kept alongside items; dedupe in batch inserts checks this map, not the list.
     */
    @SuppressLint("UseSparseArrays")
    private final Map<Long, QueueItem> itemsById = new HashMap<>();
    /**
     * Written under the lock but read without it, hence volatile.
     */
    private volatile long lastChangeTime;
    /**
     * -1 when nothing is selected; otherwise a position in items.
     */
    private int selectedIndex = -1;

    public synchronized final int size() {
        return items.size();
    }

    public long getLastChangeTime() {
        return lastChangeTime;
    }

    /**
     * Unlike appendAll, this adds without consulting the id map.
     */
    public synchronized final void append(QueueItem item) {
        items.add(item);
        itemsById.put(item.getId(), item);
        notifyChanged("append");
    }

    public synchronized final void appendAll(List<QueueItem> toAppend) {
        // An empty batch returns before touching the queue and records no change.
        if (toAppend.size() < 1) {
            return;
        }
        appendToQueue(toAppend);
    }

    private void appendToQueue(List<QueueItem> items) {
        addAllIfAbsent(this.items, items);
    }

    /**
     * The id map is checked and updated per item, so both items already queued and repeats within
     * the same batch are skipped. A change is recorded whenever the batch is non-empty, even if
     * every item was skipped.
     */
    private void addAllIfAbsent(List<QueueItem> list, List<QueueItem> items) {
        for (QueueItem item : items) {
            if (!itemsById.containsKey(item.getId())) {
                itemsById.put(item.getId(), item);
                list.add(item);
            }
        }
        if (items.size() > 0) {
            notifyChanged("append_nosync");
        }
    }

    public synchronized final void addAfterSelection(List<QueueItem> items) {
        if (items.size() < 1) {
            return;
        }

        // New items go right after the selection. With nothing selected (-1) this is position 0,
        // so the whole queue is the tail. Example: 5 items with selection 2 take the sublist 3..5,
        // append the new items to it and shuffle that tail, leaving items 0..2 in place.
        int index = selectedIndex + 1;
        if (index < 0) {
            BaseApplication.assertFail();
            Collections.shuffle(items);
            appendToQueue(items);
        } else if (index >= this.items.size()) {
            // With the selection on the last item or an empty queue, the caller's list is shuffled
            // in place and appended.
            Collections.shuffle(items);
            appendToQueue(items);
        } else {
            List<QueueItem> src = this.items;
            int size = src.size();
            // subList is a view, so adding to it and shuffling it change the queue itself.
            List<QueueItem> list = src.subList(index, size);
            addAllIfAbsent(list, items);
            Collections.shuffle(list);
        }
        reapplySelection();
    }

    /**
     * The current item is taken out, the rest of keep is appended with id dedupe, the whole queue
     * is shuffled, and the current item goes back at position 0 and is selected. Example: keep [a,
     * b, c] with current b appends a and c, shuffles, puts b first, and leaves keep as [a, c, b].
     */
    public synchronized final void appendAndShuffle(List<QueueItem> keep, QueueItem currentItem) {
        keep.remove(currentItem);
        itemsById.remove(currentItem.getId());
        items.remove(currentItem);

        appendToQueue(keep);
        Collections.shuffle(items);
        itemsById.put(currentItem.getId(), currentItem);
        items.add(0, currentItem); // Place the currently-running item as the first item in the shuffled list.
        selectedIndex = 0;

        keep.add(currentItem);
        reapplySelection();
        notifyChanged("appendAndShuffle");
    }

    public synchronized final List<QueueItem> getItems() {
        // Returns a copy, so callers can iterate or change it without holding the lock or
        // affecting the queue.
        List<QueueItem> res = new ArrayList<>(items.size());
        res.addAll(items);
        return res;
    }

    public synchronized final List<AudioEntry> getTracks() {
        List<AudioEntry> res = new ArrayList<>();
        for (QueueItem item : items) {
            res.add(item.getTrack());
        }
        return res;
    }

    public synchronized final QueueItem getSelectedItem() {
        return getItem(selectedIndex);
    }

    public synchronized final QueueItem getItemById(long trackIndex) {
        return itemsById.get(trackIndex);
    }

    public synchronized final QueueItem getItem(int queueIndex) {
        // Out-of-range positions, including -1, give null rather than throwing; getSelectedItem
        // relies on this when nothing is selected.
        if (queueIndex < 0 || queueIndex >= items.size()) {
            return null;
        }
        return items.get(queueIndex);
    }

    public synchronized final QueueItem findItemByUri(String url) {
        if (url == null || url.isEmpty()) return null;
        final int len = items.size();
        for (int i = 0; i < len; i++) {
            // Matches the stream source URI, not the track's getUrl; items without a source never
            // match.
            if (url.equals(items.get(i).getSourceUri())) {
                return items.get(i);
            }
        }
        return null;
    }

    public synchronized final void clear() {
        items.clear();
        itemsById.clear();
        this.selectedIndex = -1;
        notifyChanged("clear");
    }

    public synchronized final int indexOfId(long id) {
        // Linear scan; when nothing matches, index ends equal to size and -1 is returned.
        int index = 0;
        for (QueueItem item : items) {
            if (item.getId() == id) break;
            index++;
        }
        return index < items.size() ? index : -1;
    }

    public synchronized final void prepend(QueueItem breadcrumb) {
        items.add(0, breadcrumb);
        itemsById.put(breadcrumb.getId(), breadcrumb);
        notifyChanged("addItemToStart");
    }

    public synchronized final void removeItem(QueueItem queueItem) {
        removeById(queueItem.getId());
    }

    public synchronized final void moveItem(QueueItem queueItem, int index) {
        // Found by equals, not by id.
        int oldIndex = items.indexOf(queueItem);
        if (oldIndex < 0) {
            BaseApplication.assertFail();
            return;
        }
        if (index == oldIndex) {
            return;
        }

        // The selected item is remembered so the selection follows it by id. Example: [a, b, c, d]
        // with b selected (1); moving d to 0 gives [d, a, b, c] and the selection becomes 2.
        QueueItem selectedItem = getCurrentItem();
        items.remove(oldIndex);

        if (index >= 0 && index <= items.size()) {
            items.add(index, queueItem);
        } else {
            BaseApplication.assertFail();
        }

        if (selectedItem != null) {
            long selectedId = selectedItem.getId();
            int currentIndex = indexOfId(selectedId); // may have changed index
            clampSelectedIndex(currentIndex);
        }
        notifyChanged("move");
    }

    public synchronized final void removeById(long queueId) {
        int itemIndex;
        // Works on a local copy of the selection and writes it back once.
        int selectedIndex = this.selectedIndex;
        itemsById.remove(queueId);
        itemIndex = indexOfId(queueId);
        if (itemIndex >= 0 && itemIndex < items.size()) {
            items.remove(itemIndex);
            // Removing the selected item keeps its position, which now names the next item, steps
            // back one if it was last, or gives -1 if the queue emptied; removing an earlier item
            // shifts the selection down. Example: [a, b, c] with c selected (2); removing a gives
            // selection 1, and removing c also gives 1.
            if (selectedIndex == itemIndex) {
                if (items.size() <= 0) {
                    selectedIndex = -1;
                } else if (selectedIndex >= items.size()) {
                    selectedIndex--;
                }
            } else if (selectedIndex != 0 && itemIndex < selectedIndex) {
                selectedIndex--;
            }
            if (selectedIndex < -1 || selectedIndex >= items.size()) {
                BaseApplication.assertFail();
                selectedIndex = -1;
            }
        }
        this.selectedIndex = selectedIndex;
        reapplySelection();
        notifyChanged("removeByItemId");
    }

    public synchronized final int getSelectedIndex() {
        return selectedIndex;
    }

    public synchronized final int setSelectedIndex(int selectedIndex) {
        return clampSelectedIndex(selectedIndex);
    }

    private int clampSelectedIndex(int selectedIndex) {
        // A negative request or an empty queue clears the selection and records a change
        // unconditionally; otherwise the request is capped at the last position and a change is
        // recorded only if the value moved. Example: with 3 items, a request of 7 becomes 2.
        if (items.size() <= 0 || selectedIndex < 0) {
            this.selectedIndex = -1;
            notifyChanged("setSelectedItemIndex_NoSync (1)");
        } else {
            selectedIndex = Math.min(selectedIndex, size() - 1);
            if (selectedIndex != this.selectedIndex) {
                this.selectedIndex = selectedIndex;
                notifyChanged("setSelectedItemIndex_NoSync (2)");
            }
        }
        return this.selectedIndex;
    }

    /**
     * Re-clamps the current value after edits that may have shrunk the queue.
     */
    private void reapplySelection() {
        clampSelectedIndex(selectedIndex);
    }

    public synchronized final void ensureSelection() {
        // An empty queue clears the selection, and a queue with no selection selects the first
        // item; an existing selection is only clamped.
        if (items.size() < 1) {
            this.selectedIndex = -1;
            notifyChanged("ensureSomethingIsSelected");
        } else if (this.selectedIndex < 0) {
            this.selectedIndex = 0;
            notifyChanged("ensureSomethingIsSelected");
        }
        reapplySelection();
    }

    public synchronized final QueueItem getCurrentItem() {
        if (selectedIndex >= 0 && selectedIndex < items.size()) {
            return items.get(selectedIndex);
        }
        return null;
    }

    public synchronized final QueueItem selectItemById(long queueId) {
        int index = indexOfId(queueId);
        // An unknown id returns null and leaves the selection unchanged.
        if (index < 0) {
            return null;
        }
        QueueItem item = getItem(index);
        if (item == null) {
            return null;
        }
        if (selectedIndex != index) {
            selectedIndex = index;
            notifyChanged("selectByQueueAudioTrackId");
        }
        return item;
    }

    public synchronized final void removeFromStart(int count) {
        int delta = 0;
        // Only items before the selection are removed: the loop stops once the selection is 0 or
        // -1, so the selected item and those after it stay. Each removal goes through removeById,
        // which shifts the selection down by one. Example: selection 3 and count 5 remove three
        // items and end with selection 0.
        while (count-- > 0) {
            if (getSelectedIndex() > 0 && size() > 0) {
                QueueItem head = getItem(0);
                if (head != null) {
                    removeItem(head);
                    delta++;
                }
            } else {
                break;
            }
        }
        if (delta > 0) {
            notifyChanged("safeTrimItemsFromStartOfQueue");
        }
    }

    /**
     * Only the timestamp is updated; the label is not used here.
     */
    private void notifyChanged(String what) {
        lastChangeTime = System.currentTimeMillis();
    }

}
