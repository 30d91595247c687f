/*
 * Keeps an in-memory index of station entries, grouped by getDescription2() and keyed within each
 * group by composer, or by subtitle when composer is null. refresh() rebuilds the index from a
 * cursor's loaded entities, which it reads on the main thread. find and contains answer membership
 * queries, and removeStation drops single entries. Writes go through synchronized methods, while
 * the concurrent maps let lookups run without that lock.
 */
package com.evdelin.genre;

import com.evdelin.app.BaseApplication;
import com.evdelin.h.loaders.EntryCursorBase;
import com.evdelin.media.model.AudioEntry;
import com.evdelin.media.model.MediaNode;
import com.evdelin.util2.Holders;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.ThreadUtils;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class StationCache {
    private static final String LOG_TAG = Logger2.tagFor(StationCache.class);

    /**
     * The outer key is the type string; inner maps are created on first use and are only cleared
     * on refresh, never removed.
     */
    private static final ConcurrentHashMap<String, ConcurrentHashMap<String, AudioEntry>> stationsByType =
            new ConcurrentHashMap<>();

    /**
     * Ensures only one rebuild runs at a time; an overlapping call returns at once without
     * refreshing.
     */
    private static final AtomicBoolean syncing = new AtomicBoolean(false);

    /**
     * Rebuilds the cache from the entities loaded by the cursor.
     */
    public static void refresh(final EntryCursorBase cursor) {
        if (!syncing.compareAndSet(/*expected*/ false, /*new*/ true)) return;

        try {
            // Clear all entries for each type
            for (ConcurrentHashMap<String, AudioEntry> map : stationsByType.values()) {
                // Entries are cleared before the new snapshot arrives, so a lookup made during
                // refresh can miss a station that is still present.
                map.clear();
            }

            // On the main thread the assertion flags the call, but the cursor is still read
            // directly, since posting to the main thread and waiting here would block on itself.
            if (ThreadUtils.isMainThread()) {
                BaseApplication.assertFail();

                List<MediaNode> nodes = cursor.getAllLoadedEntities2();
                cacheStations(nodes);
            } else {
                final CountDownLatch latch = new CountDownLatch(1);
                final Holders.Holder<List<MediaNode>> holder = new Holders.Holder<List<MediaNode>>();
                ThreadUtils.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        holder.setValue(cursor.getAllLoadedEntities2());
                        latch.countDown();
                    }
                });

                try {
                    // Waits at most five seconds for the main-thread read; a timeout is asserted
                    // and logged, and caching still goes ahead with whatever the holder contains.
                    boolean waitResult = latch.await(5, TimeUnit.SECONDS);
                    if (!waitResult) {
                        BaseApplication.assertFail();
                        Logger2.error("ZF", "ZF[48]");
                    }

                    cacheStations(holder.getValue());
                } catch (Exception ex) {
                    Logger2.error("ZF", "ZF[37]: " + ex.toString());
                }
            }
        } finally {
            // Runs even after an exception, so later refreshes are not locked out.
            syncing.getAndSet(false);
        }
    }

    private static synchronized void cacheStations(List<MediaNode> nodes) {
        if (nodes == null) return;
        for (MediaNode entity : nodes) {
            if (entity instanceof AudioEntry) {
                // The full list size becomes the initial capacity of any new type map, an
                // overestimate when the nodes span several types.
                putStation((AudioEntry) entity, nodes.size());
            }
        }
    }

    private static synchronized void putStation(AudioEntry entry, int capacity) {
        String type = entry.getDescription2();
        if (type == null) {
            BaseApplication.assertFail();
            return;
        }

        ConcurrentHashMap<String, AudioEntry> entries = stationsByType.get(type);
        if (entries == null) {
            entries = new ConcurrentHashMap<String, AudioEntry>(capacity);
            stationsByType.put(type, entries);
        }
        String key = keyOf(entry);
        // keyOf has already asserted on a null key; the entry is skipped, though an empty type map
        // may just have been created for it.
        if (key == null) return;

        entries.put(key, entry);
    }

    public static synchronized void removeStation(AudioEntry entry) {
        String type = entry.getDescription2();
        if (type == null) {
            BaseApplication.assertFail();
            return;
        }

        ConcurrentHashMap<String, AudioEntry> entries = stationsByType.get(type);
        if (entries == null) return;

        String key = keyOf(entry);
        if (key == null) return;

        entries.remove(key);
    }

    public static boolean contains(AudioEntry station) {
        AudioEntry found = find(station);
        return (found != null);
    }

    public static AudioEntry find(AudioEntry station) {
        // A station of type "F" counts as found without consulting the cache, and the argument
        // itself is returned.
        if (ZooterRadioProvider.isStationOfType(station, "F")) return station;
        return lookup(station);
    }

    private static AudioEntry lookup(AudioEntry station) {
        String type = station.getDescription2();
        if (type == null) {
            BaseApplication.assertFail();
            return null;
        }

        ConcurrentHashMap<String, AudioEntry> entries = stationsByType.get(type);
        if (entries == null) return null;

        String key = keyOf(station);
        if (key == null) return null;

        return entries.get(key);
    }

    private static String keyOf(AudioEntry entry) {
        // Example: composer "abc" gives key "abc"; a null composer with subtitle "42" gives key
        // "42".
        String key = entry.getComposer();
        if (key == null) {
            key = entry.getSubtitle();
        }
        if (key == null) {
            BaseApplication.assertFail();
        }
        return key;
    }
}
