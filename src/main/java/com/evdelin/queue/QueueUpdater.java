package com.evdelin.queue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.evdelin.app.BaseApplication;
import com.evdelin.browse.BrowseSource;
import com.evdelin.h.loaders.EntryCursorBase;
import com.evdelin.media.model.AudioEntry;
import com.evdelin.media.model.ContainerEntry;
import com.evdelin.media.model.MediaNode;
import com.evdelin.queue2.BrowseNode;
import com.evdelin.queue2.Entry;
import com.evdelin.queue.impl.RootNode;
import com.evdelin.util.ItemList;
import com.evdelin.util2.Callbacks;
import com.evdelin.util2.Logger2;

import java.util.ArrayList;
import java.util.List;

/**
 * Populates the queue from the server.
 */
@SuppressWarnings("ConstantConditions")
public class QueueUpdater extends Handler {

    private final static String TAG = "g";

    private final static boolean debug = BaseApplication.isDebugBuild();

    private static final int MSG_STOP_PLAYBACK = 1;

    /**
     * Due uptime of the pending MSG_STOP_PLAYBACK. It is static, so every instance shares it. It
     * starts at Long.MAX_VALUE and is only compared while a message is pending.
     */
    private static long scheduledUptime = Long.MAX_VALUE;

    public QueueUpdater(Looper queueMessageSink) {
        super(queueMessageSink);
    }

    /**
     * When true, updates are posted to this handler's looper; when false, they run in the caller's
     * thread. Nothing in this class changes it.
     */
    private boolean async = true;

    /**
     * Update the queue with items from the given container, on this handler's thread when
     * processing is asynchronous.
     *
     * @param container the container whose items are added to the PlaybackQueueManager
     */
    public void updateQueue(final Context context, final PlaybackQueueManager queue,
                            final BrowseNode container, final PlayerController.AddMode addMode,
                            final PlayerController.PlayAction playAction,
                            final PlayerController.QueueCallback callback) {
        // Posting moves the blocking waitForLoad() and the server fetch onto this handler's looper
        // instead of the calling thread.
        if (async) {
            post(new Runnable() {
                @Override
                public void run() {
                    updateQueueInCurrentThread2(context, queue, container, addMode, playAction, callback);
                }
            });
        } else {
            updateQueueInCurrentThread2(context, queue, container, addMode, playAction, callback);
        }
    }

    /**
     * Update the meta data for a container without changing it's position in the queue
     *
     * @param container The container
     * @param callback  The completion callback
     */
    public void updateContainerCount(final Context context, final PlaybackQueueManager queue,
                                     final BrowseNode container, final Callbacks.CompletionCallback callback) {
        if (async) {
            post(new Runnable() {
                @Override
                public void run() {
                    updateContainerCountInCurrentThread2(context, queue, container, callback);
                }
            });
        } else {
            updateContainerCountInCurrentThread2(context, queue, container, callback);
        }
    }

    /**
     * Update the queue with items from a QueueContainerItem, in the calling thread.
     *
     * @param context   The application context
     * @param queue     The PlaybackQueueManager object
     * @param callback  The completion callback
     * @param container The container items that are to be added to the PlaybackQueueManager
     */
    public void updateQueueInCurrentThread2(Context context, PlaybackQueueManager queue, BrowseNode container,
                                            PlayerController.AddMode addMode, PlayerController.PlayAction playAction,
                                            PlayerController.QueueCallback callback) {

        if (debug) Logger2.verbose(TAG, "Entered updateQueueInCurrentThread(): desc=" + container.getDisplayName());
        if (debug) Logger2.verbose(TAG, "    numAvailItems=" + container.getIndex() + ", " +
                "nextOffset=" + container.getOffset() + ", " +
                "childEntities=" + ((container.getEntries() == null) ? "null" :
                Integer.valueOf(container.getEntries().size())));

        try {
            // Mark the queue busy and wait until the container has been loaded
            if (debug) Logger2.verbose(TAG, "  blocking on start processing");
            // Listeners are notified while the queue is busy, before the wait, so they see the
            // busy state during the load.
            queue.setBusy(true);

            notifyQueueChanged(queue);

            // If the wait is interrupted, the update is abandoned and the callback is never
            // called.
            container.waitForLoad();

            queue.setBusy(true);

            if (debug) Logger2.verbose(TAG, "  done blocking");
        } catch (InterruptedException e) {
            if (debug) Logger2.info(TAG, "    Timeout when waiting to start processing...abort update");
            return;
        }

        // The container may have been removed from the queue while we were waiting for it to load
        if (queue.findContainerById(container.getId()) == null) {
            if (debug) Logger2.verbose(TAG, "    QueueContainerItem no longer in container list. Nothing more to do.");
            notifyResult(queue, container, callback);
            return;
        }

        // This may block on the server. It replaces the container's entries and advances its
        // offset.
        String error = populateQueue(context, queue, container);

        // The container may have been removed from the queue during the fetch
        if (queue.findContainerById(container.getId()) == null) {
            if (debug) Logger2.verbose(TAG, "    QueueContainerItem no longer in container list after fetch. Nothing more to do.");
            notifyResult(queue, container, callback);
            return;
        }

        if (error != null) {
            Logger2.warn(TAG, "    Fetch returned error: " + error);
            // With a callback, or when nothing has been taken from the container yet (offset <=
            // 0), the error removes the container. Otherwise earlier batches stay queued and the
            // container is kept with an empty batch.
            if ((callback != null) || (container.getOffset() <= 0)) {
                // Remove the container and report the error now
                Logger2.warn(TAG, "    aborting further processing of container: callback=" + callback);
                notifyError(queue, container, error, callback);
                if (debug) Logger2.verbose(TAG, "Leaving updateQueueInCurrentThread() because of error: desc="
                        + container.getDisplayName());
                if (debug) Logger2.verbose(TAG, "    numAvailItems=" + container.getIndex() + ", " +
                        "nextOffset=" + container.getOffset() + ", " +
                        "childEntities=" + ((container.getEntries() == null) ? "null" :
                        Integer.valueOf(container.getEntries().size())));
                return;
            }

            // Leave the container in the queue with no new entries
            Logger2.warn(TAG, "    leaving container in queue for further processing");

            //noinspection unchecked
            container.setEntries(new ItemList<Entry>());
            container.setCurrentItem(null);
        }

        // populateQueue() sets the list on success and the error branch sets an empty one, so null
        // here means that rule was broken.
        if (container.getEntries() == null) {
            Logger2.error(TAG, "getChildEntities() == null");
            Logger2.error(TAG, "  container=" + container.getDisplayName());
            BaseApplication.assertFail();
        }

        if (debug) Logger2.verbose(TAG, "Leaving updateQueueInCurrentThread(): desc=" + container.getDisplayName());
        if (debug) Logger2.verbose(TAG, "    numAvailItems=" + container.getIndex() + ", " +
                "nextOffset=" + container.getOffset() + ", " +
                "childEntities=" + ((container.getEntries() == null) ? "null" :
                Integer.valueOf(container.getEntries().size())));

        // Queue changes are posted to the main thread; this thread only waits and fetches.
        notifyUpdated(context, queue, container, addMode, playAction, callback);
    }

    /**
     * Update the meta data for a container without changing it's position in the queue
     *
     * @param context   The application context
     * @param queue     The playlist
     * @param container The container to refresh
     * @param callback  The completion callback
     */
    public void updateContainerCountInCurrentThread2(Context context, PlaybackQueueManager queue,
                                                     BrowseNode container, Callbacks.CompletionCallback callback) {

        Log.d(TAG, "Entering updateContainerCountInCurrentThread(): desc=" + container.getDisplayName());

        try {
            // Mark the queue busy and wait until the container has been loaded
            if (debug) Logger2.verbose(TAG, "  blocking on start processing");
            queue.setBusy(true);

            notifyQueueChanged(queue);

            container.waitForLoad();

            queue.setBusy(true);

            if (debug) Logger2.verbose(TAG, "  done blocking");
        } catch (InterruptedException e) {
            Logger2.info(TAG, "Timeout when waiting to start processing...abort update");
            // 1 reports an error
            if (callback != null) callback.onComplete(1);
            return;
        }

        // populateQueue() moves the offset past what it fetched and took. Saving it here lets a
        // count refresh leave the container's position unchanged.
        int offset = container.getOffset();

        String error = populateQueue(context, queue, container);

        // Only the counts are wanted: drop the fetched entries and restore the offset
        container.setEntries(null);
        container.setCurrentItem(null);
        container.setOffset(offset);

        if (error != null) {
            Logger2.warn(TAG, "Fetch returned error: " + error);
        }

        // Unlike updateQueueInCurrentThread2(), this method clears the busy flag and marks the
        // container loaded itself, even when the fetch failed.
        queue.setBusy(false);
        container.markLoaded();

        notifyQueueChanged(queue);

        // 1 reports an error, 0 success
        if (callback != null) callback.onComplete(error != null ? 1 : 0);
        Log.d(TAG, "Leaving updateContainerCountInCurrentThread(): desc=" + container.getDisplayName());
    }

    /**
     * The removal is posted to the main looper instead of being done on the updater thread.
     */
    private void notifyError(final PlaybackQueueManager queue, final BrowseNode queueContainer,
                             final String error, final PlayerController.QueueCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                queue.removeContainerWithReason(queueContainer, error, callback);
            }
        });
    }

    /**
     * This removes a container that left the queue during the update, without reporting an error.
     */
    private void notifyResult(final PlaybackQueueManager queue, final BrowseNode queueContainer,
                              final PlayerController.QueueCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                queue.removeContainerSilently(queueContainer, callback);
            }
        });
    }

    private void notifyUpdated(final Context context, final PlaybackQueueManager queue,
                               final BrowseNode container, final PlayerController.AddMode addMode,
                               final PlayerController.PlayAction playAction,
                               final PlayerController.QueueCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                queue.updateQueueWithChildEntities(context, container, addMode, playAction, callback);
            }
        });
    }

    /**
     * Populate the queue with items from a QueueContainerItem.
     * <p/>
     * The offset of the container is advanced by the number of entries taken.
     *
     * @param container   The container
     * @return Error message, or null if there is no error
     */
    public String populateQueue(Context context, PlaybackQueueManager queue, BrowseNode container) {

        // Entries from the previous batch are dropped first, so an early error return leaves the
        // entries null.
        if (debug && (container.getEntries() != null)) BaseApplication.showMessage("queueContainer.getChildEntities() != null");
        container.setEntries(null);

        // How many items to add from this container to the queue
        int  itemsToAdd;
        // A RootNode, or a container with paging state and buffered entities, takes its whole
        // buffer, which is asserted to be non-empty.
        if ((container instanceof RootNode)) {
            itemsToAdd = container.getBuffer().getEntities().size();
            BaseApplication.assertCondition(itemsToAdd > 0);

        } else if ((container.getCurrentItem() != null) && (container.getBuffer().getEntities().size() > 0)) {
            itemsToAdd = container.getBuffer().getEntities().size();
            BaseApplication.assertCondition(itemsToAdd > 0);

        } else if (container.getOffset() ==  0) {
            int topUpSize = queue.getTopUpLimit(container);
            itemsToAdd = topUpSize;

        } else {
            int topUpSize = queue.getTopupFetchSize2(container);
            itemsToAdd = topUpSize;
        }

        // A positive requested index caps the batch. For example, a top-up of 50 with requested
        // index 10 gives 10.
        if (container.getRequestedIndex() > 0) {
            itemsToAdd = Math.min(itemsToAdd, container.getRequestedIndex());
            if (debug) Logger2.verbose(TAG, "  ConstrainedFetchSize=" + itemsToAdd);
        }

        // Never go beyond the number of available items
        if (container.getIndex() >= 0) {
            itemsToAdd = Math.min(itemsToAdd,
                    Math.max(0, container.getIndex() - container.getOffset()));
        }

        if (debug) Logger2.verbose(TAG, "  Num items to add to queue from container=" + itemsToAdd);

        // Fetch new items from network as needed
        ItemList<Entry> inputEntries;
        // With a batch of 0, the container gets an empty list and its offset stays put.
        if (itemsToAdd > 0) {
            MediaQueueItemCache itemBuffer = container.getBuffer();
            MediaQueueItemCache.Window2 fetchWindow = itemBuffer.window(container.getOffset(),
                    itemsToAdd,
                    container.isActive());

            // Go to the server for any items missing from the cache
            if (fetchWindow.count > 0) {
                String error = fetchItemsIntoCache(context, itemBuffer, fetchWindow, container);

                if (error != null) {
                    return error;
                }
            }

            // The slice length comes from getFetchSize(), capped by itemsToAdd, so the handed-on
            // batch keeps the caps applied above.
            int inputSize = Math.min(queue.getFetchSize(container), itemsToAdd);
            inputEntries = itemBuffer.slice(container.getOffset(), inputSize,
                    container.isActive());

        } else {
            inputEntries = new ItemList<>();
        }

        container.setEntries(inputEntries);
        // For example, offset 40 plus 25 entries gives 65, so the next batch starts after them.
        container.setOffset(container.getOffset() + inputEntries.size());

        return null;
    }

    /**
     * Fetch the set of container and track entries specified by a particular window.
     *
     * @param context     The application context
     * @param container   The container being updated
     * @return Error message if error occurs, null otherwise
     */
    private String fetchItemsIntoCache(Context context, MediaQueueItemCache cache,
                                       MediaQueueItemCache.Window2 fetchWindow, BrowseNode container) {

        if (debug) Logger2.verbose(TAG, "Fetching items from server into cache: "
                + container.getDisplayName());
        if (debug) Logger2.verbose(TAG, "  cache-offset=" + container.getOffset() + ", " +
                "cache-num-items=" + container.getIndex(),
                ",fetch-offset=" + fetchWindow.start +
                ",fetch-limit=" + fetchWindow.count);

        // Callers only pass windows with a positive count; an empty one is treated as nothing to
        // fetch.
        if (fetchWindow.count <= 0) {
            BaseApplication.assertFail();
            return null;
        }

        BrowseSource browseSource = container.getClient();

        BrowseSource.QueryOptions options = new BrowseSource.QueryOptions();
        options.callback = container.getPaging();
        options.position = container.getIndex();
        options.loadAll = container.canLoadTracks();
        options.item = container.getSource();

        // Blocking query to fetch items from server
        EntryCursorBase result = queryContainer(browseSource, container, fetchWindow, options);

        // The message text takes precedence over the error code. Both error paths close the cursor
        // before returning.
        if (result.getExtra() != null) {
            result.close();
            return result.getExtra();
        }

        if (result.getErrorCode() != 0) {
            result.close();
            // The error code is used as a string resource id and resolved through the context.
            return context.getString(result.getErrorCode());
        }

        List<Entry> fetchedEntries = new ArrayList<>();

        // The loop stops at the first position not yet loaded, so only a contiguous leading run of
        // the result is cached.
        for (int indexLoaded = 0; indexLoaded < result.getCount(); indexLoaded++) {
            if (!result.isPositionLoaded(indexLoaded)) {
                break;
            }

            result.moveToPosition(indexLoaded);
            MediaNode entity = (MediaNode) result.getObject(0);

            // A child container is added only when findContainerFor() returns a node. Unmatched
            // containers and other entity types are skipped, with a message in debug builds only.
            if (entity instanceof ContainerEntry) {
                BrowseNode entry =
                        PlaybackQueueManager.findContainerFor(container, (ContainerEntry) entity);
                if (entry != null) {
                    fetchedEntries.add(entry);
                } else {
                    if (debug) {
                        Logger2.error(TAG, "entity=" + entity);
                        Logger2.error(TAG, "  title=" + entity.getTitle());
                        BaseApplication.showMessage("Error (20521). See logcat.");
                    }
                }

            } else if (entity instanceof AudioEntry) {
                fetchedEntries.add(PlaybackQueueManager.createQueueItem(container, (AudioEntry) entity));

            } else {
                if (debug) {
                    Logger2.error(TAG, "entity=" + entity);
                    Logger2.error(TAG, "  title=" + entity.getTitle());
                    BaseApplication.showMessage("Error (20522). See logcat.");
                }
            }
        }

        // Skipped entities make fetchedEntries shorter than fetchWindow.count.
        cache.appendEntities(fetchWindow, fetchedEntries);

        // Update the container item
        container.setPaging(result.getListener());

        // The available count only grows here. For example, index 100 with a result count of 80
        // keeps 100.
        if (result.getCount() > container.getIndex()) {
            container.setIndex(result.getCount());
        }

        result.close();

        return null;
    }

    /**
     * This is protected so a subclass can replace the query. ITEM and unknown browse types never
     * reach the server; they yield a cursor built from an internal error text.
     */
    protected EntryCursorBase queryContainer(BrowseSource client, BrowseNode container, MediaQueueItemCache.Window2 fetchWindow, BrowseSource.QueryOptions options) {
        EntryCursorBase result;

        ContainerEntry source = container.getSource();

        container.getSource();
            switch (container.getBrowseType()) {
                case CHILD_ENTITIES:
                    result = client.fetchItems(source, fetchWindow.start,
                            fetchWindow.count, container.isActive(), options);
                    break;

                case DESCENDENT_TRACKS:
                    result = client.fetchItemsFromSource(source, fetchWindow.start,
                            fetchWindow.count, container.isActive(), options);
                    break;

                case SEARCH_TRACKS:
                    // Search containers query by the source's title rather than by the source
                    // itself.
                    result = client.fetchQuery(source.getInternalId(), fetchWindow.start,
                            fetchWindow.count, container.isActive(), options);
                    break;

                case ITEM: {
                    BaseApplication.assertFail();
                    result = new EntryCursorBase("Internal error (345)");
                    break;
                }
                default: {
                    BaseApplication.assertFail();
                    result = new EntryCursorBase("Internal error (2654)");
                    break;
                }
            }
        return result;
    }


    /**
     * Notify queue listeners that the queue state has changed.
     *
     * @param queue the PlaybackQueueManager object
     */
    private void notifyQueueChanged(final PlaybackQueueManager queue) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                queue.notifyQueueListeners();
            }
        });
    }

    /**
     * Schedule the delayed message. A request is ignored if an already queued message
     * is due no later than the requested time.
     *
     * @param delay The desired number of milliseconds before the message is handled
     */
    public void schedule(long delay) {
        // A request replaces a pending message only when it would fire sooner. For example, with
        // one pending at 10000 ms uptime, a call at 9000 ms with delay 500 (due 9500) replaces it,
        // while delay 2000 (due 11000) is ignored.
        if (hasMessages(MSG_STOP_PLAYBACK)) {
            long requestorTime = SystemClock.uptimeMillis() + delay;
            if (requestorTime >= scheduledUptime) {
                if (debug) Logger2.verbose(TAG, "qlists: ignore priority update request, job already queued");
                return;
            } else {
                if (debug) Logger2.verbose(TAG, "qlists: priority update request, remove existing queued jobs");
            }
        }
        // The due time is recorded before sending so later calls compare against it.
        scheduledUptime = SystemClock.uptimeMillis() + delay;
        removeMessages(MSG_STOP_PLAYBACK);
        sendEmptyMessageDelayed(MSG_STOP_PLAYBACK, delay);
    }

    /**
     * @param msg the message to handle
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_STOP_PLAYBACK:
                // Any other pending stop is dropped so one due time stops playback only once.
                removeMessages(MSG_STOP_PLAYBACK);
                PlayerController.getInstance().stop();
                break;

            default:
                super.handleMessage(msg);
        }
    }
}
