package com.evdelin.queue;

import com.evdelin.queue2.QueueItem;
import com.evdelin.util2.ThreadUtils;

public class QueueCleaner {

    /**
     * Clears the playback token of every item in the current queue except the given one.
     * When called on the main thread, the work is done in the background.
     *
     * @param selectedItem The queue item to leave unchanged, or null
     */
    public static void clearOthers(final QueueItem selectedItem) {
        if (ThreadUtils.isMainThread()) {
            ThreadUtils.executeBackground(
                new Runnable() {
                    @Override
                    public void run() {
                        clearOthersInThread(selectedItem);
                    }
                }
            );

        } else {
            clearOthersInThread(selectedItem);
        }
    }

    /**
     * Clears the playback token of every item in the current queue except the given one,
     * in the calling thread.
     *
     * @param selectedItem The queue item to leave unchanged, or null
     */
    public static void clearOthersInThread(final QueueItem selectedItem) {
        for (QueueItem queueItem : PlayerController.getInstance().getCurrentQueue().getItems()) {
            // The check compares by identity, so an equal but distinct item is still cleared. A
            // null selection clears every item.
            if ((selectedItem != null) && selectedItem == queueItem) {
                continue;
            }
            // The cast makes the null argument select the String overload of setPlaybackToken.
            queueItem.setPlaybackToken((String) null);
        }
    }

}
