/*
 * Helper methods around a Cast session. They render Cast status codes, player states, idle reasons
 * and repeat modes as readable strings, and log or clear the receiver's queue through
 * VideoCastManager. Other helpers stop or resume playback before disconnecting and check routes
 * through MediaRouterHelper. Each describe method appends the raw number in parentheses, so values
 * it does not know still show up in logs. Most logging runs only in debug builds, while
 * logQueueItems and logQueueItem log in every build.
 */
package com.evdelin.mediarenderer.playback3;

import android.text.TextUtils;

import com.evdelin.app.BaseApplication;
import com.evdelin.mediarenderer.playback2.MediaRouterHelper;
import com.evdelin.util2.ListUtils;
import com.evdelin.util2.Logger2;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.libraries.cast.companionlibrary.cast.MediaQueue;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

import java.util.List;

public class CastStatusLogger {

    public static final String logTag = "b";
    private static final boolean debugEnabled = BaseApplication.isDebugBuild();

    /**
     * Example: 7 gives "NETWORK_ERROR (7)". An unlisted code such as 1 gives "UNKNOWN STATUS CODE
     * (1)" with two spaces, because the prefix already ends in one. Both 16 and 2002 read
     * "CANCELED" and differ only by the number.
     */
    public static String describeStatusCode(int statusCode) {
        String codeString = "UNKNOWN STATUS CODE ";
        switch (statusCode) {
            case -1:
                codeString = "SUCCESS_CACHE";
                break;
            case 0:
                codeString = "SUCCESS";
                break;
            case 2:
                codeString = "SERVICE_VERSION_UPDATE_REQUIRED";
                break;
            case 3:
                codeString = "SERVICE_DISABLED";
                break;
            case 4:
                codeString = "SIGN_IN_REQUIRED";
                break;
            case 5:
                codeString = "INVALID_ACCOUNT";
                break;
            case 6:
                codeString = "RESOLUTION_REQUIRED";
                break;
            case 7:
                codeString = "NETWORK_ERROR";
                break;
            case 8:
                codeString = "INTERNAL_ERROR";
                break;
            case 10:
                codeString = "DEVELOPER_ERROR";
                break;
            case 13:
                codeString = "RESOURCE_SELECTION_ERROR";
                break;
            case 14:
                codeString = "INTERRUPTED";
                break;
            case 15:
                codeString = "TIMEOUT";
                break;
            case 16:
                codeString = "CANCELED";
                break;
            case 17:
                codeString = "API_NOT_CONNECTED";
                break;
            case 2000:
                codeString = "AUTHENTICATION_FAILED";
                break;
            case 2001:
                codeString = "INVALID_REQUEST";
                break;
            case 2002:
                codeString = "CANCELED";
                break;
            case 2003:
                codeString = "NOT_ALLOWED";
                break;
            case 2004:
                codeString = "APPLICATION_NOT_FOUND";
                break;
            case 2005:
                codeString = "APPLICATION_NOT_RUNNING";
                break;
            case 2006:
                codeString = "MESSAGE_TOO_LARGE";
                break;
            case 2007:
                codeString = "MESSAGE_SEND_BUFFER_TOO_FULL";
                break;
            case 2100:
                codeString = "FAILED";
                break;
            case 2103:
                codeString = "REPLACED";
                break;
            case 2200:
                codeString = "ERROR_SERVICE_CREATION_FAILED";
                break;
            case 2201:
                codeString = "ERROR_SERVICE_DISCONNECTED";
                break;
        }
        return codeString + " (" + statusCode + ")";
    }

    /**
     * Matches the MediaStatus player-state constants; any other value keeps the unknown label.
     */
    public static String describePlayerState(int playerState) {
        String stateString = "UNKNOWN PLAYER STATE";
        switch (playerState) {
            case MediaStatus.PLAYER_STATE_BUFFERING:
                stateString = "PLAYER_STATE_BUFFERING";
                break;
            case MediaStatus.PLAYER_STATE_IDLE:
                stateString = "PLAYER_STATE_IDLE";
                break;
            case MediaStatus.PLAYER_STATE_PAUSED:
                stateString = "PLAYER_STATE_PAUSED";
                break;
            case MediaStatus.PLAYER_STATE_PLAYING:
                stateString = "PLAYER_STATE_PLAYING";
                break;
            case MediaStatus.PLAYER_STATE_UNKNOWN:
                stateString = "PLAYER_STATE_UNKNOWN";
                break;
        }
        return stateString + " (" + playerState + ")";
    }


    /**
     * Matches the MediaStatus idle-reason constants; other values keep the default label.
     */
    public static String describeIdleReason(int idleReason) {
        String stateString = "UNKNOWN PLAYER STATE";
        switch (idleReason) {
            case MediaStatus.IDLE_REASON_CANCELED:
                stateString = "IDLE_REASON_CANCELED";
                break;
            case MediaStatus.IDLE_REASON_ERROR:
                stateString = "IDLE_REASON_ERROR";
                break;
            case MediaStatus.IDLE_REASON_FINISHED:
                stateString = "IDLE_REASON_FINISHED";
                break;
            case MediaStatus.IDLE_REASON_INTERRUPTED:
                stateString = "IDLE_REASON_INTERRUPTED";
                break;
            case MediaStatus.IDLE_REASON_NONE:
                stateString = "IDLE_REASON_NONE";
                break;
        }
        return stateString + " (" + idleReason + ")";
    }


    /**
     * Matches the four MediaStatus repeat-mode constants; anything else is labelled unknown.
     */
    public static String describeRepeatMode(int repeatMode) {
        String repeatModeString = "UNKNOWN REPEAT MODE";
        switch (repeatMode) {
            case MediaStatus.REPEAT_MODE_REPEAT_ALL:
                repeatModeString = "REPEAT_MODE_REPEAT_ALL";
                break;
            case MediaStatus.REPEAT_MODE_REPEAT_SINGLE:
                repeatModeString = "REPEAT_MODE_REPEAT_SINGLE";
                break;
            case MediaStatus.REPEAT_MODE_REPEAT_OFF:
                repeatModeString = "REPEAT_MODE_REPEAT_OFF";
                break;
            case MediaStatus.REPEAT_MODE_REPEAT_ALL_AND_SHUFFLE:
                repeatModeString = "REPEAT_MODE_REPEAT_ALL_AND_SHUFFLE";
                break;
        }
        return repeatModeString + " (" + repeatMode + ")";
    }

    /**
     * Does nothing without a connected manager. Otherwise it collects every queue item id and
     * removes them all in one queueRemoveItems call, skipping the call for an empty queue.
     */
    public static void clearDeviceQueue(VideoCastManager castManager) {
        if (castManager == null || !castManager.isConnected()) {
            return;
        }
        try {
            MediaQueue mediaQueue = castManager.getMediaQueue();
            if (mediaQueue != null) {
                List<MediaQueueItem> queueItems = mediaQueue.getQueueItems();
                if (queueItems != null) {
                    int[] itemIds = ListUtils.mapToIntArray(queueItems,
                            new ListUtils.IntMapper<MediaQueueItem>() {
                                @Override
                                public int map(MediaQueueItem item) {
                                    return item.getItemId();
                                }
                            });
                    if (itemIds.length > 0) {
                        if (debugEnabled) Logger2.error(logTag, "calling castManager.queueRemoveItems: size=" + itemIds.length);
                        castManager.queueRemoveItems(itemIds,null);
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure while reading or clearing the queue is logged and swallowed, so callers
            // never see an exception.
            Logger2.error(logTag, "Error removing queue items: " + ex);
        }
    }

    public static void logDeviceQueue(VideoCastManager castManager) {
        // In release builds this returns before touching the manager.
        if (!debugEnabled) return;

        Logger2.verbose(logTag, "START: =====================================");
        // Logging stops at the first null among the manager, its queue and the item list; the END
        // marker is written only when the item list is present.
        if (castManager == null) {
            Logger2.verbose("logDeviceQueue", "castManager == null");
            return;
        }
        MediaQueue mq = castManager.getMediaQueue();
        if (mq == null) {
            Logger2.verbose("logDeviceQueue", "mq == null");
            return;
        }
        Logger2.verbose("logDeviceQueue", "size == " + mq.getCount());
        if (mq.getQueueItems() == null) {
            Logger2.verbose("logDeviceQueue", "items == null");
            return;
        }

        for (MediaQueueItem mi : mq.getQueueItems()) {
            Logger2.verbose("logDeviceQueue", "Items:");
            Logger2.verbose("logDeviceQueue", "  id == " + mi.getItemId());
            MediaInfo mediaInfo = mi.getMedia();
            // An item without media, or media without metadata, logs what it has and moves to the
            // next item.
            if (mediaInfo == null) {
                Logger2.verbose("logDeviceQueue", "    mi == null");
                continue;
            }
            Logger2.verbose("logDeviceQueue", "    mi.contentId=" + mediaInfo.getContentId());
            Logger2.verbose("logDeviceQueue", "    mi.contentId=" + mediaInfo.getContentType());
            Logger2.verbose("logDeviceQueue", "    mi.duration=" + mediaInfo.getStreamDuration());
            MediaMetadata mm = mediaInfo.getMetadata();
            if (mm == null) {
                Logger2.verbose("logDeviceQueue", "    mm == null");
                continue;
            }

            Logger2.verbose("logDeviceQueue", "    md.KEY_TITLE=" + mm.getString(MediaMetadata.KEY_TITLE));
        }
        Logger2.verbose("logDeviceQueue", "END: =====================================");
    }

    /**
     * Returns at once if the device is neither connected nor connecting. Stop or play is attempted
     * only when connected with a remote player and a non-empty queue; in every other case it goes
     * straight to the disconnect.
     */
    public static void togglePlayback(boolean isStopAction, boolean isAppVisible) {
        VideoCastManager vcm = VideoCastManager.getInstance();
        if (!(vcm.isConnected() || vcm.isConnecting())) {
            return;
        }

        MediaStatus status = vcm.getMediaStatus();
        if (vcm.isConnected() && vcm.getRemoteMediaPlayer() != null && status != null && status.getQueueItemCount() > 0) {
            try {
                if (isStopAction) {
                    vcm.stop();
                } else {
                    if (debugEnabled) logDeviceQueue(vcm);

                    vcm.play();
                }
            } catch (com.google.android.libraries.cast.companionlibrary.cast.exceptions.CastException
                    | com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException
                    | com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException ex) {
                if (debugEnabled) Logger2.error(logTag, "Exception on vcm.stop() or vcm.play(): " + ex);
            } catch (Exception ex) {
                if (debugEnabled) Logger2.error(logTag, "Exception on vcm.stop() or vcm.play(): " + ex);
                BaseApplication.assertFail();
            }
        }
        // Runs after the stop or play attempt even if it threw, so any session that passed the
        // first check ends disconnected.
        vcm.disconnectDevice(isStopAction, true, isAppVisible);
    }

    /**
     * Logs each item in array order via logQueueItem.
     */
    public static void logQueueItems(MediaQueueItem[] mqis) {
        Logger2.verbose(logTag, new Object[] { "MediaQueueItems" });
        for (MediaQueueItem item : mqis) {
            logQueueItem(item);
        }
    }

    /**
     * Logs the item id, then its media's content id and content type.
     */
    public static void logQueueItem(MediaQueueItem mqi) {
        Logger2.verbose(logTag, "  MediaQueueItem: itemId=" + mqi.getItemId());
        MediaInfo mediaInfo = mqi.getMedia();
        Logger2.verbose(logTag, "    contentId()=" + mediaInfo.getContentId()
                + ", contentType()=" + mediaInfo.getContentType());
    }

    /**
     * False without a connection or remote player. Otherwise the selected MediaRouter route's id
     * is compared with contentId through TextUtils.equals, which also treats two nulls as equal.
     */
    public static boolean isCurrentContent(VideoCastManager castManager, String contentId) {
        if (!castManager.isConnected() || castManager.getRemoteMediaPlayer() == null) {
            return false;
        }
        String deviceContentId = MediaRouterHelper.getMediaRouter().getSelectedRoute().getId();
        if (!TextUtils.equals(deviceContentId, contentId)) {
            return false;
        }

        return true;
    }

    /**
     * Only an enabled route whose id equals routeId exactly counts as available.
     */
    public static boolean isRouteAvailable(String routeId) {
        for (android.support.v7.media.MediaRouter.RouteInfo routeInfo : MediaRouterHelper.getMediaRouter().getRoutes()) {
            if (routeInfo.isEnabled() && routeInfo.getId().equals(routeId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports the device mute state straight from the manager.
     */
    public static boolean isMuted(VideoCastManager castManager) {
        return castManager.isDeviceMute();
    }

}
