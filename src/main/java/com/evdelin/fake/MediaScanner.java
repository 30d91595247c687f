/*
 * Feeds local audio file paths to the Android media scanner. scheduleScan picks a path from a
 * node, and enqueuePath adds it to a thread-safe queue and opens a MediaScannerConnection if none
 * exists. Once the service reports that it is connected, scanPendingFiles drains the queue,
 * disconnects and clears the connection, so the next queued path opens a fresh one. The queue and
 * the connection field are the state shared between calling threads and the scanner callback.
 */
package com.evdelin.fake;

import android.media.MediaScannerConnection;
import android.net.Uri;

import com.evdelin.app.BaseApplication;
import com.evdelin.media.model.AudioEntry;
import com.evdelin.media.model.ContainerEntry;
import com.evdelin.media.model.MediaNode;
import com.evdelin.media.model.Track;
import com.evdelin.util2.Logger2;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaScanner {
    private static final String LOG_TAG = Logger2.tagFor(MediaScanner.class);

    /**
     * Set in ensureConnected, and cleared after each drain or when scanFile finds it disconnected;
     * volatile so the callback thread sees the latest reference.
     */
    private volatile MediaScannerConnection connection;
    /**
     * Paths waiting for a connected scanner; any thread may add, and only scanPendingFiles
     * removes.
     */
    private final ConcurrentLinkedQueue<String> pendingPaths = new ConcurrentLinkedQueue<>();

    /**
     * Uses the same test as scheduleScan: audio entries, and containers whose type is
     * CONTAINER_CHILDREN, qualify.
     */
    public boolean needsScan(MediaNode node) {
        if (node instanceof AudioEntry) {
            return true;
        }
        return node instanceof ContainerEntry && ((ContainerEntry) node).getContainerType() == ContainerEntry.ContainerType.CONTAINER_CHILDREN;
    }

    public void scheduleScan(MediaNode node) {
        if (node instanceof AudioEntry) {
            queueTrackPath((AudioEntry) node);
        } else if (node instanceof ContainerEntry) {
            ContainerEntry container = (ContainerEntry) node;
            if (container.getContainerType() == ContainerEntry.ContainerType.CONTAINER_CHILDREN) {
                onContainerScan(container);
            }
        }
    }

    private void onContainerScan(ContainerEntry container) {
    }

    /**
     * Returns without queuing when there is no resource list, and an empty list leaves fileUri
     * null, so nothing is queued then either.
     */
    public void queueTrackPath(AudioEntry item) {
        CopyOnWriteArrayList<Track> tracks = item.getResources();
        if (tracks == null) {
            return;
        }
        // Prefer the first resource with a file: scheme, otherwise the last one seen
        Uri fileUri = null;
        for (Track t: tracks) {
            fileUri = t.getUriEntry().getUri();
            String scheme = fileUri.getScheme();
            if (scheme != null && scheme.equals("file")) {
                break;
            }
        }
        if (fileUri != null) {
            String path = fileUri.getPath();
            if (path != null) {
                enqueuePath(path);
            }
        }
    }

    private void enqueuePath(String path) {
        pendingPaths.add(path);
        ensureConnected();
    }

    /**
     * Synchronized so two threads enqueueing at once cannot both see a null connection and open
     * two connections; while a connection exists, new paths just wait in the queue for its drain.
     */
    private synchronized void ensureConnected() {
        if (pendingPaths.isEmpty()) {
            return;
        }
        if (connection == null) {
            connection = new MediaScannerConnection(BaseApplication.getAppContext(), new MediaScannerConnection.MediaScannerConnectionClient() {
                @Override
                public void onMediaScannerConnected() {
                    // Runs only after the service binds, which is when scanFile calls become
                    // possible.
                    scanPendingFiles();
                }

                @Override
                public void onScanCompleted(String path, Uri uri) {}
            });
            connection.connect();
        }
    }

    /**
     * Stops at the first sign of a lost connection and leaves the remaining paths queued, but
     * still closes and clears the connection; the count i covers only paths handed to scanFile.
     */
    private synchronized void scanPendingFiles() {
        int i = 0;
        String path;
        while ((path = pendingPaths.peek()) != null) {
            if (connection == null || !connection.isConnected()) {
                break;
            }
            // Only this synchronized method removes entries, so this drops the head that was just
            // peeked.
            pendingPaths.remove(path);
            scanFile(path);
            ++i;
        }
        if (connection != null) {
            connection.disconnect();
        }
        connection = null;
        // Reports how many paths were handed to the scanner in this drain.
        BaseApplication.showMessageWithCode("Scanned " + i + " files", 1008);
    }

    /**
     * Clears the field when the connection has dropped, so the next ensureConnected builds a new
     * one; a null mime type lets the scanner infer it from the file extension.
     */
    private void scanFile(String path) {
        if (connection == null) {
            return;
        } else if (!connection.isConnected()) {
            connection = null;
            return;
        }

        connection.scanFile(path, /* mimeType */ null);
    }
}
