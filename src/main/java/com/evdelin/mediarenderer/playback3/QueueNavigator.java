/*
 * Static helpers that answer queue-position questions and move the selection in the shared
 * PlayerController's current queue. The queries read the controller's current index and queue size
 * on each call. The select methods compute a target index, hand it to setRepeatMode and then call
 * notifyChanged with the given renderer. getNextIndex holds the wrap-around rule that hasNext,
 * getNextItem and selectNext share.
 */
package com.evdelin.mediarenderer.playback3;

import com.evdelin.media.model.AudioEntry;
import com.evdelin.mediarenderer.playback2.RendererBase;
import com.evdelin.queue.PlayerController;
import com.evdelin.queue2.PlayQueue;
import com.evdelin.queue2.QueueItem;

public class QueueNavigator {

    public static boolean isQueueEmpty() {
        return PlayerController.getInstance().getCurrentQueue().size() == 0;
    }

    /**
     * A negative current index counts as the end. Otherwise the last position is the end: with
     * size 3, index 2 gives true and index 1 gives false; an empty queue at index 0 also gives
     * true, since 0 >= -1.
     */
    public static boolean isAtEnd() {
        PlayerController controller = PlayerController.getInstance();
        int currentIndex = controller.getCurrentIndex();
        if (currentIndex < 0) {
            return true;
        }
        return currentIndex >= controller.getQueueSize() - 1;
    }

    public static void notifyChanged(RendererBase renderer) {
    }

    public static QueueItem getCurrentItem() {
        return PlayerController.getInstance().getNextSong();
    }

    public static AudioEntry getCurrentTrack() {
        return PlayerController.getInstance().getCurrentCollection();
    }


    /**
     * False for a negative index or an empty queue; otherwise false only when getNextIndex gives
     * -1, which with repeat on cannot happen for a non-empty queue.
     */
    public static boolean hasNext() {
        int currentIndex = PlayerController.getInstance().getCurrentIndex();
        PlayQueue currentQueue = PlayerController.getInstance().getCurrentQueue();
        return currentIndex >= 0 && currentQueue.size() > 0 && getNextIndex() >= 0;
    }

    /**
     * Null when getNextIndex gives -1; with repeat on, the item after the last one is the first.
     */
    public static QueueItem getNextItem() {
        int nextIndex = getNextIndex();
        if (nextIndex >= 0) {
            return PlayerController.getInstance().getSongAt(nextIndex);
        }
        return null;
    }

    /**
     * Returns -1 for an empty queue, or when stepping past the end while isRepeat() is false.
     * Otherwise past the end wraps to 0: size 3, index 2 gives 0. An index of -1 gives 0.
     */
    private static int getNextIndex() {
        PlayerController controller = PlayerController.getInstance();
        int currentIndex = controller.getCurrentIndex();
        PlayQueue currentQueue = controller.getCurrentQueue();

        if (currentQueue.size() <= 0) {
            return -1;
        }

        int nextIndex = currentIndex + 1;
        if (nextIndex >= currentQueue.size()) {
            // Past the end: only wrap around when the controller allows it
            if (!controller.isRepeat()) {
                return -1;
            }
        }

        // This is only reached past the end when isRepeat() returned true, so the index wraps to
        // the start.
        if (nextIndex >= currentQueue.size()) {
            nextIndex = 0;
        }

        return nextIndex;
    }

    /**
     * Passes index 0 to setRepeatMode; an empty queue returns false and leaves the controller
     * untouched.
     */
    public static boolean selectFirst(RendererBase renderer) {
        if (isQueueEmpty()) {
            return false;
        }

        PlayerController.getInstance().setRepeatMode(0);

        notifyChanged(renderer);
        return true;
    }

    /**
     * With no next index, for example at item 3 of 3 with repeat off, the controller is left as it
     * is and false is returned, but the renderer is still notified.
     */
    public static boolean selectNext(RendererBase renderer) {
        int nextIndex = getNextIndex();

        if (nextIndex >= 0) {
            PlayerController.getInstance().setRepeatMode(nextIndex);
            notifyChanged(renderer);
            return true;
        }

        notifyChanged(renderer);
        return false;
    }

    /**
     * Never wraps: index 0 stays at 0 and -1 becomes 0, so only an empty queue returns false.
     */
    public static boolean selectPrevious(RendererBase renderer) {
        PlayerController controller = PlayerController.getInstance();
        int currentIndex = controller.getCurrentIndex();
        PlayQueue currentQueue = controller.getCurrentQueue();

        if (currentQueue.size() <= 0) {
            notifyChanged(renderer);
            return false;
        }

        int newIndex = currentIndex - 1;
        if (newIndex < 0) {
            newIndex = 0;
        }
        controller.setRepeatMode(newIndex);
        notifyChanged(renderer);
        return true;
    }

    /**
     * Compares targetUri with each track's getUniqueId and selects the first match by its
     * position; with no match the selection is left unchanged, and the renderer is notified either
     * way.
     */
    public static void selectByUri(String targetUri, RendererBase renderer) {
        PlayerController controller = PlayerController.getInstance();
        int selectIndex = 0;
        for (AudioEntry track : controller.getCurrentQueue().getTracks()) {
            if (track.getUniqueId().equals(targetUri)) {
                controller.setRepeatMode(selectIndex);
                break;
            }
            selectIndex ++;
        }

        notifyChanged(renderer);
    }

    /**
     * Only looks the item up and returns it; setRepeatMode is not called here.
     */
    public static QueueItem selectById(long queueItemId, RendererBase renderer) {
        PlayerController controller = PlayerController.getInstance();
        QueueItem playQueueItem = controller.getQueueById(queueItemId);

        notifyChanged(renderer);

        return playQueueItem;
    }
}
