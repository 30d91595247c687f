/*
 * Keeps a queue of tracks together with an ordered list of containers (browse nodes) that feed it,
 * persists both to a file in app storage, keeps the selected ID and mode flags in shared
 * preferences, and tells registered listeners about changes. start() reads the preferences,
 * restores the saved file on a background thread and then marks restoration done for the
 * completion callback. Tracks enter through addToQueue and playQueue, which register containers
 * and pass them to the QueueUpdater job handler's updateQueue. updateQueueWithChildEntities runs
 * on the main thread and moves a container's loaded entries into the queue, sometimes starting
 * further fills. Most changes end in notifyObservers, which delivers on the main thread, and in
 * scheduleSave, which asks the job handler to save after a delay sized to the queue.
 */
package com.evdelin.queue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.HandlerThread;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v7.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.LongSparseArray;

import com.evdelin.app.BaseApplication;
import com.evdelin.browse.BrowseSource;
import com.evdelin.browse.EmptyMediaLibrary;
import com.evdelin.accounts.RendererManager;
import com.evdelin.genre.BitrateTable.StationInfo;
import com.evdelin.genre.BitrateTable.StationUpdate;
import com.evdelin.genre.ZooterRadioProvider;
import com.evdelin.media.model.AudioEntry;
import com.evdelin.media.model.ContainerEntry;
import com.evdelin.media.model.DeviceId;
import com.evdelin.media.model2.AudioEntryImpl;
import com.evdelin.media.model2.ContainerEntryImpl;
import com.evdelin.queue2.BrowseNode;
import com.evdelin.queue2.Entry;
import com.evdelin.queue2.PlayQueue;
import com.evdelin.queue2.QueueItem;
import com.evdelin.queue2.SimplePlayQueue;
import com.evdelin.queue.impl.BrowseNodeImpl;
import com.evdelin.queue.impl.QueueItemImpl;
import com.evdelin.util.ItemList;
import com.evdelin.util2.Callbacks;
import com.evdelin.util2.IoUtil;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.ThreadUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

/**
 * Manages the play queue and the containers it is filled from, saves and restores
 * them, and notifies registered observers of changes.
 * <p/>
 * Use {@link #setCompletionCallback} to get notified when the saved queue has been restored.
 * <p/>
 * To add new music collections to the queue, call {@link #addToQueue(Context, BrowseNode, QueueCallback)}
 * with the collections you wish to add.
 */
public class PlaybackQueueManager extends PlayerController {

    /**
     * Used both as the log tag and as the value stored in queueItemIds, where only the presence of
     * a key matters.
     */
    private static final String logTag = "e";
    private final static boolean verbose = BaseApplication.isDebugBuild();
    /**
     * Static, so every instance shares it. It is set while the saved-queue file is being read,
     * written or deleted. Restore, save and delete each return without acting when they find it
     * set.
     */
    private static volatile boolean queueFileBusy;

    /**
     * Starts true, so the first doNotifyObservers call notifies even if the queue's change time
     * has not moved. It is set whenever the container list or a mode changes, and
     * doNotifyObservers clears it.
     */
    private volatile boolean queueModified = true;
    /**
     * Queue change time seen by the last doNotifyObservers call; a different value from
     * queue.getLastChangeTime() means the tracks changed since then.
     */
    private volatile long listModTime = 0;

    // can run on multiple threads, so must be thread-safe (synchronized)
    private final List<BrowseNode> queueContainers = Collections.synchronizedList(new ArrayList<BrowseNode>());
    /**
     * Created lazily by getJobHandler and left null if the worker thread has no looper, so every
     * caller checks it before use.
     */
    private QueueUpdater jobHandler;
    private PlayQueue queue = new SimplePlayQueue();
    /**
     * IDs of the items written by the last save. Selecting an item whose ID is missing here
     * schedules an immediate save, because the file on disk does not hold that item yet.
     */
    private LongSparseArray<String> queueItemIds = new LongSparseArray<>();
    /**
     * Synchronized set; the notify loops also lock it while iterating.
     */
    private final Set<QueueListener> observers = Collections.synchronizedSet(new HashSet<QueueListener>());

    /**
     * Track limit. At or above it, addToQueue only registers new containers, updateQueue2 reports
     * onFull, and topUpContainer trims from the front before filling.
     */
    private int maxQueueSize = 400;

    /**
     * Both flags are loaded from preferences in start(). Shuffle also sets each container's active
     * flag and chooses between random and in-order container picking.
     */
    private volatile boolean shuffle = false;
    private volatile boolean repeat = true;

    /**
     * Persistence switch. When false, scheduleSave, pause() (restore) and stop() (save) return at
     * once, and saveSelectedId removes the stored selection instead of writing it.
     */
    private volatile boolean saveEnabled = true;

    /**
     * Item put into the queue ahead of its container's load, by playQueue or unbindSession.
     * updateQueueWithChildEntities looks for a loaded track with the same unique ID from the same
     * container, swaps it in and clears this field.
     */
    private QueueItem currentTrack;
    /**
     * When true, the methods that must run on the main thread assert that they do.
     */
    private boolean checkThread = true;
    /**
     * Reported by hasPrevious() and set through setBusy(); finishUpdate resets it to false.
     */
    private boolean topUpPaused = false;

    private boolean restored = false;
    /**
     * Guards restored and queueListener, so a callback registered at any time is called exactly
     * once after the restore.
     */
    private final Object restoreLock = new Object();
    private Callbacks.CompletionCallback queueListener;

    /**
     * Needs the application context. Without it, start() asserts and returns without loading
     * preferences, restoring or registering the station listener. The restore runs off the calling
     * thread, so the queue may still be empty when this returns.
     */
    public void start() {
        final Context context = BaseApplication.getAppContext();
        if (context == null) {
            BaseApplication.assertFail();
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        shuffle = prefs.getBoolean(PREF_SHUFFLE, false);
        repeat = prefs.getBoolean(PREF_REPEAT, true);
        // The save flag is keyed by a string resource, unlike the shuffle and repeat keys declared
        // below.
        saveEnabled = prefs.getBoolean(context.getString(ResourceIds.StringIds.pref_key_save_queue_on_exit ), true);

        ThreadUtils.executeBackground(new Runnable() {
            @Override
            public void run() {
                // pause() is the restore routine here. It returns early when saving is disabled or
                // the file is busy, and restored is still set to true afterwards.
                pause(); // restore queue

                Callbacks.CompletionCallback listener = null;

                // restored and queueListener are only touched under restoreLock. A listener set
                // before this block is called here, and one set after it is called by
                // setCompletionCallback, so each registration fires once. The call itself is made
                // outside the lock.
                synchronized (restoreLock) {
                    restored = true;

                    if (queueListener != null) {
                        listener = queueListener;
                    }
                }

                if (listener != null) {
                    listener.onComplete(0);
                }
            }
        });

        // Station changes from the radio provider can reset or update queued tracks; see
        // stationListener.
        ZooterRadioProvider radio = (ZooterRadioProvider) RendererManager.getRendererByDescriptor(ZooterRadioProvider.zooterSource);
        radio.addListener(stationListener);
    }

    @Override
    public void setCompletionCallback(Callbacks.CompletionCallback listener) {
        // If restoration has already finished, the new listener is called at once, while
        // restoreLock is held. Passing null just drops the previous listener.
        synchronized (restoreLock) {
            queueListener = listener;

            if (queueListener != null && restored) {
                queueListener.onComplete(0);
            }
        }
    }

    /**
     * Returns <code>true</code> once the saved queue has been restored.
     */
    @Override
    public boolean isLoading() {
        return restored;
    }

    private final static String PREF_SHUFFLE = "media-queue-shuffle-pref-key";

    /**
     * Writes the current shuffle flag with apply(), which commits to disk asynchronously;
     * saveRepeatPref below does the same for repeat.
     */
    private void saveShufflePref() {
        Context context = BaseApplication.getAppContext();
        if (context == null) {
            BaseApplication.assertFail();
        } else {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            settings.edit().putBoolean(PREF_SHUFFLE, shuffle).apply();
        }
    }

    private final static String PREF_REPEAT = "media-queue-repeat-pref-key";

    private void saveRepeatPref() {
        Context context = BaseApplication.getAppContext();
        if (context == null) {
            BaseApplication.assertFail();
        } else {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            settings.edit().putBoolean(PREF_REPEAT, repeat).apply();
        }
    }

    private final static String PREF_CURRENT_ITEM_ID = "media-queue-selected-item-id-pref-key";

    /**
     * Returns -1 when nothing is stored or the context is missing. pause() then falls back to
     * ensureSelection unless an item with that ID is present.
     */
    private long loadSelectedId() {
        long id = -1;

        Context context = BaseApplication.getAppContext();
        if (context == null) {
            BaseApplication.assertFail();
        } else {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            id = settings.getLong(PREF_CURRENT_ITEM_ID, -1);
        }

        return id;
    }

    private void saveSelectedItem() {
        QueueItem item = queue.getSelectedItem();

        // Stores -1 when nothing is selected.
        long id = -1;
        if (item != null) {
            id = item.getId();
        }

        saveSelectedId(id);
    }

    private void saveSelectedId(long id) {
        Context context = BaseApplication.getAppContext();
        if (context == null) {
            BaseApplication.assertFail();
        } else {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

            // With saving disabled, the stored ID is removed rather than written.
            if (saveEnabled) {
                settings.edit().putLong(PREF_CURRENT_ITEM_ID, id).apply();
            } else {
                settings.edit().remove(PREF_CURRENT_ITEM_ID).apply();
            }
        }
    }

    /**
     * Chooses a delay from the queue size, shorter when immediate. Up to 50 items waits 10 s or 60
     * s, up to 100 waits 30 s or 1800 s, and larger queues wait 60 s or 3600 s. For example, 80
     * items with immediate false gives 1800 s, passed on as 1,800,000 ms. Nothing happens when
     * saving is disabled or no job handler can be made.
     */
    private void scheduleSave(boolean immediate, String reason) {
        if (saveEnabled == false) {
            if (verbose) {
                Logger2.verbose(logTag, "Schedule save qlists disabled");
            }

            return;
        }

        QueueUpdater hdlr = getJobHandler();
        if (hdlr != null) {
            int num = queue.size();

            long delaySeconds = 10;
            if (num <= 25) {
                delaySeconds = (immediate ? 10 : 60);
            } else if (num <= 50) {
                delaySeconds = (immediate ? 10 : 60);
            } else if (num <= 100) {
                delaySeconds = (immediate ? 30 : 1800);
            } else {
                delaySeconds = (immediate ? 60 : 3600);
            }

            if (verbose) {
                Logger2.verbose(logTag, "Scheduling save of qlists: reason=" + reason + ", highPriority=" + immediate + ", delay=" + delaySeconds);
            }

            hdlr.schedule(delaySeconds * 1000);
        }
    }

    @Override
    public void pause() {
        if (saveEnabled == false) {
            if (verbose) {
                Logger2.verbose(logTag, "Restoring qlists disabled");
            }

            return;
        }

        // Restores under the queueContainers lock, so synchronized iteration elsewhere cannot see
        // the container list halfway through its replacement.
        synchronized (queueContainers) {
            if (verbose) {
                Logger2.verbose(logTag, "Restoring qlists");
            }

            // Another save, restore or delete is in progress; this restore is skipped, not
            // retried.
            if (queueFileBusy) {
                if (verbose) {
                    Logger2.verbose(logTag, "  qlists file is busy, do nothing");
                }

                return;
            }

            queueFileBusy = true;

            try {
                final File media_queue_file = new File(BaseApplication.getAppContext().getFilesDir(), "mql.bin");
                if (media_queue_file.canRead()) {
                    // Files of 1,500,000 bytes or more are not read, which bounds the memory used
                    // by readFileToByteArray.
                    if (media_queue_file.length() < 1500000) {
                        long st = System.currentTimeMillis();

                        byte[] data = org.apache.commons.io.FileUtils.readFileToByteArray(media_queue_file);
                        if (verbose) {
                            Logger2.verbose(logTag, "  qlists size=" + data.length);
                        }

                        QueueDeserializer s = new QueueDeserializer(BaseApplication.getAppContext());
                        QueueDeserializer.QueueSnapshot snapshot = s.deserialise(ByteBuffer.wrap(data));
                        // The current lists are replaced only when the snapshot has both
                        // containers and songs; otherwise the queue is left as it was.
                        if (snapshot != null && snapshot.browseNodes != null && snapshot.songs != null) {

                            // clear list without firing callbacks
                            queueContainers.clear();
                            queueContainers.addAll(snapshot.browseNodes);
                            // Marked modified so the notify below fires, because no observer was
                            // told about the clear.
                            queueModified = true;

                            queue.clear();

                            queue.appendAll(snapshot.songs);
                            long selectedId = loadSelectedId();
                            // Restores the saved selection; if that ID is not among the restored
                            // items, ensureSelection picks one instead.
                            if (queue.selectItemById(selectedId) == null) {
                                queue.ensureSelection();
                            }

                            final AudioEntry tr = getCurrentCollection();
                            if (tr != null) {
                                tr.clearFailedSelection();
                            }

                            notifyObservers(PlayAction.NONE, null);
                        } else {
                            if (verbose) {
                                Logger2.verbose(logTag, "  qlists restore failed");
                            }
                        }

                        if (verbose) {
                            Logger2.verbose(logTag, "  qlists restore time=" + (System.currentTimeMillis() - st));
                        }
                    } else {
                        if (verbose) {
                            Logger2.verbose(logTag, "  qlists file size too big - not restoring: size=" + media_queue_file.length());
                        }
                    }
                } else {
                    if (verbose) {
                        Logger2.verbose(logTag, "  qlists file not readable, do nothing");
                    }
                }
            } catch (OutOfMemoryError err) {
                Logger2.error(logTag, "Out of memory restoring qlists: " + err);
            } catch (Exception ex) {
                Logger2.error(logTag, "Error restoring qlists: " + ex);
                BaseApplication.assertFailWith(ex);
            } finally {
                // Cleared on every path, including failures, so later saves and restores are not
                // blocked.
                queueFileBusy = false;
            }
        }
    }

    @Override
    public boolean isBuffering() {
        // Reports whether queue saving is enabled.
        return saveEnabled;
    }

    @Override
    public void setShuffle(boolean val) {
        // Sets whether the queue is persisted. Enabling it schedules an immediate save and
        // re-applies the current index through setRepeatMode, which stores the selected ID.
        // Disabling it deletes the saved file and the stored selection.
        saveEnabled = val;

        if (val) {
            if (verbose) {
                Logger2.verbose(logTag, "Save qlists set to enabled");
            }

            scheduleSave(true, "setting changed");
            setRepeatMode(getCurrentIndex());
        } else {
            if (verbose) {
                Logger2.verbose(logTag, "Save qlists set to disabled");
            }

            deleteSavedQueue();
        }
    }

    private void deleteSavedQueue() {
        // The busy flag is claimed before the work moves to a background thread, so a save or
        // restore that starts in between finds the file busy. If the flag is already set, the
        // delete is skipped.
        if (queueFileBusy) {
            return;
        }

        queueFileBusy = true;

        ThreadUtils.executeBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    final File media_queue_file = new File(BaseApplication.getAppContext().getFilesDir(), "mql.bin");
                    // File.delete() also returns false when no file exists, which triggers the
                    // assertion as well.
                    if (media_queue_file.delete() == false) {
                        BaseApplication.assertFail();
                    }

                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getAppContext());
                    settings.edit().remove(PREF_CURRENT_ITEM_ID).apply();
                } finally {
                    // Released whether or not the delete succeeded.
                    queueFileBusy = false;
                }
            }
        });
    }

    @Override
    public void stop() {
        if (saveEnabled == false) {
            if (verbose) {
                Logger2.verbose(logTag, "Save qlists disabled");
            }

            return;
        }

        // Saves under the container lock, so synchronized code cannot add or move containers
        // during serialisation.
        synchronized (queueContainers) {
            if (verbose) {
                Logger2.verbose(logTag, "Saving qlists");
            }

            if (queueFileBusy) {
                if (verbose) {
                    Logger2.verbose(logTag, "  qlists file is busy, do nothing");
                }

                return;
            }

            queueFileBusy = true;

            try {
                long st = System.currentTimeMillis();

                List<QueueItem> items = queue.getItems();

                // Rebuilt from the items being saved now; setRepeatMode and getQueueById check it
                // to decide whether a selection needs a prompt save.
                queueItemIds.clear();
                final int size = items.size();
                for (int x = 0; x < size; x++) {
                    queueItemIds.put(items.get(x).getId(), logTag);
                }

                MediaQueueSerializer s = new MediaQueueSerializer();
                ByteBuffer byteBuffer = s.serialize(queueContainers, items);

                if (verbose) {
                    Logger2.verbose(logTag, "  qlists size=" + byteBuffer.remaining());
                }

                int maxSize = 1500000;
                // An oversized buffer is logged and not written, so any earlier file stays in
                // place. The same 1,500,000-byte figure bounds the file that pause() will read.
                if (byteBuffer.remaining() > maxSize) {
                    Logger2.error(logTag, "  qlists too big to save. size=" + byteBuffer.remaining());
                } else {
                    File file = new File(BaseApplication.getAppContext().getFilesDir(), "mql.bin");
                    IoUtil.writeBuffer(file, byteBuffer, false);
                }

                if (verbose) {
                    Logger2.verbose(logTag, "  qlists save time=" + (System.currentTimeMillis() - st));
                }
            } catch (OutOfMemoryError err) {
                Logger2.error(logTag, "Out of memory saving qlists: " + err);
            } catch (Exception ex) {
                Logger2.error(logTag, "Error saving qlists: " + ex);
                BaseApplication.assertFailWith(ex);
            } finally {
                queueFileBusy = false;
            }
        }
    }

    protected QueueUpdater getJobHandler() {
        // Creates the worker thread and its QueueUpdater on first use. If the thread has no
        // looper, null is returned, jobHandler stays null and the next call starts another thread.
        // Callers treat null as unable to schedule and skip the work.
        if (jobHandler == null) {
            HandlerThread thread = new HandlerThread("MediaQueueJobThread", 1);
            thread.start();

            if (thread.getLooper() != null) {
                jobHandler = new QueueUpdater(thread.getLooper());
            }
        }

        return jobHandler;
    }

    @Override
    public void addToQueue(Context context, BrowseNode container, QueueCallback listener) {
        // With shuffle on, or when every container is exhausted, the tracks go straight into the
        // queue unless it already holds maxQueueSize items. Otherwise the container is only
        // registered, and its tracks are added later by addToQueue, after containers ahead of it in
        // the list.
        if (shuffle || hasNext() == false) {
            if (queue.size() >= maxQueueSize) {
                // The container is only registered, so a later top-up can draw from it.
                startContainerJob(context, container);
                return; // add it as a container
            } else {
                updateQueue2(context, container, PlayAction.NONE, listener);
            }
        } else {
            startContainerJob(context, container);
        }
    }

    /**
     * Replaces the containers in the queue with the new container and fills
     * the queue from it.
     *
     * @param container The container to fill the queue from.
     */
    @Override
    public void playQueue(Context context, BrowseNode container, PlayAction playbackAction, boolean shuffle, QueueCallback listener) {
        // Clears containers and tracks first, with an immediate save scheduled, so the new
        // container becomes the only source.
        setModes(true, false);

        // The shuffle argument replaces the stored mode and is written to preferences.
        this.shuffle = shuffle;
        queueModified = true;
        saveShufflePref();

        // This only runs with shuffle on. The container's
        // current item is shown at once, and currentTrack marks it so updateQueueWithChildEntities
        // can replace it with the loaded copy.
        if (isShuffle() && container.isActive() == false && container.isFullyLoaded() == false) {
            QueueItem item = container.getCurrentItem();
            if (item != null) {
                currentTrack = item;
                queue.append(item);
                queue.ensureSelection();
            }
        }

        // Registers the container if needed and asks the job handler to load it with the requested
        // play action.
        this.updateQueue2(context, container, playbackAction, listener);
    }

    @Override
    public void connect(Context context) {
        // Tops up when 100 or fewer items remain from the selection to the end. For example, size
        // 400 with index 310 gives 90, so a fill starts; index 250 gives 150 and nothing happens.
        int index = queue.getSelectedIndex();
        int size = queue.size();

        if (size - index <= 100) {
            this.addToQueue(context, PlayAction.NONE, null);
        }
    }

    @Override
    public boolean addToQueue(Context context, PlayAction playbackAction, QueueCallback listener) {
        // Returns false when there are no containers to fill from.
        if (queueContainers.size() < 1) {
            return false;
        }

        boolean started = false;
        PlayAction firstAction = playbackAction;

        // With shuffle on, three fills start, otherwise one. Only the first fill gets the caller's
        // play action and the rest use NONE, but every fill gets the same callback. The method
        // returns true if any fill was handed to the job handler.
        int numJobs = shuffle ? 3 : 1;

        for (int x = 0; x < numJobs; x++) {
            PlayAction action = x > 0 ? PlayAction.NONE : firstAction;

            if (fillFromNextContainer(context, action, listener)) {
                started = true;
            }
        }

        return started;
    }

    private void startContainerJob(Context context, BrowseNode container) {
        // Adds the container to the list and, when its index is negative, asks the job handler to
        // update its count with no callback.
        addQueueContainer(container);
        if (container.getIndex() < 0 && getJobHandler() != null) {
            getJobHandler().updateContainerCount(context, this, container, null);
        }
    }

    private boolean fillFromNextContainer(Context context, PlayAction playbackAction, QueueCallback callback) {
        BrowseNode container;

        // Shuffle draws a random container weighted by its remaining items; otherwise the first
        // container in list order that still has items is used.
        if (shuffle) {
            container = pickRandomContainer();
        } else {
            container = pickNextContainer();
        }

        if (container == null) {
            return false;
        }

        return topUpContainer(context, container, playbackAction, callback);
    }

    private boolean topUpContainer(Context context, BrowseNode container, PlayAction playbackAction, QueueCallback callback) {
        if (verbose) {
            Logger2.debug(logTag, "doTopUpContainer(): desc=" + container.getDisplayName() + ", random=" + container.isActive());
        }

        // When the queue is full, tracks are trimmed from the front before filling. The trim is
        // the smallest of the fetch size, the container's index minus its offset, and its
        // requested index when positive. For example, a non-shuffle node that is not a container
        // with index 50 and offset 20 gives fetch 20 and difference 30, so 20; a requested index
        // of 5 cuts that to 5.
        if (getQueueSize() >= maxQueueSize) {
            int maxToTrim = container.getIndex() - container.getOffset();

            int numToFetch = getTopupFetchSize2(container);
            maxToTrim = Math.min(numToFetch, maxToTrim);

            if (container.getRequestedIndex() > 0) {
                maxToTrim = Math.min(maxToTrim, container.getRequestedIndex());
            }

            if (maxToTrim < 0) {
                if (verbose) {
                    BaseApplication.showMessage("MQI: 655");
                    Logger2.warn(logTag, "maxItemsToTrim()=" + maxToTrim + ", container.getNumAvailableItems()=" + container.getIndex() + ", container.getNextOffset()=" + container.getOffset() + ", getTopupFetchSize(container)=" + getTopupFetchSize2(container));
                }

                // A negative result becomes 1, so at least one track is trimmed.
                maxToTrim = 1;
            }

            if (verbose) {
                Logger2.verbose(logTag, "  trimming items from queue: maxItemsToTrim=" + maxToTrim);
            }

            queue.removeFromStart(maxToTrim);
            // Observers hear of the trim even if the fill below does not start.
            notifyObservers(PlayAction.NONE, null);

            // If trimming did not free enough room, nothing is loaded and false is returned.
            if (getQueueSize() >= maxQueueSize) {
                if (verbose) {
                    Logger2.verbose(logTag, "  not topping up...still too many items in queue");
                }

                return false;
            }
        }

        return updateQueue2(context, container, playbackAction, callback);
    }

    /**
     * Each eligible container gets a slice of the range [0, last) sized by index minus offset, at
     * least 1. Example: A with index 10 and offset 4 takes key 0 and weight 6; B with index -1
     * takes key 6 and weight 1; last is 7. A draw of 0 to 5 floors to key 0, which is A, and a
     * draw of 6 gives B.
     */
    private BrowseNode pickRandomContainer() {
        if (queueContainers.size() == 0) {
            return null;
        } else {
            synchronized (queueContainers) {
                if (queueContainers.size() == 1) {
                    return queueContainers.get(0);
                }
            }
        }

        TreeMap<Integer, BrowseNode> containers = new TreeMap<Integer, BrowseNode>();

        int last = 0;
        synchronized (queueContainers) {
            for (BrowseNode next : queueContainers) {
                // Only containers with a negative index, or an offset below their index, take
                // part.
                if (next.getIndex() < 0 || next.getOffset() < next.getIndex()) {
                    containers.put(last, next);
                    last += Math.max(1, next.getIndex() - next.getOffset());
                }
            }
        }

        if (containers.size() <= 0) {
            return null;
        }

        // last is at least 1 here because every entry adds a weight of at least 1, so nextInt gets
        // a valid bound.
        int random = new Random().nextInt(last);
        Integer key = containers.floorKey(random);
        if (key == null) {
            BaseApplication.assertFail();
            return null;
        }

        return containers.get(key);
    }

    /**
     * Returns the first container, in list order, whose index is below 1 or above its offset, or
     * null if there is none.
     */
    private BrowseNode pickNextContainer() {
        BrowseNode result = null;

        synchronized (queueContainers) {
            for (BrowseNode next : queueContainers) {
                if (next.getIndex() < 1 || next.getIndex() > next.getOffset()) {
                    result = next;
                    break;
                }
            }
        }

        return result;
    }

    private boolean updateQueue2(Context context, BrowseNode container, PlayAction action, QueueCallback callback) {
        // The active flag follows the current shuffle mode every time a container is filled.
        container.setActive(shuffle);

        if (verbose) {
            Logger2.debug(logTag, "updateQueue(): desc=" + container.getDisplayName());
        }

        // onStarted comes before the full check, so with a full queue the callback sees onStarted,
        // then onFull, and false is returned.
        if (callback != null) {
            callback.onStarted();
        }

        if (getCurrentQueue().size() >= maxQueueSize) {
            if (verbose) {
                Logger2.verbose(logTag, "Queue is already full, size = " + getCurrentQueue().size());
            }

            if (callback != null) {
                callback.onFull();
            }

            return false;
        }

        if (queueContainers.contains(container) == false) {
            addQueueContainer(container);
        }

        // True means an APPEND job was handed to the job handler, not that tracks have arrived
        // yet.
        if (getJobHandler() != null) {
            getJobHandler().updateQueue(context, this, container, AddMode.APPEND, action, callback);
            return true;
        }

        return false;
    }

    private void addQueueContainer(BrowseNode container) {
        if (verbose) {
            Logger2.verbose(logTag, "addQueueContainerItem: desc=" + container.getDisplayName());
        }

        container.setActive(shuffle);

        // A container with a parent is inserted at the parent's position, so it sits just ahead of
        // the parent and is picked first in order. Example: list [A, P, B] with parent P at 1
        // becomes [A, C, P, B]. If the parent is missing from the list, the container is not added
        // and an assertion fires.
        BrowseNode parent = container.getBrowseNode();
        if (parent == null) {
            queueContainers.add(container);
            queueModified = true;
        } else {
            int index = queueContainers.indexOf(parent);
            if (index >= 0) {
                queueContainers.add(index, container);
                queueModified = true;
            } else {
                BaseApplication.assertFail();
            }
        }

        // Every successful add schedules an immediate save.
        scheduleSave(true, "addQueueContainer");
    }

    /**
     * Both removal methods run on the main thread. Each removes the container, reports to the
     * callback (onError with the reason here, onCancelled below) and then finishes the update so
     * observers hear of it.
     */
    void removeContainerWithReason(BrowseNode container, String reason, QueueCallback callback) {
        if (checkThread) {
            ThreadUtils.assertMainThread();
        }

        queueContainers.remove(container);
        queueModified = true;

        if (callback != null) {
            callback.onError(reason);
        }

        finishUpdate(container, PlayAction.NONE);
    }

    void removeContainerSilently(BrowseNode container, QueueCallback callback) {
        if (checkThread) {
            ThreadUtils.assertMainThread();
        }

        queueContainers.remove(container);
        queueModified = true;

        if (callback != null) {
            callback.onCancelled();
        }

        finishUpdate(container, PlayAction.NONE);
    }

    /**
     * Main-thread step that moves a container's loaded entries into the queue. It collects tracks,
     * registers nested containers and swaps a placeholder held in currentTrack for its loaded
     * copy. It then clears the container's temporary entries and current item, so the next job
     * starts empty.
     */
    void updateQueueWithChildEntities(Context context,
                                      BrowseNode container, AddMode addMode, PlayAction action,
                                      QueueCallback callback) {
        if (verbose) {
            Logger2.verbose(logTag, "updateQueueWithContainerChildEntities(): desc=" + container.getDisplayName());
        }

        if (checkThread) {
            ThreadUtils.assertMainThread();
        }

        List<BrowseNode> newContainers = new ArrayList<>();
        List<QueueItem> entries = new ArrayList<>();

        QueueItem possibleContainerNext = null;
        QueueItem updateExistingTrack = null;

        QueueCallback nestedCallback = callback;

        // set the track list
        {
            ItemList<Entry> entities = container.getEntries();
            if (entities != null) {
                // QueueItems are collected into entries; BrowseNodes go through
                // addNestedContainer, which may register them and add them to newContainers.
                for (Entry entry : container.getEntries().getItems()) {
                    if (entry instanceof QueueItem) {
                        QueueItem next = (QueueItem) entry;

                        if (verbose) {
                            Logger2.verbose(logTag, "adding track to queue: name=" + next.getTrack().getTitle());
                        }

                        entries.add(next);

                        // Records the container's own current item if it appears among the loaded
                        // entries, compared by identity.
                        if (container.getCurrentItem() != null && container.getCurrentItem() == entry) {
                            possibleContainerNext = next;
                        }

                        // A loaded track with the same unique ID, from the same container as
                        // currentTrack, is the replacement for the placeholder.
                        if (currentTrack != null) {
                            BrowseNode browseNode = currentTrack.getBrowseNode();
                            if (browseNode != null && browseNode == container) {
                                if (TextUtils.equals(currentTrack.getTrack().getUniqueId(), next.getTrack().getUniqueId())) {
                                    updateExistingTrack = next;
                                }
                            }
                        }
                    } else if (entry instanceof BrowseNode) {
                        nestedCallback = addNestedContainer(context, container, (BrowseNode) entry, nestedCallback, newContainers);
                    }
                }
            }
        }

        // attempt to remove the previous selection
        if (currentTrack != null && updateExistingTrack != null) {
            int oldPos = queue.indexOfId(currentTrack.getId());

            // If the placeholder was selected and the container named no current item among the
            // loaded entries, the selection moves to the replacement, so it stays on the same
            // track.
            if (possibleContainerNext == null && oldPos == queue.getSelectedIndex()) {
                possibleContainerNext = updateExistingTrack;
            }

            queue.removeItem(currentTrack);
            currentTrack = null;
        }

        // set the next track in the list
        if (container.getCurrentItem() instanceof QueueItem && possibleContainerNext == null) {
            // No loaded entry matched, so the container's current item itself becomes the target
            // and is remembered in currentTrack.
            possibleContainerNext = container.getCurrentItem();
            currentTrack = possibleContainerNext;
        }

        // top up the queue
        if (shuffle && queueContainers.size() > 1 && getQueueSize() <= 25) {
            if (possibleContainerNext != null) {
                queue.appendAndShuffle(entries, possibleContainerNext);
            } else {
                queue.addAfterSelection(entries);
            }
        } else {
            queue.appendAll(entries);
            if (possibleContainerNext != null) {
                queue.selectItemById(possibleContainerNext.getId());
            }
        }

        // clear the temporary tracks for the requested container,
        // ready for the next job.
        container.setEntries((ItemList<Entry>) null);
        container.setCurrentItem((QueueItem) null);

        queue.ensureSelection();

        // decide whether to fill the queue from the nested containers
        boolean startNestedJob = false;
        PlayAction nestedPlayAction = PlayAction.NONE;
        QueueCallback containerJobCallback = null;

        // Nested containers are filled at once only when the queue holds fewer than 2 tracks and
        // the container's progress is under 5. With an empty queue, the play action and the
        // callback move to that fill, so this update finishes with NONE and completes no callback.
        if (newContainers.size() > 0 && queue.size() < 2 && container.getProgress() < 5) {
            startNestedJob = true;

            if (queue.size() == 0) {
                nestedPlayAction = action;
                action = PlayAction.NONE;
                containerJobCallback = nestedCallback;
                nestedCallback = null;
            }
        }

        // otherwise top up the queue anyway
        if (startNestedJob) {
            addToQueue(context, nestedPlayAction, containerJobCallback);
        } else if (queue.size() < 3 && container.getProgress() < 5) {
            addToQueue(context, PlayAction.NONE, null);
        }

        if (nestedCallback != null) {
            nestedCallback.onComplete(entries, newContainers);
        }

        finishUpdate(container, action);

        // save
        scheduleSave(false, "updateQueueWithChildEntities");
        if (possibleContainerNext != null) {
            saveSelectedId(possibleContainerNext.getId());
        }

        if (verbose) {
            Logger2.verbose(logTag, "Finished");
        }
    }

    private QueueCallback addNestedContainer(Context context, BrowseNode parent, BrowseNode container, QueueCallback callback, List<BrowseNode> containers) {
        // Only a parent whose source reports entity type 60 registers its nested containers; for
        // any other parent they stay out of the list. The callback is returned unchanged in both
        // cases.
        if (parent.getSource().getEntityType() != 60) {
            return callback;
        }

        if (verbose) {
            Logger2.verbose(logTag, String.format("Adding container from container: %s => %s", parent.getDisplayName(), container.getDisplayName()));
        }

        startContainerJob(context, container);
        containers.add(container);

        return callback;
    }

    private void finishUpdate(BrowseNode container, PlayAction action) {
        // Clears the busy flag and marks the container loaded. It then sends the container list
        // and the queue change to observers, in that order.
        setBusy(false);
        container.markLoaded();
        notifyQueueListeners();
        notifyObservers(action, null);
    }

    /**
     * Returns the number of tracks in the queue.
     */
    @Override
    public int getQueueSize() {
        return queue.size();
    }

    /**
     * Returns the index of the selected track.
     */
    @Override
    public int getCurrentIndex() {
        return queue.getSelectedIndex();
    }

    @Override
    public void setRepeatMode(int index) {
        // Selects the item at index. queue.setSelectedIndex returns the index actually used, and
        // the item there is stored as the selection. An immediate save is scheduled when that item
        // was not in the last save, and -1 is stored when there is no item.
        int newIndex = queue.setSelectedIndex(index);

        QueueItem item = queue.getItem(newIndex);

        long id = -1;

        if (item != null) {
            id = item.getId();

            if (queueItemIds.get(item.getId()) == null) {
                scheduleSave(true, "setSelectedItemIndex");
            }
        }

        saveSelectedId(id);
    }

    /**
     * Selects the track with the requested ID and returns it,
     * or returns <code>null</code> if not found.
     */
    @Override
    public QueueItem getQueueById(long id) {
        long currentId = -1;

        QueueItem item = queue.selectItemById(id);
        if (item != null) {
            currentId = item.getId();
            BaseApplication.assertCondition(id == currentId);

            if (queueItemIds.get(currentId) == null) {
                scheduleSave(true, "selectByQueueAudioTrackId");
            }
        }

        // The selection is stored even when nothing matches, as -1, which clears the saved
        // selection.
        saveSelectedId(currentId);

        return item;
    }

    @Override
    public PlayQueue getCurrentQueue() {
        return queue;
    }

    /**
     * Clears the queue and its containers, and saves right away.
     */
    @Override
    public void play() {
        setModes(true, true);
    }

    @Override
    public void setModes(boolean immediateSave, boolean clearTracks) {
        // Under the container lock, every container is marked loaded, then reset, and the list is
        // emptied. The tracks are cleared afterwards and observers are notified with STOP.
        synchronized (queueContainers) {
            currentTrack = null;

            queueModified = true;
            for (BrowseNode container : this.queueContainers) {
                container.markLoaded();
                container.reset();
            }
            queueContainers.clear();
        }

        getCurrentQueue().clear();
        notifyObservers(PlayAction.STOP, null);

        // With immediateSave and clearTracks, the job handler is scheduled directly with zero
        // delay, without the saveEnabled check in scheduleSave. With immediateSave alone, an
        // immediate scheduled save is used.
        if (immediateSave) {
            if (clearTracks) {
                QueueUpdater handler = getJobHandler();

                if (handler != null) {
                    handler.schedule(0);
                }
            } else {
                scheduleSave(true, "clearQueue");
            }
        }
    }

    @Override
    public List<AudioEntry> getCollections() {
        return queue.getTracks();
    }

    @Override
    public void removeListener(QueueListener listener) {
        observers.remove(listener);
    }

    @Override
    public void addListener(QueueListener listener) {
        observers.add(listener);
    }

    public void notifyQueueChange() {
        notifyObservers(PlayAction.NONE, null);
    }

    /**
     * Delivers on the main thread, posting there when called from another thread. ignoreObserver,
     * which callers fill with their replyTo listener, is left out.
     */
    private void notifyObservers(final PlayAction action, final QueueListener ignoreObserver) {
        if (ThreadUtils.isMainThread()) {
            doNotifyObservers(action, ignoreObserver);
        } else {
            ThreadUtils.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    doNotifyObservers(action, ignoreObserver);
                }
            });
        }
    }

    private void doNotifyObservers(PlayAction action, QueueListener ignoreObserver) {
        if (checkThread) {
            ThreadUtils.assertMainThread();
        }

        // The change markers are read and reset before the decision, so back-to-back calls with no
        // new change and action NONE notify only once. Example: queueModified false and an
        // unchanged change time with NONE means no one is told, while STOP always notifies.
        long lastMod = listModTime;
        boolean modified = queueModified;
        listModTime = queue.getLastChangeTime();
        queueModified = false;

        if (modified || lastMod != listModTime || action != PlayAction.NONE) {
            if (verbose) {
                Logger2.verbose(logTag, "Notifying observers: playbackAction=" + action + ", listModTime=" + lastMod + "/" + listModTime + ", qMod=" + modified);
            }

            synchronized (observers) {
                for (QueueListener observer : observers) {
                    if (ignoreObserver != null) {
                        if (observer == ignoreObserver) {
                            continue;
                        }
                    }

                    observer.onQueueChanged(queue, action);
                }
            }
        } else {
            if (verbose) {
                Logger2.verbose(logTag, "Not notifying observers: nothing changed && action==NONE");
            }
        }
    }

    /**
     * Sends the read-only container list to every listener; main thread only.
     */
    void notifyQueueListeners() {
        if (checkThread) {
            ThreadUtils.assertMainThread();
        }

        synchronized (observers) {
            for (QueueListener observer : observers) {
                observer.onSongsChanged(getSongs());
            }
        }
    }

    /**
     * Returns an unmodifiable view of the containers in the queue.
     */
    @Override
    public List<BrowseNode> getSongs() {
        // The view wraps the synchronized list itself, so it reflects later changes to the
        // containers.
        return Collections.unmodifiableList(queueContainers);
    }

    @Override
    public int getRepeatMode() {
        // Returns the number of registered containers.
        return queueContainers.size();
    }

    public BrowseNode findContainerById(long id) {
        // Linear search under the lock; returns null if no container has the ID.
        synchronized (queueContainers) {
            for (BrowseNode container : this.queueContainers) {
                if (container.getId() == id) {
                    return container;
                }
            }
        }

        return null;
    }

    /**
     * Returns the <code>QueueItem</code> with the requested ID, or
     * returns <code>null</code> if not found.
     */
    @Override
    public QueueItem getSongById(long id) {
        return queue.getItemById(id);
    }

    /**
     * Returns the <code>QueueItem</code> with the requested media ID, or
     * returns <code>null</code> if not found.
     */
    @Override
    public QueueItem getSongByMediaId(String id) {
        return queue.findItemByUri(id);
    }

    /**
     * Returns the track of the selected <code>QueueItem</code>, or
     * <code>null</code> if no item is selected.
     */
    @Override
    public AudioEntry getCurrentCollection() {
        AudioEntry result = null;

        QueueItem item = getNextSong();
        if (item != null) {
            result = item.getTrack();
        }

        return result;
    }

    /**
     * Returns the selected <code>QueueItem</code>.
     */
    @Override
    public QueueItem getNextSong() {
        return queue.getSelectedItem();
    }

    /**
     * Returns the <code>QueueItem</code> at the given index.
     */
    @Override
    public QueueItem getSongAt(int index) {
        return queue.getItem(index);
    }

    @Override
    public boolean hasQueuedContainers() {
        return !queueContainers.isEmpty();
    }

    @Override
    public boolean isRepeat() {
        return repeat;
    }

    @Override
    public boolean isShuffle() {
        return shuffle;
    }

    @Override
    public boolean toggleRepeat() {
        repeat = !repeat;
        // queueModified ensures observers hear of the change even though no track moved.
        queueModified = true;
        saveRepeatPref();
        notifyQueueChange();

        return repeat;
    }

    @Override
    public boolean toggleShuffle(Context context, MediaControllerCompat session) {
        // Flips shuffle, stores it, and rebuilds the queue through unbindSession in the new mode.
        shuffle = !shuffle;
        queueModified = true;
        saveShufflePref();

        unbindSession(context, session);
        QueueCleaner.clearOthers(getNextSong());

        return shuffle;
    }

    @Override
    public void unbindSession(Context context, MediaControllerCompat session) {
        // Rebuilds the queue for the current shuffle mode. The selected item is kept only when the
        // session is absent or reports a state other than the two checked below, and an item is
        // selected. If every container is fully loaded, the queue is rebuilt from their buffers;
        // otherwise offsets return to 0, the kept item is queued as currentTrack and fresh fills
        // start.
        boolean playing = true;
        if (session != null && session.getPlaybackState() != null) {
            int state = session.getPlaybackState().getState();
            // stopped or paused
            if (state == 1 || state == 2) {
                playing = false;
            }
        }

        QueueItem nowPlaying = null;
        if (playing && queue.getSelectedIndex() >= 0 && queue.size() > 0) {
            nowPlaying = getNextSong();
        }

        boolean isFull = true;

        synchronized (queueContainers) {
            for (BrowseNode container : queueContainers) {
                container.setActive(shuffle);

                if (container.isFullyLoaded() == false) {
                    isFull = false;
                }
            }
        }

        // The queue is emptied before rebuilding; nowPlaying still holds the item selected
        // beforehand.
        queue.clear();

        if (isFull) {
            List<QueueItem> newTracks = new ArrayList<>();

            synchronized (queueContainers) {
                for (BrowseNode container : queueContainers) {
                    for (Entry next : container.getBuffer().getEntities()) {
                        if (next instanceof QueueItem) {
                            newTracks.add((QueueItem) next);
                        }
                    }

                    // Setting the offset to the index makes the in-order pick skip this container
                    // unless its index is below 1, and the random pick skip it unless its index is
                    // negative.
                    container.setOffset(container.getIndex());
                }
            }

            if (shuffle) {
                if (nowPlaying != null) {
                    queue.appendAndShuffle(newTracks, nowPlaying);
                } else {
                    queue.addAfterSelection(newTracks);
                }
            } else {
                queue.appendAll(newTracks);
                if (nowPlaying != null) {
                    queue.selectItemById(nowPlaying.getId());
                }
            }

            queue.ensureSelection();
            notifyQueueListeners();
        } else {
            List<BrowseNode> removeList = new ArrayList<>();

            synchronized (queueContainers) {
                for (BrowseNode container : queueContainers) {
                    // An offset of 0 makes each container be read again from the start by the
                    // fills below.
                    container.setOffset(0);
                }
            }

            queueContainers.removeAll(removeList);
            queueModified = true;

            if (nowPlaying != null) {
                // Queued first as currentTrack, so updateQueueWithChildEntities can replace it
                // with the loaded copy.
                currentTrack = nowPlaying;
                queue.append(nowPlaying);
            }

            // If no fill starts, listeners still get the container list now, because no
            // finishUpdate will follow.
            if (addToQueue(context, PlayAction.NONE, null) == false) {
                notifyQueueListeners();
            }
        }

        notifyObservers(PlayAction.NONE, null);

        scheduleSave(true, "repopulateQueue");
        saveSelectedItem();
    }

    /**
     * Returns <code>true</code> only if we have completely filled the
     * queue.
     */
    @Override
    public boolean isFull() {
        return queue.size() >= maxQueueSize;
    }

    /**
     * Values by node kind: 1 for ITEM nodes; container nodes get 2 with shuffle and 30 without;
     * other nodes get 30 with shuffle and 200 without.
     */
    int getTopUpLimit(BrowseNode container) {
        if (container.getBrowseType() == BrowseNode.BrowseType.ITEM) {
            return 1;
        }

        if (container.isContainer()) {
            if (shuffle) {
                return 2;
            } else {
                return 30;
            }
        } else {
            if (shuffle) {
                return 30;
            } else {
                return 200;
            }
        }
    }

    /**
     * Used by topUpContainer as the trim cap: 1 for ITEM nodes; container nodes get 1 with shuffle
     * and 100 without; other nodes get 2 with shuffle and 20 without.
     */
    int getTopupFetchSize2(BrowseNode container) {
        if (container.getBrowseType() == BrowseNode.BrowseType.ITEM) {
            return 1;
        }

        if (container.isContainer()) {
            if (shuffle) {
                return 1;
            } else {
                return 100;
            }
        } else {
            if (shuffle) {
                return 2;
            } else {
                return 20;
            }
        }
    }

    public int getFetchSize(BrowseNode container) {
        // In order, a container with a current item fetches as many as its buffer holds; otherwise
        // the size is 2 with shuffle and 25 without.
        if (container.getCurrentItem() != null && !shuffle) {
            return container.getBuffer().getEntities().size();
        }

        if (shuffle) {
            return 2;
        } else {
            return 25;
        }
    }

    @Override
    public boolean hasNext() {
        // True if any container is not exhausted; false for an empty list.
        synchronized (queueContainers) {
            for (BrowseNode container : queueContainers) {
                if (container.isExhausted() == false) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean hasPrevious() {
        return topUpPaused;
    }

    void setBusy(boolean paused) {
        this.topUpPaused = paused;
    }

    public static QueueItem createQueueItem(BrowseNode container, AudioEntry track) {
        return new QueueItemImpl(container, track);
    }

    @Override
    public void appendSong(QueueItem item, QueueListener replyTo) {
        // Removes the item from the queue, notifies every observer except replyTo, and schedules
        // an immediate save.
        queue.removeItem(item);
        notifyObservers(PlayAction.NONE, replyTo);
        scheduleSave(true, "remove - track");
    }

    @Override
    public void appendItem(BrowseNode container, QueueListener replyTo) {
        // Removes only the container from the list; tracks already queued from it stay in the
        // queue.
        queueContainers.remove(container);
        queueModified = true;
        notifyObservers(PlayAction.NONE, replyTo);
        scheduleSave(true, "remove = container");
    }

    @Override
    public void insertSongAt(QueueItem item, int position, QueueListener replyTo) {
        queue.moveItem(item, position);
        notifyObservers(PlayAction.NONE, replyTo);
        QueueCleaner.clearOthersInThread(getNextSong());
        scheduleSave(true, "move - track");
    }

    @Override
    public void insertItemAt(BrowseNode container, int position, QueueListener replyTo) {
        // The target position is checked against the list after removal. For example, moving index
        // 0 to 2 in a list of three removes it (size 2) and adds it at 2, the end. The same
        // position leaves the list as it is, but still notifies and saves.
        synchronized (queueContainers) {
            int oldPos = queueContainers.indexOf(container);

            if (oldPos >= 0) {
                if (position != oldPos) {
                    queueContainers.remove(oldPos);
                    queueModified = true;
                    if (position >= 0 && position <= queueContainers.size()) {
                        queueContainers.add(position, container);
                        queueModified = true;
                    } else {
                        BaseApplication.assertFail();
                    }
                }
            } else {
                BaseApplication.assertFail();
            }
        }

        notifyObservers(PlayAction.NONE, replyTo);
        scheduleSave(true, "move - container");
    }

    @Override
    public QueueItem getSongByIds(String mediaId, String title) {
        // ID -1 marks a single placeholder item built from a media ID. If the current -1 item
        // already has that media ID, it is returned. Otherwise a new one-track node is made, the
        // old -1 item is removed and the new one goes to the front of the queue.
        QueueItem item = queue.getItemById(-1);
        if (item != null && TextUtils.equals(item.getTrack().getInternalId(), mediaId)) {
            return item;
        }

        if (verbose) {
            Logger2.verbose(logTag, "Creating fake media queue item for: " + mediaId);
        }

        DeviceId room_id = EmptyMediaLibrary.EMPTY_DESCRIPTOR;

        AudioEntryImpl audioEntry = new AudioEntryImpl(room_id, mediaId, "TITLE");
        BrowseNodeImpl node = createBrowseNode(audioEntry);

        if (item != null) {
            queue.removeItem(item);
        }

        item = new QueueItemImpl(node, audioEntry);
        item.setId(-1);
        item.setName(title);
        queue.prepend(item);

        return item;
    }

    @Override
    public void skipNext() {
        // Removes the -1 placeholder, if any, through appendSong.
        QueueItem item = queue.getItemById(-1);
        if (item != null) {
            appendSong(item, null);
        }
    }

    public static BrowseNodeImpl createBrowseNode(AudioEntry audioEntry) {
        BrowseSource source = RendererManager.getRendererByDescriptor(audioEntry.getDeviceId());
        // The description is the title plus " - " and the label when the label is not empty. For
        // example, title Song and label Artist give "Song - Artist".
        StringBuilder desc = new StringBuilder(audioEntry.getTitle());

        String title = audioEntry.getLabel();
        if (!TextUtils.isEmpty(title)) {
            desc.append(" - ").append(title);
        }

        ContainerEntryImpl containerEntry = new ContainerEntryImpl(audioEntry.getDeviceId(), ContainerEntry.ContainerType.NONE, "", 0, desc.toString());

        BrowseNodeImpl node = new BrowseNodeImpl(source, containerEntry, desc.toString(), BrowseNode.BrowseType.ITEM);

        List<Entry> tracks = new ArrayList<>();
        QueueItem trackEntry = createQueueItem(node, audioEntry);
        tracks.add(trackEntry);

        // The node holds exactly one track, set as its current item, with index 1 and offset 0.
        node.getBuffer().replaceEntities(tracks, 0, false);
        node.setCurrentItem(trackEntry);
        node.setIndex(tracks.size());
        node.setOffset(0);

        return node;
    }

    static BrowseNode findContainerFor(BrowseNode parent, ContainerEntry me) {
        return null;
    }

    /**
     * A new station track that changes the queued tracks, or a clear, resets the whole queue
     * through play(). An in-place update only marks the queue modified, notifies and schedules a
     * save.
     */
    private ZooterRadioProvider.StationListener stationListener = new ZooterRadioProvider.StationListener() {
        @Override
        public void onTrackAdded(AudioEntry track) {
            if (ZooterRadioProvider.applyTrackUpdateAll(getCollections(), track)) {
                play();
            }
        }

        @Override
        public void onTrackUpdated(AudioEntry track, StationInfo container, StationUpdate... updates) {
            if (ZooterRadioProvider.applyTrackUpdate(getCollections(), track, container, updates)) {
                queueModified = true;
                notifyQueueChange();
                scheduleSave(true, "station updated");
            }
        }

        @Override
        public void onCleared() {
            play();
        }
    };
}
