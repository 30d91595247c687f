// Stand-in for the Cast Companion Library's VideoCastConsumerImpl (the library is not served): the
// callbacks that VideoCastManager sends, each empty until overridden.
package com.google.android.libraries.cast.companionlibrary.cast.callbacks;

import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.common.ConnectionResult;

import java.util.List;

/**
 * Unlike the library's class of this name, this stub implements no consumer interface; like the
 * library's, it leaves every callback empty.
 */
public class VideoCastConsumerImpl {
    public void onConnected() {
    }

    public void onDisconnected() {
    }

    public void onConnectionFailed(ConnectionResult result) {
    }

    public void onFailed(int resourceId, int statusCode) {
    }

    public void onCastAvailabilityChanged(boolean castPresent) {
    }

    public void onCastDeviceDetected(MediaRouter.RouteInfo info) {
    }

    public void onRouteRemoved(MediaRouter.RouteInfo info) {
    }

    public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched) {
    }

    public void onApplicationConnectionFailed(int errorCode) {
    }

    public void onApplicationDisconnected(int errorCode) {
    }

    public void onRemoteMediaPlayerMetadataUpdated() {
    }

    public void onRemoteMediaPlayerStatusUpdated() {
    }

    public void onMediaLoadResult(int statusCode) {
    }

    public void onVolumeChanged(double value, boolean isMute) {
    }

    public void onMediaQueueUpdated(List<MediaQueueItem> queueItems, MediaQueueItem item, int repeatMode, boolean shuffle) {
    }
}
