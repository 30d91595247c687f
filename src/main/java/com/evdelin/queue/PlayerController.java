/*
 * An abstract API for a playback queue and the player that drives it: filling the queue from a
 * BrowseNode, reading songs and queues, moving through them, and setting shuffle and repeat.
 * getInstance creates the shared PlaybackQueueManager lazily and calls its start() once, so
 * callers reach the queue through that single object. Progress of queue operations is reported
 * through QueueCallback. Changes to the queue and its songs are pushed to each registered
 * QueueListener.
 */
package com.evdelin.queue;

import android.content.Context;
import android.support.v4.media.session.MediaControllerCompat;

import com.evdelin.media.model.AudioEntry;
import com.evdelin.queue2.BrowseNode;
import com.evdelin.queue2.PlayQueue;
import com.evdelin.queue2.QueueItem;
import com.evdelin.util2.Callbacks;

import java.util.List;

/**
 * Access to the playback queue; {@link #getInstance()} returns the shared implementation.
 */
public abstract class PlayerController {
    /**
     * Null until the first getInstance call; nothing in this class sets it back to null.
     */
    private static PlayerController instance;

    /**
     * Only the first call builds the manager and starts it, and every later call returns that same
     * object.
     */
    public static PlayerController getInstance() {
        if (instance == null) {
            // The cast is needed because start() is declared on PlaybackQueueManager, not on this
            // abstract class.
            instance = new PlaybackQueueManager();
            ((PlaybackQueueManager) instance).start();
        }
        return instance;
    }

    /**
     * Passed to playQueue and to the boolean addToQueue, and handed back to listeners as the
     * resumeAction of onQueueChanged.
     */
    public enum PlayAction {
        NONE,
        PLAYFIRST,
        PLAYSELECTED,
        STOP
    }

    public enum AddMode {
        APPEND,
        REPLACE,
        NEXT
    }

    /**
     * The outcome arrives through the given QueueCallback rather than as a return value.
     */
    public abstract void playQueue(Context context, BrowseNode node, PlayAction action, boolean isShuffle, QueueCallback callback);

    /**
     * QueueHelper.ToastQueueCallback implements this and treats onComplete, onCancelled, onError
     * and onFull as final: each one drops its context, while onStarted does not.
     */
    public interface QueueCallback {
        void onStarted();

        /**
         * Receives the resulting tracks and queues as two separate lists, and the toast
         * implementation reads the size of each.
         */
        void onComplete(List<QueueItem> tracks, List<BrowseNode> queues);

        void onCancelled();

        void onError(String errorMessage);

        void onFull();
    }

    public abstract void connect(Context context);

    public abstract void addListener(QueueListener listener);

    public abstract void addToQueue(Context context, BrowseNode node, QueueCallback callback);

    public abstract boolean addToQueue(Context context, PlayAction action, QueueCallback callback);

    public abstract boolean toggleRepeat();

    public abstract boolean isRepeat();

    public abstract boolean toggleShuffle(Context context, MediaControllerCompat controller);

    public abstract void unbindSession(Context context, MediaControllerCompat controller);

    public abstract void removeListener(QueueListener listener);

    public abstract QueueItem getSongById(long id);

    public abstract QueueItem getSongByIds(String key, String key2);

    public abstract QueueItem getSongByMediaId(String trackId);

    public abstract QueueItem getSongAt(int index);

    public abstract QueueItem getQueueById(long id);

    public abstract boolean isShuffle();

    public abstract boolean isFull();

    public abstract boolean hasNext();

    public abstract boolean hasPrevious();

    public abstract void skipNext();

    public abstract void stop();

    public abstract boolean isLoading();

    public abstract void pause();

    public abstract void play();

    public abstract void insertSongAt(QueueItem entry, int index, QueueListener listener);

    public abstract void appendSong(QueueItem entry, QueueListener listener);

    public abstract void insertItemAt(BrowseNode item, int index, QueueListener listener);

    public abstract void appendItem(BrowseNode entry, QueueListener listener);

    public abstract List<BrowseNode> getSongs();

    public abstract PlayQueue getCurrentQueue();

    public abstract List<AudioEntry> getCollections();

    /**
     * Registered through addListener and removed through removeListener. The insert and append
     * methods also take one as a parameter.
     */
    public interface QueueListener {
        void onQueueChanged(PlayQueue queue, PlayAction resumeAction);

        void onSongsChanged(List<BrowseNode> songs);
    }

    public abstract AudioEntry getCurrentCollection();

    public abstract void setRepeatMode(int repeatMode);

    public abstract int getRepeatMode();

    public abstract int getQueueSize();

    public abstract QueueItem getNextSong();

    public abstract void setShuffle(boolean shuffle);

    public abstract void setModes(boolean shuffle, boolean repeat);

    public abstract boolean isBuffering();

    public abstract int getCurrentIndex();

    public abstract void setCompletionCallback(Callbacks.CompletionCallback callback);

    public abstract boolean hasQueuedContainers();
}
