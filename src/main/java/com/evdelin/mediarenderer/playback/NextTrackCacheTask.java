/*
 * Refreshes the format metadata of one audio entry on a background thread and, when the task is
 * built with notifyOnDone true, then queues the same refresh for the entry one place after the
 * player's current index. doInBackground passes its params to prefetch, which is guarded by a
 * static running flag shared by every instance: a call that arrives while another is in progress
 * returns a zero result without doing any work. cacheTrack returns 6 when it detached the entry
 * from its renderer or refreshed the selected resource, and 0 otherwise. needsCaching makes the
 * refresh decision from the format-info preference mode and the resource's metadata status. The
 * next-track pass runs on its own thread after the flag has been cleared, so the flag does not
 * cover it.
 */
package com.evdelin.mediarenderer.playback;

import com.evdelin.app.BaseApplication;
import com.evdelin.browse.BrowseSource;
import com.evdelin.accounts.RendererManager;
import com.evdelin.media.model.AudioEntry;
import com.evdelin.media.model.Track;
import com.evdelin.mediarenderer.playback2.ResourceResolver;
import com.evdelin.mediarenderer.playback3.PlayingNowPrefs;
import com.evdelin.queue.PlayerController;
import com.evdelin.queue2.QueueItem;
import com.evdelin.util.CallbackAsyncTask;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.ThreadUtils;

/**
 * Updates the format metadata of a track on a background thread, optionally
 * followed by the next track in the queue.
 */
public class NextTrackCacheTask extends CallbackAsyncTask {
    private static final String tag = Logger2.tagFor(NextTrackCacheTask.class);

    // Set while a task is running; further tasks return immediately
    private static volatile boolean running;
    /**
     * When true, prefetch also schedules cacheNextTrack after handling the first entry.
     */
    private boolean notifyOnDone;

    @Override
    protected Object doInBackground(Object[] params) {
        // The generic params are cast to AudioEntry[], and only the first element is ever used.
        return prefetch((AudioEntry[]) params);
    }

    public NextTrackCacheTask(boolean notifyOnDone) {
        this.notifyOnDone = notifyOnDone;
    }

    protected TaskResult prefetch(AudioEntry... params) {
        // running is static, so this check applies across all instances; a busy call yields
        // TaskResult(0, null).
        if (running) {
            return new TaskResult(0, null);
        }
        int result = 0;
        running = true;
        try {
            // An empty params array skips the first entry but still allows the next-track pass
            // below.
            if (params.length > 0) {
                result = cacheTrack(params[0]);
            }
            if (notifyOnDone) {
                // The next-track pass is handed to another thread, so prefetch returns and clears
                // running without waiting for it.
                ThreadUtils.executeBackground(new Runnable() {
                    @Override
                    public void run() {
                        cacheNextTrack();
                    }
                });
            }
        } catch (Exception e) {
            // If cacheTrack throws, result keeps its initial 0 and the error is only logged.
            Logger2.error(tag, "GCRMT: 53", e);
        } finally {
            // The flag is cleared in finally so that an exception cannot block every later task.
            running = false;
        }
        return new TaskResult(result, null);
    }

    private int cacheTrack(AudioEntry song) {
        // A null entry does no work and returns 0.
        if (song == null) {
            return 0;
        }
        int result = 0;
        // An entry missing metadata is detached from the renderer found by its device id; if no
        // renderer is found, result stays 0.
        if (song.isMissingMetadata()) {
            BrowseSource renderer = RendererManager.getRendererByDescriptor(song.getDeviceId());
            if (renderer != null) {
                renderer.detachItem(song);
                result = 6;
            }
        }
        // Explicit entries stop after the detach step and keep that step's result.
        if (song.isExplicit()) {
            return result;
        }

        Track res = song.getSelectedResource();
        if (res == null) {
            return result;
        }
        // For example, in mode 2 a resource that is already ready is skipped, and result keeps the
        // value from the detach step.
        if (needsCaching(res)) {
            ResourceResolver.updateResourceMetadata2(song, res);
            result = 6;
        }
        return result;
    }

    private void cacheNextTrack() {
        PlayerController controller = PlayerController.getInstance();
        // Looks at the item one after the current index; a null item ends the pass quietly.
        QueueItem nextItem = controller.getSongAt(controller.getCurrentIndex() + 1);
        if (nextItem != null) {
            AudioEntry nextEntry = nextItem.getTrack();
            cacheTrack(nextEntry);
        }
    }

    /**
     * Mode 1 never refreshes; mode 2 skips ready resources; mode 3 skips playable ones; any other
     * mode goes straight to the status test. Only PARTIAL status returns true, so mode 3 with an
     * unplayable PARTIAL resource returns true.
     */
    private boolean needsCaching(Track resource) {
        int formatInfoMode = PlayingNowPrefs.getFormatInfoMode(BaseApplication.getAppContext());
        if (formatInfoMode == 1) {
            return false;
        } else if (formatInfoMode == 2) {
            if (resource.isReady()) {
                return false;
            }
        } else if (formatInfoMode == 3) {
            if (resource.isPlayable()) {
                return false;
            }
        }
        if (resource.getMetadataStatus() == Track.MetadataStatus.PARTIAL) {
            return true;
        }
        return false;
    }
}
