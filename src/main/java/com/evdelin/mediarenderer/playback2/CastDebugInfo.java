/*
 * Builds a plain-text dump of the Cast companion library's media queue and shows it in a copyable
 * dialog. showDebugInfo checks whether the VideoCastManager singleton is connected; if it is, the
 * title is replaced by the device name and the text comes from getDebugInfo, which calls
 * dumpCastState, which appends the queue dump and a trailing newline. Every line is produced by
 * formatEntry as "key: value" plus a newline, with leading spaces marking nesting. getDebugInfo
 * turns the library's two checked exceptions into Error, so a disconnection during the dump
 * propagates as an unchecked error.
 */
package com.evdelin.mediarenderer.playback2;

import android.content.Context;

import com.evdelin.dialog.DialogHelper;
import com.evdelin.mediarenderer.playback3.CastPlaybackSettings;
import com.evdelin.mediarenderer.playback3.CastStatusLogger;
import com.google.android.gms.cast.MediaQueueItem;

import java.util.List;

/**
 * Provides debug information about the Cast playback state.
 */

public class CastDebugInfo {

    /**
     * The caller's title is shown only when no device is connected.
     */
    public static void showDebugInfo(Context ctx, String title) {
        com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager castMgr =
                com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager.getInstance();
        String info;
        if (castMgr.isConnected()) {
            title = castMgr.getDeviceName();
            info = getDebugInfo();
        } else {
            info = "Not Connected";
        }
        DialogHelper.showCopyableDialog(ctx, title, info);
    }

    private static String getDebugInfo() {
        try {
            return dumpCastState();
        } catch (com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException e) {
            // Wrapping in Error means callers are not forced to catch these exceptions, but the
            // failure is not handled either.
            throw new Error(e);
        } catch (com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException e) {
            throw new Error(e);
        }
    }

    private static String dumpCastState() throws com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException,
            com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException {

        com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager castMgr =
                com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager.getInstance();
        String result = "";

        // Media queue
        result += dumpMediaQueue(castMgr, true);

        result += "\n";

        return result;
    }

    /**
     * With truncated true, each item shows only its id, its title and its custom data; false adds
     * autoplay, duration, preload time, start time and the media object.
     */
    private static String dumpMediaQueue(com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager castMgr, boolean truncated) {
        String result = "";
        com.google.android.libraries.cast.companionlibrary.cast.MediaQueue mediaQueue = castMgr.getMediaQueue();
        // A null queue produces the single line "mediaQueue: null" and nothing more.
        if (mediaQueue == null) {
            result += formatEntry("mediaQueue", "null");
            return result;
        } else {
            result += "mediaQueue:\n";
        }
        result += "  " + formatEntry("getRepeatMode", "" + CastStatusLogger.describeRepeatMode(mediaQueue.getRepeatMode()));
        result += "  " + formatEntry("getCount", "" + mediaQueue.getCount());
        result += "  " + formatEntry("getCurrentItemPosition", "" + mediaQueue.getCurrentItemPosition());
        MediaQueueItem currentItem = mediaQueue.getCurrentItem();
        // The title is read from the metadata under the Cast TITLE key, and null is printed when
        // there is no current item.
        result += "  " + formatEntry("getCurrentItem", currentItem == null ? "null"
                : currentItem.getMedia().getMetadata().getString("com.google.android.gms.cast.metadata.TITLE"));

        // The note is printed before the item list so that a short list is not read as a lost
        // queue.
        if (CastPlaybackSettings.isGaplessEnabled()) {
            result += "\nDevice queue may not be fully populated due to FLAC/WAV gapless mode being enabled.\n";
        }

        List<MediaQueueItem> allItems = mediaQueue.getQueueItems();
        // A null item list leaves out the "All Items" section entirely.
        if (allItems != null) {
            result += "  All Items:\n";
            for (MediaQueueItem item : allItems) {
                // For example, item 7 titled Song yields "    getItemId: 7" followed by "
                // MediaMetadata.KEY_TITLE: Song".
                result += "    " + formatEntry("getItemId", "" + item.getItemId());
                result += "      " + formatEntry("MediaMetadata.KEY_TITLE",
                        item.getMedia().getMetadata().getString("com.google.android.gms.cast.metadata.TITLE"));
                result += "      " + formatEntry("getCustomData", "" + item.getMedia().getCustomData());
                if (!truncated) {
                    result += "      " + formatEntry("getAutoplay", "" + item.getAutoplay());
                    result += "      " + formatEntry("getPlaybackDuration", "" + item.getPlaybackDuration());
                    result += "      " + formatEntry("getPreloadTime", "" + item.getPreloadTime());
                    result += "      " + formatEntry("getStartTime", "" + item.getStartTime());
                    result += "      " + formatEntry("getMedia", "" + item.getMedia());
                }
            }
        }
        return result;
    }

    /**
     * For example, ("getCount", "3") gives "getCount: 3" followed by a newline.
     */
    private static String formatEntry(String key, String value) {
        return key + ": " + value + "\n";
    }
}
