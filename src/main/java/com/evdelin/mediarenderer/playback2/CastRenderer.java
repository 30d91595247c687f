/*
 * Drives playback on a cast receiver through the cast companion library's VideoCastManager. A
 * registered consumer turns receiver status and metadata updates into numeric player states and
 * events for a single Listener. Loading runs in stages: loadMedia refreshes item metadata on a
 * background AsyncTask, loadMediaWithUrl refuses unplayable formats and decides whether to skip,
 * pause first or load, and doLoadMedia sends either a plain load or a one- or two-item queue.
 * updateDeviceQueue trims and extends the receiver's queue to follow the local PlayQueue, blocking
 * while main-thread edits run and while it polls for the change. skipNext must run before most
 * calls because it obtains castManager and registers the consumer, and release undoes that so
 * guarded methods return early.
 */
package com.evdelin.mediarenderer.playback2;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.evdelin.app.BaseApplication;
import com.evdelin.feedback.FeedbackReceiver;
import com.evdelin.media.FormatDetector;
import com.evdelin.http.UriEntry;
import com.evdelin.http.UriUtils;
import com.evdelin.accounts.BookmarkManager;
import com.evdelin.accounts.RendererManager;
import com.evdelin.media.model.AudioEntry;
import com.evdelin.media.model.MediaItem;
import com.evdelin.media.model.Track;
import com.evdelin.media.model2.AudioEntryImpl;
import com.evdelin.mediarenderer.playback.SleepTimer;
import com.evdelin.mediarenderer.playback2.caps.DlnaCapsResolver;
import com.evdelin.mediarenderer.playback3.CastStatusLogger;
import com.evdelin.mediarenderer.playback3.ListenerDispatcher;
import com.evdelin.mediarenderer.playback3.QueueNavigator;
import com.evdelin.mediarenderer.service.CastPrepareHelper;
import com.evdelin.mediarenderer.service.MusicService;
import com.evdelin.queue.PlayerController;
import com.evdelin.queue2.Entry;
import com.evdelin.queue2.PlayQueue;
import com.evdelin.queue2.QueueItem;
import com.evdelin.queue.impl.QueueItemImpl;
import com.evdelin.util.VolumeBroadcaster;
import com.evdelin.util2.ListUtil;
import com.evdelin.util2.ListUtils;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.ThreadUtils;
import com.evdelin.util2.Callbacks.CompletionCallback;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.images.WebImage;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.CastException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * RendererBase supplies the service field used throughout; once release sets it to null, methods
 * guarded on service or castManager return early or report a fallback value.
 */
public class CastRenderer extends RendererBase {
    private static final String LOG_TAG = "b";
    /**
     * Evaluated once when the class loads and used to gate verbose logging, while a few checks
     * call BaseApplication.isDebugBuild() directly.
     */
    private static final boolean DEBUG = BaseApplication.isDebugBuild();

    /**
     * Route this renderer was built for: its route id is compared with the selected route in
     * onVolumeChanged, its display name becomes the provider's device name, and its device type
     * chooses the maximum volume hint in createCastDevice.
     */
    private final RouteRecord routeInfo;
    private VideoCastManager castManager;
    private Listener listener;
    /**
     * Numeric state sent to the listener through onEventCode. updatePlaybackState maps receiver
     * playing to 3, paused to 2 and buffering to 6, while failures, stops and disconnection set 1;
     * setVolume also writes here and getProgress reads it. Volatile, so a write on one thread is
     * visible to reads on another.
     */
    private volatile int playerState;
    /**
     * Last known receiver position, never negative because every write goes through clampPosition
     * or is 0; getState returns it when a fresh read is not possible, and seekTo2 sets it before
     * loading so loadMediaWithUrl resumes there.
     */
    private volatile long streamPosition;
    /**
     * Item treated as current: set directly by loadMedia2 and again by a successful queueLoad in
     * doLoadMedia. A placeholder here makes stop, applyFlags, seekTo2 and updateDeviceQueue return
     * at once, and its id decides whether loadMediaWithUrl treats a load as a reload.
     */
    private QueueItem currentItem;
    /**
     * Media route provider from createCastDevice; while it is non-null, onDisconnected requests it
     * again, and release clears it.
     */
    private CastMediaRouteProvider castDevice;
    /**
     * Device id attached to events: copied from the deviceId in the remote media's customData by
     * updateMetadata2 and updatePlaybackState, which write null when that key is missing, and set
     * to this app instance's id by doLoadMedia when it queues media.
     */
    private String currentDeviceId;
    /**
     * Content id of the media last queued or last seen on the receiver; doLoadMedia prepends the
     * silence item when an explicit track's content id equals it.
     */
    private String lastContentId;

    /**
     * Consumer registered with castManager in skipNext and removed in release; it forwards
     * receiver status and metadata changes into updatePlaybackState and updateMetadata2, which
     * update playerState and notify the listener.
     */
    private final com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl castCallback = new com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl() {
        @Override
        public void onRemoteMediaPlayerMetadataUpdated() {
            if (DEBUG) Logger2.debug(LOG_TAG, "onRemoteMediaPlayerMetadataUpdated");
            // Metadata changes are how a receiver-side queue advance shows up; updateMetadata2
            // compares the remote qitemId with currentItem.
            updateMetadata2();
        }
        @Override
        public void onRemoteMediaPlayerStatusUpdated() {
            if (DEBUG) Logger2.debug(LOG_TAG, "onRemoteMediaPlayerStatusUpdated");
            updatePlaybackState();
        }

        @Override
        public void onConnected() {
            super.onConnected();
            // service is null after release, so the service hears about the connection only while
            // this renderer is live.
            if (service != null) {
                service.onCastConnected();
            }
        }

        @Override
        public void onDisconnected() {
            super.onDisconnected();
            if (DEBUG) Logger2.debug(LOG_TAG, "onDisconnected");
            // If castManager no longer reports a connection, updatePlaybackState sets state 1 and
            // tells the listener before returning.
            updatePlaybackState();

            // castDevice stays set from skipNext until release, so a disconnect while the renderer
            // is in use requests the same route again.
            if (castDevice != null) {
                playRequest(castDevice);
            }
        }

        @Override
        public void onMediaLoadResult(int statusCode) {
            super.onMediaLoadResult(statusCode);

            if (DEBUG) Logger2.debug(LOG_TAG, "onMediaLoadResult");

            // A non-zero status means the receiver failed to load; playerState becomes 1, but the
            // listener gets only the error report below, not an onEventCode call.
            if (statusCode != 0) {
                playerState = 1;

                if (listener != null) {
                    String errMsg = "Cast device could not play song";
                    // The decoded status code is appended only in debug builds, so other builds
                    // report the plain message.
                    if (BaseApplication.isDebugBuild()) {
                        errMsg += ": reason=" + CastStatusLogger.describeStatusCode(statusCode);
                    }
                    reportErrorWithState(currentDeviceId, errMsg, 1500, -1);
                }
            }

        }

        @Override
        public void onVolumeChanged(double value, boolean z) {
            if (DEBUG) Logger2.verbose(LOG_TAG, "onVolumeChanged: value=" + value);
            // After release both fields are null, so late volume callbacks are ignored.
            if (service == null || castManager == null) {
                return;
            }

            // -1 is broadcast when the selected route is not ours. Example: value 0.33 with mr.getVolumeMax()
            // of 20 gives (int) 6.6 = 6.
            int vol = -1;
            // Any exception from the router lookup or the broadcast is swallowed, and then no
            // volume is broadcast for that change.
            try {
                // If the volume changed is on our route, then notify the UI
                android.support.v7.media.MediaRouter.RouteInfo mr = MediaRouterHelper.getMediaRouter().getSelectedRoute();
                if (routeInfo.getRouteId().equals(mr.getId())) {
                    vol = (int)(value * mr.getVolumeMax());
                }

                if (DEBUG) {
                    Logger2.verbose(LOG_TAG, "  onVolumeChanged: vol = " + vol);
                    Logger2.verbose(LOG_TAG, "  mr.vol = " + mr.getVolume());
                    Logger2.verbose(LOG_TAG, "  mr.volMax = " + mr.getVolumeMax());
                }
                VolumeBroadcaster.broadcastVolume(service, vol, mr.getVolumeMax());
            } catch (Exception e) {
            }
        }
    };

    /**
     * Only stores the route; castManager and the consumer are wired up later by skipNext.
     */
    public CastRenderer(MusicService service, RouteRecord routeInfo) {
        super(service);
        this.routeInfo = routeInfo;
        currentDeviceId = null;
    }

    /**
     * Set to true only when a load completes with error code 2103 in loadMediaAt; isActive returns
     * it, and release uses it to send a completion feedback event.
     */
    private volatile boolean needsReload = false;

    @Override
    public boolean isActive() {
        return needsReload;
    }

    /**
     * Gives up audio focus; "audio" is the Context.AUDIO_SERVICE name, and the null listener
     * matches the one passed when focus is requested in isPaused. Does nothing after release.
     */
    @Override
    public void stop2() {
        if (service == null) {
            return;
        }
        ((AudioManager) service.getSystemService("audio")).abandonAudioFocus(null);
    }

    /**
     * Requests transient, duckable focus on the music stream (stream 3 is STREAM_MUSIC, gain 3 is
     * AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) and returns true whether or not focus is granted, and
     * also true when service is null.
     */
    @Override
    public boolean isPaused() {
        if (service == null) {
            return true;
        }
        ((AudioManager) service.getSystemService("audio")).requestAudioFocus(null, 3, 3);
        return true;
    }

    /**
     * Serves as the connection check for connect, setCompletionCallback, setQueueItem and seekTo2
     * by asking CastPrepareHelper whether casting is ready; before skipNext or after release it
     * fires assertFail and returns false.
     */
    @Override
    public boolean isSeekable() {
        if (service == null || castManager == null) {
            BaseApplication.assertFail();
            return false;
        }

        return CastPrepareHelper.isCastReady(service);
    }

    /**
     * Completes with 1 when the selected route is not a cast route, with 0 when casting is already
     * ready, and otherwise hands the callback to CastPrepareHelper.prepare, which completes it
     * later. The route checked is the one selected through RouteUtil, not routeInfo.
     */
    @Override
    public void connect(CompletionCallback callback) {
        if (DEBUG) Logger2.verbose(LOG_TAG, "connect()");
        if (service == null) {
            BaseApplication.assertFail();
            return;
        }

        String dropdownRouteId = RouteUtil.getSelectedRouteId(service);
        if (!RouteUtil.isCastRoute(dropdownRouteId)) {
            Logger2.error(LOG_TAG, "... wanted route is not a cast route");
            String msg = "Selected output device is not a cast device";
            FeedbackReceiver.progress(service, "MISC", msg);
            callback.onComplete(1);
            return;
        }

        // isSeekable asserts when castManager is null, so connect expects skipNext to have run
        // first.
        if (!isSeekable()) {
            if (DEBUG) Logger2.verbose(LOG_TAG, "Wanted cast route is not the selected/connected route. Starting cast prepare task.");
            CastPrepareHelper.prepare(callback);
        } else {
            if (DEBUG) Logger2.verbose(LOG_TAG, "Wanted cast route is already selected/connected. Do nothing.");
            callback.onComplete(0);
        }
    }

    /**
     * Reports readiness at once rather than waiting: onComplete when isSeekable is true, otherwise
     * onFailure with a disconnect message.
     */
    @Override
    public void setCompletionCallback(Callback callback) {
        if (DEBUG) Logger2.verbose(LOG_TAG, "prepareDevice()");
        if (isSeekable()) {
            callback.onComplete();
        } else {
            callback.onFailure("Cast device disconnected unexpectedly");
        }
    }

    /**
     * Resets the shared CastPrepareHelper state, as release also does.
     */
    @Override
    public void prepare2() {
        CastPrepareHelper.reset();
    }

    /**
     * Tears down in an order the guards rely on: the consumer is removed while castManager is
     * still set, the feedback is sent while service is still set, and only then are the fields
     * cleared.
     */
    @Override
    public void release() {
        if (castManager != null) {
            castManager.removeVideoCastConsumer(castCallback);
        }
        CastPrepareHelper.reset();

        // needsReload is set only after a 2103 load error, so this feedback and playback toggle
        // happen only in that case.
        if (needsReload) {
            FeedbackReceiver.complete(service, "somecategory");
            CastStatusLogger.togglePlayback(true, true);
        }

        playRequest(null);
        // Clearing castDevice stops onDisconnected from requesting the route again, and clearing
        // service, listener and castManager makes the other methods return early.
        castDevice = null;
        service = null;
        listener = null;
        castManager = null;
        currentItem = null;
    }

    @Override
    public QueueItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Only records the item; nothing reaches the receiver until a path such as applyFlags or
     * seekTo2 loads currentItem.
     */
    @Override
    public void loadMedia2(QueueItem item) {
        this.currentItem = item;
    }

    @Override
    public void skipNext() {
        // Registers the callback on every call. The route is selected only when castManager.isConnected()
        // and castManager.isConnecting() are both false.
        castManager = VideoCastManager.getInstance();
        castManager.addVideoCastConsumer(castCallback);
        // createCastDevice reuses a registered CastMediaRouteProvider when one exists and
        // otherwise creates and enqueues one.
        castDevice = createCastDevice();
        if (!castManager.isConnected() && !castManager.isConnecting()) {
            playRequest(castDevice);
        }
    }

    /**
     * Finds the CastMediaRouteProvider among the media router's providers, or creates one; the
     * castDevice field is assigned directly, so an earlier value survives when the router is null
     * or holds no such provider.
     */
    private CastMediaRouteProvider createCastDevice() {
        android.support.v7.media.MediaRouter mediaRouter = MediaRouterHelper.getMediaRouter();
        if (mediaRouter != null) {
            for (android.support.v7.media.MediaRouter.ProviderInfo route : mediaRouter.getProviders()) {
                if (route.getProviderInstance() instanceof CastMediaRouteProvider) {
                    castDevice = (CastMediaRouteProvider) route.getProviderInstance();
                    break;
                }
            }
        }
        // A new provider gets a maximum volume hint of 50, or 20 when the route's device type
        // starts with "ccv"; a type "ccv-x" yields 20 and a null type yields 50.
        if (castDevice == null) {
            int maxVolumeHint = 50;
            final String deviceType = routeInfo.getDeviceType();
            if (deviceType != null && deviceType.startsWith("ccv")) {
                maxVolumeHint = 20;
            }
            castDevice = CastMediaRouteProvider.create(BaseApplication.getAppContext(), this, getDeviceName(), maxVolumeHint);
            // Only a newly created provider is enqueued with MediaRouterHelper; an existing one
            // just has its route id updated to the display name.
            MediaRouterHelper.enqueueRequest(castDevice);
        } else {
            castDevice.updateRouteId(getDeviceName());
        }

        return castDevice;
    }

    private String getDeviceName() {
        return routeInfo.getDisplayName();
    }

    /**
     * A placeholder item has nothing loaded on the receiver, so playback commands are skipped
     * while it is current.
     */
    private boolean isItemLoading() {
        return currentItem != null && currentItem.isPlaceholder();
    }

    /**
     * Stops or pauses the receiver, saves the position, and leaves playerState at 1 in every case
     * that gets past the early returns, including after an exception; the listener hears the new
     * state only when notifyListeners is true.
     */
    @Override
    public void stop(boolean notifyListeners) {
        // Force stop
        if (DEBUG) Logger2.verbose(LOG_TAG, "stop(): notifyListeners=" + notifyListeners);
        if (castManager == null) {
            return;
        }

        if (isItemLoading()) {
            return;
        }

        try {
            // Nothing is sent unless the receiver is connected and has media loaded, but the state
            // is still set to 1 below.
            if (castManager.isConnected() && castManager.isRemoteMediaLoaded()) {
                if (DEBUG) Logger2.verbose(LOG_TAG, "    calling mCastManager.pause()");
                // Exclusive streams use castManager.stop(), others castManager.pause().
                if (currentItem != null && currentItem.getTrack().isExplicit()) {
                    castManager.stop();
                } else {
                    castManager.pause();
                }

                // Save the position locally
                streamPosition = clampPosition(castManager.getCurrentMediaPosition());
            }
        } catch (CastException | TransientNetworkDisconnectionException | NoConnectionException | IllegalArgumentException e) {
            Logger2.errorWithThrowable(LOG_TAG, e, "Exception pausing cast playback");
            if (listener != null) {
                reportError(null, e.getMessage());
            }
        } catch (Exception e) {
            if (listener != null) {
                String errMsg = e.getMessage();
                reportError(null, "Unexpected error: " + errMsg);
            }
        }
        playerState = 1;
        if (notifyListeners && listener != null) {
            listener.onEventCode(null, playerState);
        }
    }

    /**
     * Stores the argument as playerState without telling the listener; getProgress returns it.
     */
    @Override
    public void setVolume(int volume) {
        playerState = volume;
    }

    /**
     * Returns the position refreshed through updateStreamPosition, narrowed to int;
     * identityPosition2 leaves the value unchanged.
     */
    @Override
    public int getState() {
        long position = identityPosition2(updateStreamPosition());
        return (int) position;
    }

    /**
     * Refreshes streamPosition only when castManager.isConnected() and castManager.isRemoteMediaLoaded() are true. Otherwise,
     * and after any exception, the last saved value is returned.
     */
    private long updateStreamPosition() {
        try {
            if (castManager != null && castManager.isConnected() && castManager.isRemoteMediaLoaded()) {
                streamPosition = clampPosition(castManager.getCurrentMediaPosition());
            }
        }  catch (TransientNetworkDisconnectionException | NoConnectionException e) {
            Logger2.errorWithThrowable(LOG_TAG, e, "Exception getting media position");
        } catch (Exception e) {
            // Only unexpected exceptions assert; connection losses are logged and the saved
            // position is kept.
            Logger2.errorWithThrowable(LOG_TAG, e, "Unexpected exception getting media position");
            BaseApplication.assertFail();
        }

        return streamPosition;
    }

    /**
     * Notifies only on a real change, so setting 6 twice in a row reaches the listener once;
     * loadMediaAt relies on this after doLoadMedia has already set 6.
     */
    private void setStateAndNotify(int newState) {
        if (playerState != newState) {
            playerState = newState;
            if (listener != null) {
                listener.onEventCode(null, playerState);
            }
        }
    }

    /**
     * Loads item at position through loadMedia and turns the numeric completion code into the
     * two-method Callback. A placeholder item completes at once without touching the receiver.
     */
    @Override
    public void loadMediaAt(QueueItem item, long position, final Callback callback) {
        if (DEBUG) Logger2.verbose(LOG_TAG, "prepareTrack()");

        if (item.isPlaceholder()) {
            callback.onComplete();
            return;
        }

        final QueueItem qItem = item;
        loadMedia(item, position, "preparing", new CompletionCallback() {
            @Override
            public void onComplete(int errorCode) {
                if (DEBUG) Logger2.verbose(LOG_TAG, "prepareTrack().loadMedia().onComplete(): CastStatusCode=" + CastStatusLogger.describeStatusCode(errorCode));
                // Code 0 is success: state 6 is set, the caller's callback runs, and only then is
                // the item's playback token cleared.
                if (errorCode == 0) {
                    setStateAndNotify(6);
                    callback.onComplete();
                    qItem.setPlaybackToken((String) null);
                } else {
                    // On failure the message is stored as the item's playback token, and the
                    // caller always gets onFailure, even without a listener.
                    setStateAndNotify(1);
                    String errMsg = "Cast device could not play song";
                    qItem.setPlaybackToken(errMsg);
                    if (listener != null) {
                        reportErrorWithState(null, errMsg, 1500, -1);

                        // These two codes get extra handling only when a listener is set: 2100
                        // sends a warning and 2103 sets needsReload, which isActive then reports.
                        if (errorCode == 2100) {
                            listener.onWarning(null);
                        } else if (errorCode == 2103) {
                            needsReload = true;
                        }
                    }
                    callback.onFailure(errMsg);
                }
            }
        });
    }

    /**
     * Resumes media already loaded on the receiver; it does not load item. Every call clears
     * sleepTimerExpired first, even one that then returns early for a placeholder or a missing
     * castManager.
     */
    @Override
    public void setQueueItem(QueueItem item) {
        if (DEBUG) Logger2.verbose(LOG_TAG, "play()");
        sleepTimerExpired = false;

        if (item.isPlaceholder()) {
            return;
        }

        if (castManager == null) {
            return;
        }

        // When casting is not ready, the state becomes 1 and the error is reported without an
        // onEventCode call.
        if (!isSeekable()) {
            playerState = 1;
            String errMsg = "Cannot play song. Disconnected from cast device.";
            reportError(null, errMsg);
            return;
        }

        // errMsg starts as the no-connection message and is cleared only after play() returns, so
        // a NoConnectionException, whose catch sets nothing, still reports that message.
        String errMsg = "No connection to cast device";
        try {
            // With no remote media there is nothing to resume; the state becomes 1 and the
            // listener is not told.
            if (!castManager.isRemoteMediaLoaded()) {
                playerState = 1;
                Logger2.error(LOG_TAG, "Not attempting to call play(). Remote media not loaded.");
                return;
            } else {
                playerState = 6;
                castManager.play();
                errMsg = null;
            }
        } catch (CastException e) {
            e.printStackTrace();
            errMsg = "Cast error: " + e.getMessage();
        } catch (TransientNetworkDisconnectionException e) {
            errMsg = "Network disconnected";
        } catch (NoConnectionException e) {
            // ignored
        } catch (Exception e) {
            errMsg = "Unexpected error: " + e.getMessage();
            BaseApplication.assertFail();
        }

        // Either the error or the new state 6 reaches the listener, not both.
        if (listener != null) {
            if (errMsg != null) {
                reportError(null, errMsg);
            } else {
                listener.onEventCode(null, playerState);
            }
        }
    }

    /**
     * Pauses the receiver, or with loadIfNeeded loads currentItem from position 0 when nothing is
     * loaded, and returns whether it was connected and no exception was caught; a load started
     * here is asynchronous and counts as success before it finishes.
     */
    @Override
    public boolean applyFlags(boolean loadIfNeeded, boolean notifyListeners) {
        if (DEBUG) Logger2.verbose(LOG_TAG, "pause()");

        if (castManager == null) {
            return true;
        }

        if (isItemLoading()) {
            return true;
        }

        boolean pauseSucceeded = false;
        try {
            if (castManager.isConnected()) {
                if (castManager.isRemoteMediaLoaded()) {
                    if (DEBUG) Logger2.verbose(LOG_TAG, "  media already loaded");
                    castManager.pause();

                    // Update the stream position before execution continues
                    updateStreamPosition();
                } else {
                    if (loadIfNeeded) {
                        if (DEBUG) Logger2.verbose(LOG_TAG, "  loading media");
                        // A null callback makes doLoadMedia use castManager.loadMedia without
                        // autoplay, so the media arrives paused; if currentItem is null, loadMedia
                        // just returns false.
                        loadMedia(currentItem, 0, "pausing cast playback", null);
                    } else {
                        if (DEBUG) Logger2.verbose(LOG_TAG, "  not loading media");
                    }
                }
                pauseSucceeded = true;
            } else {
                if (DEBUG) Logger2.verbose(LOG_TAG, "Attempting to pause when not connected");
            }
        } catch (TransientNetworkDisconnectionException | NoConnectionException | CastException | IllegalArgumentException e) {
            Logger2.errorWithThrowable(LOG_TAG, e, "Exception pausing cast playback: " + e.toString());
            if (listener != null) {
                reportError(null, "Error pausing playback");
            }
        } catch (Exception e) {
            BaseApplication.assertFail();
            if (listener != null) {
                String errMsg = e.getMessage();
                reportError(null, "Unexpected error: " + errMsg);
            }
        }

        // false only when castManager.isConnected() was false or an exception was caught. The state is then
        // set to 1 and reported.
        if (!pauseSucceeded) {
            playerState = 1;
            if (listener != null) {
                listener.onEventCode(null, playerState);
            }
        }

        return pauseSucceeded;
    }

    /**
     * Seeks the receiver to position, or, when no media is loaded, stores the position and loads
     * currentItem so playback begins there.
     */
    @Override
    public void seekTo2(int position) {
        if (castManager == null) {
            return;
        }

        if (isItemLoading()) {
            return;
        }

        if (!isSeekable()) {
            if (DEBUG) Logger2.debug(LOG_TAG, "trying to seek when not connected");
            return;
        }

        // Without a current item only a seek to 0 has an effect, resetting the saved position.
        if (currentItem == null) {
            if (position == 0) {
                streamPosition = 0;
            }
            return;
        }

        // seekTo is being called with "trackPosition"
        final long streamPos = clampPosition(identityPosition(position));
        if (DEBUG) Logger2.verbose(LOG_TAG, "seekTo(): trackPosition=" + position
                + ", streamPosition=" + streamPos);
        try {
            // Load the media if it's not loaded already
            if (castManager.isRemoteMediaLoaded()) {
                // streamPosition is updated only after seek returns, so a failed seek keeps the
                // old value.
                castManager.seek((int) streamPos);
                streamPosition = streamPos;
            } else {
                // The position is stored before loading because loadMediaWithUrl, for an item with
                // currentItem's id, starts at streamPosition instead of its startPosition
                // argument. loadMedia returns false only for a null item, so the error below
                // covers just that case.
                streamPosition = streamPos;
                if (!loadMedia(currentItem, streamPosition, "seeking", null)) {
                    if (listener != null) {
                        reportError(null, "Error loading media");
                    }
                }
            }
        } catch (TransientNetworkDisconnectionException | NoConnectionException | IllegalArgumentException e) {
            Logger2.errorWithThrowable(LOG_TAG, e, "Exception in seek");
            if (listener != null) {
                reportError(null, "Error updating seek position");
            }
        } catch (Exception e) {
            BaseApplication.assertFail();
            if (listener != null) {
                String errMsg = e.getMessage();
                reportError(null, "Unexpected error: " + errMsg);
            }
        }
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * True only when connected and the receiver reports media playing; any exception yields false.
     */
    @Override
    public boolean isPlayingAudio() {
        try {
            if (castManager != null && castManager.isConnected()) {
                if (castManager.isRemoteMediaPlaying()) {
                    return true;
                }
            }
        } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
            Logger2.errorWithThrowable(LOG_TAG, e, "Exception calling isRemoteMoviePlaying");
        } catch (Exception e) {
            BaseApplication.assertFail();
            Logger2.errorWithThrowable(LOG_TAG, e, "Unexpected exception calling isRemoteMoviePlaying");
        }

        return false;
    }

    /**
     * Returns playerState as last stored by the state handlers or setVolume.
     */
    @Override
    public int getProgress() {
        return playerState;
    }

    /**
     * Builds the customData attached to cast items: the local queue item id under qitemId and this
     * app instance's id under deviceId. parseQueueItemId and parseDeviceId read these keys back to
     * match receiver items with local ones and to tag events.
     */
    private JSONObject toQueueJson(Entry item) throws JSONException {
        if (item == null) {
            return null;
        }

        JSONObject json = new JSONObject();
        json.put("qitemId", item.getId());
        json.put("deviceId", getDeviceId());
        return json;
    }

    /**
     * Returns -1 when customData is null, lacks qitemId or holds a value that cannot be read as a
     * long.
     */
    private long parseQueueItemId(JSONObject customData) {
        if (customData != null && customData.has("qitemId")) {
            try {
                return customData.getLong("qitemId");
            } catch (JSONException e) {
                e.printStackTrace();
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Returns null when the key is missing or unreadable, and callers store that null into
     * currentDeviceId.
     */
    private String parseDeviceId(JSONObject customData) {
        if (customData != null && customData.has("deviceId")) {
            try {
                return customData.getString("deviceId");
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Starts a load in two steps: item metadata is refreshed off the main thread, then
     * loadMediaWithUrl continues. Returns false only for a null item, after completing callback
     * with 23765; true means the work was scheduled, not that the receiver loaded anything.
     */
    private boolean loadMedia(final QueueItem item,
                              final long startPosition,
                              final String action,
                              final CompletionCallback callback) {
        if (DEBUG) Logger2.verbose(LOG_TAG, "loadMedia(): action=" + action + ", callback=" + callback);

        if (item == null) {
            if (DEBUG) Logger2.info(LOG_TAG, "loadMedia(): queueItem=NULL");
            if (callback != null) {
                callback.onComplete(23765);
            }
            return false;
        }

        // The entry is read before the task runs, so the task and loadMediaWithUrl work on the
        // same AudioEntry object.
        final AudioEntry entry = item.getTrack();

        // Prepare the stream in the background, then continue loading
        new AsyncTask<Void, Void, Void>() {
            // RendererManager.getRendererByDescriptor and item.refreshMetadata run on a pool
            // thread so the calling thread is not blocked.
            @Override
            protected Void doInBackground(Void... params) {
                RendererManager.getRendererByDescriptor(entry.getDeviceId());
                item.refreshMetadata();
                return null;
            }

            // onCancelled and onPostExecute both continue the load, so cancelling the task still
            // sends the item; AsyncTask runs both on the main thread, which is where
            // loadMediaWithUrl then executes.
            @Override
            protected void onCancelled(Void aVoid) {
                resumeLoad();
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                resumeLoad();
            }

            private void resumeLoad() {
                loadMediaWithUrl(item, entry, startPosition, action, callback);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return true;
    }

    /**
     * Checks connection, metadata and format, then chooses between skipping, pausing first or
     * loading directly before calling doLoadMedia. Each failure completes callback, when one is
     * given, with 23765, except a null castManager, which completes it with 0.
     */
    private void loadMediaWithUrl(final QueueItem item,
                                  final AudioEntry entry,
                                  final long startPosition,
                                  final String action,
                                  final CompletionCallback callback) {
        if (castManager == null) {
            if (callback != null) {
                callback.onComplete(0);
            }
            return;
        }

        // Check if disconnected
        if (!castManager.isConnected()) {
            if (DEBUG) Logger2.info(LOG_TAG, "loadMedia(): isConnected=FALSE");
            if (callback != null) {
                callback.onComplete(23765);
            }
            return;
        }

        // The RemoteMediaPlayer is needed only by the pause-first branch below, but its absence
        // aborts any load.
        com.google.android.gms.cast.RemoteMediaPlayer remoteMediaPlayer = castManager.getRemoteMediaPlayer();
        if (remoteMediaPlayer == null) {
            if (DEBUG) Logger2.info(LOG_TAG, "loadMedia(): remoteMediaPlayer=null");
            if (callback != null) {
                callback.onComplete(23765);
            }
            return;
        }

        // The cast to Entry means every queue item passed here must also implement Entry.
        JSONObject queueJson = null;
        try {
            queueJson = toQueueJson((Entry) item);
        } catch (JSONException e) {
            if (listener != null) {
                reportError(null, e.toString());
            }
            if (callback != null) {
                callback.onComplete(23765);
            }
            return;
        }

        // Refuse formats the cast device cannot play
        Track track = entry.getSelectedResource();
        // Format checks run only when the entry has a selected resource; with none, the media is
        // loaded unchecked.
        if (track != null) {
            boolean isUnplayable = false;
            // The listed containers pass unless their codec is ALAC, RAW always passes, and any
            // other container fails. MP4 with ALAC is refused, while MP4 with another codec, or
            // FLAC, goes on to the channel check.
            switch (track.getContainerStatus()) {
                case FLAC:
                case WAV:
                case MP3:
                case OGG:
                case OPUS:
                case ADTS:
                case MP4:
                    if (track.getEncoding() == FormatDetector.Codec.ALAC) {
                        isUnplayable = true;
                    }
                    break;
                case RAW:
                    isUnplayable = false;
                    break;
                default:
                    isUnplayable = true;
                    break;
            }
            // A refused format completes the callback, reports the error and calls
            // reportLoadFailure, which stops playback and clears the receiver's queue through
            // restart.
            if (isUnplayable) {
                if (callback != null) {
                    callback.onComplete(23765);
                }
                reportError(null, "Chromecast cannot play format: " + track.getDescription());
                reportLoadFailure();
                return;
            }

            // More than two channels is refused the same way: a 6-channel track fails, a stereo or
            // mono one passes.
            if (track.getChannelCount() > 2) {
                if (callback != null) {
                    callback.onComplete(23765);
                }
                reportError(null, "Chromecast cannot play multi-channel: " + track.getDescription());
                reportLoadFailure();
                return;
            }
        }

        // toCastMediaInfo returns null when the item has no stream source.
        final MediaInfo media = toCastMediaInfo(item, queueJson);
        if (media == null) {
            if (listener != null) {
                reportError(null, "Error getting cast media metadata");
            }
            if (callback != null) {
                callback.onComplete(23765);
            }
            return;
        }

        if (DEBUG) Logger2.info(LOG_TAG, "loadMediaWithFixedUpUrl(): media.getContentId()=" + media.getContentId());

        // For a reload of the item that is already current, the load resumes at the saved
        // streamPosition and startPosition is ignored.
        long newStartPos = streamPosition;
        long currentTrackId = currentItem != null ? currentItem.getId() : -1;
        if (currentItem != null && currentTrackId == item.getId()) {
            // Check if the media is already loaded
            try {
                // The reload is skipped only when all four hold: media loaded, receiver position
                // equal to streamPosition, playback status 3 (paused in updatePlaybackState's
                // mapping) and the same content id. A failed check, or an exception, falls through
                // to a full reload.
                if (castManager.isRemoteMediaLoaded()
                        && castManager.getCurrentMediaPosition() == streamPosition
                        && castManager.getPlaybackStatus() == 3
                        && TextUtils.equals(castManager.getMediaStatus() != null && castManager.getMediaStatus().getMediaInfo() != null ? castManager.getMediaStatus().getMediaInfo().getContentId() : null, media.getContentId())) {
                    if (DEBUG) Logger2.verbose(LOG_TAG, "  load(): not loading media because it is ready to go");
                    if (callback != null) {
                        callback.onComplete(0);
                    }
                    return;
                }

            } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                Logger2.errorWithThrowable(LOG_TAG, e, "Error determining if we need to reload media");
                e.printStackTrace();
            } catch (Exception e) {
                BaseApplication.assertFail();
                Logger2.errorWithThrowable(LOG_TAG, e, "Unexpected error determining if we need to reload media");
            }
        } else {
            // For a different item, status 2 (playing in updatePlaybackState's mapping) makes the
            // receiver pause first; the load then starts at 0 from the pause result callback and
            // startPosition is dropped.
            if (castManager.getPlaybackStatus() == 2) {
                if (DEBUG) Logger2.verbose(LOG_TAG, "  loadMedia(): pausing playback before loading new media");

                com.google.android.gms.common.api.GoogleApiClient apiClient = castManager.getGoogleApiClient();
                final JSONObject finalQueueJson = queueJson;
                remoteMediaPlayer.pause(apiClient, finalQueueJson).setResultCallback(new com.google.android.gms.common.api.ResultCallback<com.google.android.gms.cast.RemoteMediaPlayer.MediaChannelResult>() {
                    @Override
                    public void onResult(com.google.android.gms.cast.RemoteMediaPlayer.MediaChannelResult result) {
                        if (DEBUG) Logger2.verbose(LOG_TAG, "    loadMedia(): pause complete");
                        doLoadMedia(item, media, 0, finalQueueJson, action, callback);
                    }
                });
                return;
            }
            // Otherwise a different item starts at the caller's startPosition, such as the
            // position given to loadMediaAt.
            newStartPos = startPosition;
        }

        doLoadMedia(item, media, newStartPos, queueJson, action, callback);
    }

    /**
     * Sends media to the receiver. Without a callback it uses castManager.loadMedia with autoplay
     * off and leaves currentItem and lastContentId untouched; with a callback it builds a one- or
     * two-item queue for queueLoad and reports the receiver's status code.
     */
    private void doLoadMedia(final QueueItem qItem,
                             MediaInfo media,
                             long qStart,
                             JSONObject customDeviceData,
                             final String action,
                             final CompletionCallback callback) {
        if (DEBUG) Logger2.verbose(LOG_TAG, "  doLoadMedia(): action=" + action + ", callback=" + callback);
        if (castManager == null) {
            if (callback != null) {
                callback.onComplete(0);
            }
            return;
        }
        // The listener hears state 6 before any request is sent, when the state actually changes.
        setStateAndNotify(6);

        // errMsg keeps this text unless the try block finishes, so a NoConnectionException, which
        // the empty catch ignores, is still reported with it.
        String errMsg = "No connection to cast device";
        try {
            if (callback == null) {
                castManager.loadMedia(media, false, (int) qStart, customDeviceData);
            } else {
                // checkConnectivity throws the library's connection exceptions when not connected,
                // and the catches below turn them into errors.
                castManager.checkConnectivity();

                if (DEBUG) Logger2.verbose(LOG_TAG, "loadMedia(): about to call remoteMediaPlayer.queueLoad()");
                MediaQueueItem primaryQueueItem = new MediaQueueItem.Builder(media)
                        .setAutoplay(true)
                        .setPreloadTime(15.0D)
                        .setStartTime(0.0D)
                        .build();

                MediaQueueItem[] mediaQueueItems = null;
                // The silence item goes first only for an explicit track whose content id equals
                // lastContentId, that is, when the same stream is loaded again; other tracks get a
                // single-item queue.
                if (qItem.getTrack().isExplicit()
                        && lastContentId != null
                        && TextUtils.equals(lastContentId, media.getContentId()) ) {
                    if (DEBUG) Logger2.verbose(LOG_TAG, "    with silent track!");
                    // 3 = music track
                    MediaMetadata metadata2 = new MediaMetadata(3);
                    // The silence item shows "Loading..." with the real track's first image, if it
                    // has one.
                    String title = "Loading...";
                    metadata2.putString("com.google.android.gms.cast.metadata.TITLE", title);
                    List<WebImage> images = media.getMetadata().getImages();
                    if (images != null && images.size() > 0) {
                        metadata2.addImage(images.get(0));
                    }

                    // 1 = buffered stream
                    MediaInfo silenceMedia = new MediaInfo.Builder("1-second-of-silence.mp3")
                            .setContentType("audio/mpeg")
                            .setMetadata(metadata2)
                            .setStreamType(1)
                            .build();
                    MediaQueueItem silenceQueueItem = new MediaQueueItem.Builder(silenceMedia)
                            .setAutoplay(true)
                            .setPreloadTime(15.0D)
                            .setStartTime(0.0D)
                            .build();
                    mediaQueueItems = new MediaQueueItem[]{
                            silenceQueueItem,
                            primaryQueueItem
                    };
                } else {
                    mediaQueueItems = new MediaQueueItem[]{primaryQueueItem};
                }

                // From here on, events carry this app instance's id, and lastContentId records
                // what was queued, so loading the same explicit stream again adds the silence
                // item.
                currentDeviceId = BaseApplication.currentInstanceId();
                lastContentId = media.getContentId();
                if (DEBUG) CastStatusLogger.logQueueItems(mediaQueueItems);
                // State 6 is set and sent here even if setStateAndNotify above already sent it.
                if (listener != null) {
                    playerState = 6;
                    listener.onEventCode(currentDeviceId, playerState);
                }
                // Start index 0 and repeat mode 0 (off) are passed, with qStart as the play
                // position and customDeviceData attached to the request.
                castManager.getRemoteMediaPlayer().queueLoad(
                        castManager.getGoogleApiClient(), mediaQueueItems, 0, 0,
                        qStart, customDeviceData)
                        .setResultCallback(new com.google.android.gms.common.api.ResultCallback<com.google.android.gms.cast.RemoteMediaPlayer.MediaChannelResult>() {
                            @Override
                            public void onResult(com.google.android.gms.cast.RemoteMediaPlayer.MediaChannelResult channelResult) {
                                int result = channelResult.getStatus().getStatusCode();
                                if (DEBUG) Logger2.verbose(LOG_TAG, "queueLoad().onResult(): action=" + action + ", result=" + result);
                                // currentItem changes only on status 0; the callback gets whatever
                                // status the receiver returned, non-zero codes included.
                                if (result == 0) {
                                    currentItem = qItem;
                                }
                                callback.onComplete(result);
                            }
                        });
            }
            errMsg = null;
        } catch (TransientNetworkDisconnectionException e) {
            errMsg = "Network disconnected";
        } catch (NoConnectionException e) {
            // ignored
        } catch (Exception e) {
            errMsg = "Unexpected error: " + e.getMessage();
            BaseApplication.assertFail();
        }

        // On success the method returns here; the outcome of queueLoad arrives later in its result
        // callback.
        if (errMsg == null) {
            return;
        }

        Logger2.error(LOG_TAG, "Exception in loadMedia: " + action + ". " + errMsg);
        if (listener != null) {
            reportError(null, errMsg);
        }
        // Only a failure before the request went out completes the callback with 23765 here.
        if (callback != null) {
            callback.onComplete(23765);
        }
    }

    /**
     * Converts a queue item into MediaInfo for the receiver, returning null when the item has no
     * stream source, which callers treat as an error.
     */
    private static MediaInfo toCastMediaInfo(QueueItem queueItem, JSONObject queueJson) {
        final AudioEntry entry = queueItem.getTrack();
        String title = entry.getTitle();
        String artistName = entry.getCreator();
        // Only a missing artist becomes an empty string; composer, album artist and album title go
        // in as they are, possibly null.
        if (artistName == null) {
            artistName = "";
        }
        String composerName = entry.getComposer();
        String albumArtistName = entry.getSubtitle();
        String albumTitle = entry.getAlbum();
        UriEntry uri = entry.getArtRemoteSmallUri();

        String artFilename = uri == null ? null : uri.getUri().toString();
        QueueItem.StreamSource source = queueItem.getSource();
        if (source == null) {
            return null;
        }
        String contentUri = source.getUri().toString();

        // getSizeBytes is used as a duration in seconds: 215 becomes a stream duration of 215000,
        // the same scaling getPosition uses and notifyEvent reverses.
        long durationSeconds = entry.getSizeBytes();
        long trackNumber = entry.getIndex();
        if (DEBUG) {
            Logger2.verbose(LOG_TAG, "toCastMediaMetadata:");
            Logger2.verbose(LOG_TAG, "  title:", title);
            Logger2.verbose(LOG_TAG, "  artist:", artistName);
            Logger2.verbose(LOG_TAG, "  composer:", composerName);
            Logger2.verbose(LOG_TAG, "  albumArtist:", albumArtistName);
            Logger2.verbose(LOG_TAG, "  albumTitle:", albumTitle);
            Logger2.verbose(LOG_TAG, "  artUri:", artFilename);
            Logger2.verbose(LOG_TAG, "  mediaUri:", contentUri);
            Logger2.verbose(LOG_TAG, "  durationSections:", entry.getSizeBytes());
            Logger2.verbose(LOG_TAG, "  trackNumber:", trackNumber);
            Logger2.verbose(LOG_TAG, "  customData:", queueJson == null ? null : queueJson.toString());
        }
        // 3 = music track
        MediaMetadata metadata = new MediaMetadata(3);
        metadata.putString("com.google.android.gms.cast.metadata.TITLE", title);
        metadata.putString("com.google.android.gms.cast.metadata.ARTIST", artistName);
        metadata.putString("com.google.android.gms.cast.metadata.COMPOSER", composerName);
        metadata.putString("com.google.android.gms.cast.metadata.ALBUM_ARTIST", albumArtistName);
        metadata.putString("com.google.android.gms.cast.metadata.ALBUM_TITLE", albumTitle);
        // The track number is added only when positive, so an index of 0 or -1 leaves the key
        // unset.
        if (trackNumber > 0) {
            metadata.putInt("com.google.android.gms.cast.metadata.TRACK_NUMBER", (int)trackNumber);
        }
        // Each image is added twice, so the metadata carries at least two images; notifyEvent sets
        // large art only when more than one is present.
        if (artFilename != null) {
            // The art URI string is placed unchanged into the encoded path of a fresh Uri.
            Uri uriCloudParsed = new Uri.Builder().encodedPath(artFilename).build();
            WebImage image = new WebImage(uriCloudParsed);
            metadata.addImage(image);
            metadata.addImage(image);
        } else {
            // Placeholder art when the entry has none
            Uri uri2 = UriUtils.parseUri("assets/placeholder-audio.jpg");
            // When the asset URI cannot be parsed, the metadata carries no image.
            if (uri2 != null) {
                WebImage image = new WebImage(uri2);
                metadata.addImage(image);
                metadata.addImage(image);
            }
        }

        MediaInfo.Builder mediaInfoBuilder = new MediaInfo.Builder(contentUri)
                .setContentType(source.getMimeType())
                .setMetadata(metadata)
                .setCustomData(queueJson);

        // 1 = buffered stream, 2 = live stream
        int streamTypeInt = !entry.isExplicit() ? 1 : 2;
        mediaInfoBuilder.setStreamType(streamTypeInt);
        // A zero or negative value leaves the stream duration unset.
        if (durationSeconds > 0) {
            mediaInfoBuilder.setStreamDuration(durationSeconds * 1000L);
        }

        return mediaInfoBuilder.build();
    }

    /**
     * Matches the receiver's current item with local state through the qitemId and deviceId in its
     * customData. When the remote id differs from currentItem, it either finishes a sleep-timer
     * stop or tells the listener through onEventDetail, then refreshes the position; lastContentId
     * follows the receiver on each call that reads media info without an exception.
     */
    private void updateMetadata2() {
        try {
            if (service == null || castManager == null) {
                return;
            }
            MediaInfo mediaInfo = castManager.getRemoteMediaInformation();
            if (mediaInfo == null) {
                return;
            }

            JSONObject customData = mediaInfo.getCustomData();
            if (customData != null) {
                // A customData without deviceId sets currentDeviceId to null.
                currentDeviceId = parseDeviceId(customData);
            }
            // Media without a qitemId, such as the silence item, which is built without
            // customData, produces no event.
            if (customData != null && customData.has("qitemId")) {
                long remoteQueueItemId = customData.getLong("qitemId");
                if (DEBUG) {
                    Logger2.verbose(LOG_TAG, "updateMetadata(): currentId=" + (currentItem == null ? "null" : (Object) Long.valueOf(currentItem.getId())) + ", remoteId=" + remoteQueueItemId);
                }

                // A remote id that differs from currentItem's means the receiver is on another
                // queue item, for example local id 12 and remote 13 after the receiver advanced.
                if (currentItem == null || remoteQueueItemId != currentItem.getId()) {
                    // Once the sleep timer has expired, the change is treated as the end of the
                    // song, and playback is stopped instead of reported.
                    if (sleepTimerExpired) {
                        if (DEBUG) Logger2.verbose(LOG_TAG, "Stopping playback due to sleep timer expiry (3)");
                        stopAfterSleepTimer();
                    } else if (listener != null) {
                        // The silence item's metadata is skipped so it does not surface as a track
                        // change.
                        if (TextUtils.equals("1-second-of-silence.mp3", mediaInfo.getContentId())) {
                            if (DEBUG) Logger2.verbose(LOG_TAG, "Ignore silence metadata");
                        } else {
                            listener.onEventDetail(currentDeviceId, remoteQueueItemId, null, null);
                        }
                    }
                    // The position is refreshed so getState reflects the new item.
                    updateStreamPosition();
                }
            }

            lastContentId = mediaInfo.getContentId();
        } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
            Logger2.errorWithThrowable(LOG_TAG, e, "Exception processing update metadata");
        } catch (JSONException e) {
            Logger2.errorWithThrowable(LOG_TAG, e, "Exception processing update metadata");
            BaseApplication.assertFail();
        } catch (Exception e) {
            Logger2.errorWithThrowable(LOG_TAG, e, "Unexpected error: " + e.getMessage());
            BaseApplication.assertFail();
        }
    }

    /**
     * Turns the receiver's player status and idle reason into playerState and listener calls, and
     * decides at the end of a track whether local completion should run.
     */
    private void updatePlaybackState() {
        if (castManager == null) {
            return;
        }

        int playerStatus = castManager.getPlaybackStatus();
        int idleReason = castManager.getIdleReason();
        String playerStateName = CastStatusLogger.describePlayerState(playerStatus);
        String idleReasonString = CastStatusLogger.describeIdleReason(idleReason);
        if (DEBUG) Logger2.debug(LOG_TAG, "updatePlaybackStateCompat (playerStatus=", playerStateName, ", idleReason=", idleReasonString, ")");

        // Debug-only logging of the current title and the receiver queue's size and position.
        if (BaseApplication.isDebugBuild() && castManager.getRemoteMediaPlayer() != null && castManager.getRemoteMediaPlayer().getMediaInfo() != null
                && castManager.getRemoteMediaPlayer().getMediaInfo().getMetadata() != null) {
            if (DEBUG) Logger2.verbose(LOG_TAG, "  current track=" + castManager.getRemoteMediaPlayer().getMediaInfo().getMetadata().getString("com.google.android.gms.cast.metadata.TITLE"));
            com.google.android.libraries.cast.companionlibrary.cast.MediaQueue deviceQueue = castManager.getMediaQueue();
            if (DEBUG && deviceQueue != null) {
                Logger2.verbose(LOG_TAG,
                        "   cast MediaQueue: count=" + deviceQueue.getCount()
                                + " currItemPos=" + deviceQueue.getCurrentItemPosition()
                                + "  currItem=" + (deviceQueue.getCurrentItem() == null ? "null" : deviceQueue.getCurrentItem().getMedia().getMetadata().getString("com.google.android.gms.cast.metadata.TITLE")));
            }
        }

        // When castManager.isConnected() is false the state is forced to 1 and reported before any media
        // info is read.
        if (!castManager.isConnected()) {
            if (DEBUG) Logger2.debug(LOG_TAG, "CastManager is disconnected: setting local state to stopped");
            playerState = 1;
            if (listener != null) {
                listener.onEventCode(currentDeviceId, playerState);
            }
            return;
        }

        // A read failure leaves contentId null, which affects only the silence check below.
        String contentId = null;
        try {
            MediaInfo mediaInfo = castManager.getRemoteMediaInformation();
            if (mediaInfo != null) {
                JSONObject customData = mediaInfo.getCustomData();
                if (customData != null) {
                    currentDeviceId = parseDeviceId(customData);
                }

                contentId = mediaInfo.getContentId();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        switch (playerStatus) {
            case 1:  // idle
                if (idleReason == 1) {  // finished
                    // A finished track resets the saved position to 0 whether or not a listener is
                    // set.
                    streamPosition = 0;
                    if (listener != null) {
                        com.google.android.libraries.cast.companionlibrary.cast.MediaQueue deviceQueue = castManager.getMediaQueue();
                        int currentItemPos = deviceQueue == null ? -1 : deviceQueue.getCurrentItemPosition();
                        // hasNext is true when the receiver's current position is before its last
                        // item: count 3 with position 1 gives 1 < 2, true; position 2 gives false,
                        // and position -1 or no queue gives false.
                        boolean hasNext = (currentItemPos != -1 && currentItemPos < deviceQueue.getCount() - 1);

                        // Completion reaches the listener through onEvent only when none of these
                        // checks apply: no later item, no repeat-all, no expired sleep timer and
                        // not the silence item.
                        if (hasNext) {
                            if (DEBUG) Logger2.verbose(LOG_TAG, "   NOT CALLING onCompletion(), there are more items in the device queue");
                        } else if (deviceQueue != null && deviceQueue.getRepeatMode() == 1) {  // repeat all
                            if (DEBUG) Logger2.verbose(LOG_TAG, "   NOT CALLING onCompletion(), device repeat mode is on: REPEAT_MODE_REPEAT_ALL");
                        } else if (sleepTimerExpired) {
                            if (DEBUG) Logger2.verbose(LOG_TAG, "   NOT CALLING onCompletion(): stopping at end of song due to sleep timer expiry");
                            stopAfterSleepTimer();
                        } else if (contentId != null && contentId.equals("1-second-of-silence.mp3")) {
                            if (DEBUG) Logger2.verbose(LOG_TAG, "   NOT CALLING onCompletion(), silence just played");
                            lastContentId = "1-second-of-silence.mp3";
                        } else {
                            if (DEBUG) Logger2.verbose(LOG_TAG, "   CALLING onCompletion(), there are no more items in the device queue");
                            listener.onEvent(currentDeviceId);
                        }
                    }

                    // Reset the saved bookmark of the finished item
                    QueueItem item = getCurrentItem();
                    // The bookmark of currentItem is reset to 0 even when the receiver goes on to
                    // a later item.
                    if (item != null) {
                        BookmarkManager.saveBookmarkPosition(BaseApplication.getAppContext(), item.getTrack(), 0);
                    }
                } else if (idleReason == 3) {
                    // Nothing to do
                } else if (idleReason == 4) {  // error
                    // Idle reason 4 sets state 1; the receiver's status is logged and reported
                    // only when a listener is set.
                    playerState = 1;
                    if (listener != null) {
                        logCastError();
                        reportErrorWithState(currentDeviceId, "Cast device error playing song", 1500, -1);
                    }
                } else if (idleReason == 2) {
                    playerState = 1;
                    streamPosition = 0;
                    if (listener != null) {
                        listener.onEventCode(currentDeviceId, playerState);
                    }
                } else {
                    if (DEBUG) Logger2.verbose(LOG_TAG, "Unexpected idle reason: " + idleReason);
                }
                break;

            // Playing, paused and buffering each map to a local state, notify the listener, then
            // run updateMetadata2 to catch a change of item.
            case 2:  // playing
                playerState = 3;
                if (listener != null) {
                    listener.onEventCode(currentDeviceId, playerState);
                }
                updateMetadata2();
                break;

            case 3:  // paused
                playerState = 2;
                if (listener != null) {
                    listener.onEventCode(currentDeviceId, playerState);
                }
                updateMetadata2();
                break;

            case 4:  // buffering
                playerState = 6;
                if (listener != null) {
                    listener.onEventCode(currentDeviceId, playerState);
                }
                updateMetadata2();
                break;

            default:
                if (DEBUG) Logger2.debug(LOG_TAG, "State default : ", Integer.valueOf(playerStatus));
                break;
        }
    }

    /**
     * Returns null after release, when service is null.
     */
    @Override
    public DeviceCapsProfile getCapsProfile(boolean forceReload) {
        return service != null ? capsProfileFor(service, forceReload) : null;
    }

    /**
     * Non-cast routes get requiresHttpUrl for their route id, and cast routes are resolved with a
     * new DlnaCapsResolver. A null context, null route or null resolver result falls back to
     * requiresHttpUrl(null) after assertFail, and a null route asserts twice.
     */
    public static DeviceCapsProfile capsProfileFor(Context context, boolean forceReload) {
        DeviceCapsProfile caps = null;
        if (context != null) {
            RouteRecord route = RouteUtil.getSelectedRoute(context);
            if (route != null) {
                if (!RouteUtil.isCastRoute(route.getRouteId())) {
                    return DeviceCapsProfile.requiresHttpUrl(route.getRouteId());
                }
                DlnaCapsResolver capsResolver = new DlnaCapsResolver();
                caps = capsResolver.resolve(route, forceReload);
            } else {
                BaseApplication.assertFail();
            }
        }
        if (caps == null) {
            BaseApplication.assertFail();
            caps = DeviceCapsProfile.requiresHttpUrl((String) null);
        }
        return caps;
    }

    /**
     * Returns -1 without a current item, otherwise getSizeBytes times 1000, the same value
     * toCastMediaInfo sets as stream duration: 215 gives 215000.
     */
    @Override
    public long getPosition() {
        if (currentItem == null) {
            return -1;
        }
        return currentItem.getTrack().getSizeBytes() * 1000L;
    }

    /**
     * Brings the cast device queue in line with the local play queue: removes played items
     * beyond the buffer, removes items after the point where both queues diverge, and appends
     * upcoming local items.
     */
    @Override
    public synchronized void updateDeviceQueue() {
        // The method is synchronized, so only one sync runs at a time on a renderer. It blocks its
        // thread while the edits run and while it polls, and returns quietly whenever a
        // precondition is missing.
        if (isItemLoading()) {
            return;
        }
        if (castManager == null || !castManager.isConnected()) {
            return;
        }
        if (castManager.getRemoteMediaPlayer() == null || castManager.getRemoteMediaPlayer().getMediaStatus() == null) {
            return;
        }

        final com.google.android.libraries.cast.companionlibrary.cast.MediaQueue deviceQueue = castManager.getMediaQueue();
        if (deviceQueue == null) {
            return;
        }

        // A null item list is treated as an empty receiver queue.
        List<MediaQueueItem> queueItems = deviceQueue.getQueueItems();
        if (queueItems == null) {
            queueItems = new ArrayList<>();
        }
        int currentItemIndex = deviceQueue.getCurrentItemPosition();
        PlayQueue playQueue = PlayerController.getInstance().getCurrentQueue();
        int currentQueueIndex = PlayerController.getInstance().getCurrentIndex();
        List<QueueItem> queueItems2 = playQueue.getItems();
        final MediaQueueItem currentMediaQueueItem = deviceQueue.getCurrentItem();
        if (currentMediaQueueItem == null) {
            return;
        }

        // Matching on the receiver side starts at the item after its current one.
        int nextItemIndex = 1 + currentItemIndex;
        final QueueItem currentQueueItem = QueueNavigator.getCurrentItem();

        // The local side starts after the local current index; an empty local queue with no
        // current item gives -1, so the match and build loops do nothing, while a non-empty queue
        // without a current item aborts the sync.
        int nextItemIndex2;
        if (currentQueueItem != null) {
            nextItemIndex2 = 1 + currentQueueIndex;
        } else if (queueItems2.size() == 0) {
            nextItemIndex2 = -1;
        } else {
            return;
        }

        if (nextItemIndex < -1 || nextItemIndex2 < -1) {
            BaseApplication.assertFail();
            return;
        }

        MediaInfo mediaInfo2 = currentMediaQueueItem.getMedia();
        if (mediaInfo2 == null) {
            return;
        }

        // Don't touch anything if the currently playing cast queue item has been changed
        if (currentQueueItem != null) {
            // The receiver's current item must carry the local current item's id in its
            // customData; otherwise the queues are not edited.
            long currentCastQItemId = parseQueueItemId(mediaInfo2.getCustomData());
            if (currentCastQItemId != currentQueueItem.getId()) {
                return;
            }
        }

        // The sleep flag is read once, so the match loop and the build loop see the same value
        // even if rewind or fastForward changes it meanwhile.
        final boolean sleeping = sleepTimerExpired;

        // Find where the device queue and the local queue diverge
        int x = nextItemIndex;
        int y = nextItemIndex2;
        // Walks both queues while their item ids agree. Receiver [A,B,C,D] at 0 and local
        // [A,B,C,E] at 0 give x=1,y=1 (B=B), x=2,y=2 (C=C), then stop at x=3,y=3 since D≠E, so D
        // is removed and E appended. When sleeping, the loop stops at once, so every receiver item
        // after the current one is removed.
        while (x >= 0 && x < queueItems.size() && y >= 0 && y < queueItems2.size()) {
            MediaQueueItem castQueueItemToCheck = queueItems.get(x);
            long itemId = -1;
            MediaInfo mediaInfo = castQueueItemToCheck.getMedia();
            if (mediaInfo != null) {
                itemId = parseQueueItemId(mediaInfo.getCustomData());
            }
            long loadingItemId = queueItems2.get(y).getId();
            if (sleeping || itemId != loadingItemId) {
                break;
            }
            x++;
            y++;
        }

        // Receiver items before the current one are removed once the local queue exceeds
        // getBufferPercent (100) items, by the excess but not past the current position: 130 local
        // items with receiver position 40 give min(30, 40) = 30 removals, while 80 local items
        // give none.
        int removeHeadSize = queueItems2.size() - getBufferPercent();
        if (removeHeadSize > 0) {
            removeHeadSize = Math.min(removeHeadSize, deviceQueue.getCurrentItemPosition());
        }
        final List<Integer> removeHead = new ArrayList<>();
        for (int i = 0; i < removeHeadSize; i++) {
            MediaQueueItem item = queueItems.get(i);
            removeHead.add(item.getItemId());
        }

        // Every receiver item from the first mismatch to the end is queued for removal.
        final List<Integer> removeTail = new ArrayList<>();
        for (; x >= 0 && x < queueItems.size(); x++) {
            removeTail.add(queueItems.get(x).getItemId());
        }

        // The caps profile is reloaded so playability is judged against the route selected now.
        DeviceCapsProfile capsProfile = getCapsProfile(true);

        final List<MediaQueueItem> buildQueue2 = new ArrayList<>();
        // Local items from the first mismatch are converted in order until one lacks a resource,
        // is not resolved, has no playable rule or has a saved bookmark; the build stops there,
        // leaving later items for a later sync. Nothing is built while sleeping.
        for (; !sleeping && y >= 0 && y < queueItems2.size(); y++) {
            QueueItem queueItem3 = queueItems2.get(y);
            final AudioEntry audioEntry = queueItem3.getTrack();
            Track track = audioEntry.getSelectedResource();
            if (track == null
                    || audioEntry.getResolveStatus() != MediaItem.ResolveStatus.OK
                    || (capsProfile == null ? null : capsProfile.findPlayableRule(track)) == null
                    || BookmarkManager.hasSavedBookmark(BaseApplication.getAppContext(), audioEntry)) {
                break;
            }

            // A conversion failure aborts the whole sync before anything is sent.
            JSONObject customCastItemData;
            try {
                customCastItemData = toQueueJson((Entry) queueItem3);
            } catch (JSONException e) {
                BaseApplication.assertFail();
                return;
            }

            MediaInfo castMedia = toCastMediaInfo(queueItem3, customCastItemData);
            if (castMedia == null) {
                BaseApplication.assertFail();
                return;
            }

            MediaQueueItem castQueueItem = new MediaQueueItem.Builder(castMedia)
                    .setPreloadTime(15.0D)
                    .setStartTime(0.0D)
                    .build();
            buildQueue2.add(castQueueItem);
        }

        // lastBuffer is the receiver count after removals, and at most 25 items are appended per
        // sync, limited further by the 100-item buffer: count 4 with one tail removal gives
        // lastBuffer 3 and, with 40 built items, min(25, min(40, 97)) = 25. A negative result
        // appends nothing.
        int lastBuffer = deviceQueue.getCount() - (removeHead.size() + removeTail.size());
        final int addTailSize = Math.min(25, Math.min(buildQueue2.size(), getBufferPercent() - lastBuffer));

        // With nothing to change, only the repeat mode is synced, without the wait and poll below.
        if (removeHead.size() == 0 && removeTail.size() == 0 && addTailSize == 0) {
            updateRepeatMode(currentQueueItem == null ? null : currentQueueItem.getTrack());
            return;
        }

        // The edits run on the main thread while this thread waits on the latch; each exit path of
        // the runnable counts it down.
        final CountDownLatch latch = new CountDownLatch(1);
        ThreadUtils.postToMainThread(new Runnable() {
            @Override
            public void run() {
                // release may have cleared castManager since the snapshot was taken.
                if (castManager == null) {
                    latch.countDown();
                    return;
                }

                com.google.android.libraries.cast.companionlibrary.cast.MediaQueue currentDeviceQueue = castManager.getMediaQueue();
                if (currentDeviceQueue == null) {
                    latch.countDown();
                    return;
                }

                // Check if the queue was recreated in the meantime
                if (!isSameQueue(currentDeviceQueue, deviceQueue)) {
                    // A changed count or position means the receiver queue moved since the
                    // snapshot, so the edits are dropped.
                    latch.countDown();
                    return;
                }

                // Check if the playing track has changed in the meantime
                if (currentMediaQueueItem != currentDeviceQueue.getCurrentItem()) {
                    // This is an identity comparison, so a new current-item object from the
                    // library also abandons the edits.
                    latch.countDown();
                    return;
                }

                // The local current item must still be the same object captured before the edits
                // were computed.
                if (currentQueueItem != QueueNavigator.getCurrentItem()) {
                    latch.countDown();
                    return;
                }

                try {
                    if (removeHead.size() > 0) {
                        // Head items are removed first; a failure here skips both later steps, and
                        // a tail failure likewise skips the append.
                        castManager.queueRemoveItems(ListUtils.toIntArray(removeHead), null);

                        // Mirror the removal in the local copy of the device queue
                        int lastRemoveItemId = removeHead.get(removeHead.size() - 1);
                        // Trimming the snapshot up to the last removed id keeps it in step with
                        // what the receiver should now hold, for the poll after the wait.
                        List<MediaQueueItem> mediaQueue2 = deviceQueue.getQueueItems();
                        for (int i = 0; i < mediaQueue2.size(); i++) {
                            if (mediaQueue2.get(i).getItemId() == lastRemoveItemId) {
                                ListUtil.removeUpTo(mediaQueue2, i);
                                break;
                            }
                        }
                    }
                } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                    latch.countDown();
                    return;
                } catch (Exception e) {
                    BaseApplication.assertFail();
                    latch.countDown();
                    return;
                }

                try {
                    if (removeTail.size() > 0) {
                        castManager.queueRemoveItems(ListUtils.toIntArray(removeTail), null);

                        // Mirror the removal in the local copy of the device queue
                        int firstRemoveItemId = removeTail.get(0);
                        // Cutting the snapshot at the first removed tail id leaves it ending at
                        // the last matched item.
                        List<MediaQueueItem> mediaQueue2 = deviceQueue.getQueueItems();
                        for (int i = 0; i < mediaQueue2.size(); i++) {
                            if (mediaQueue2.get(i).getItemId() == firstRemoveItemId) {
                                ListUtil.truncate(mediaQueue2, i);
                                break;
                            }
                        }
                    }
                } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                    latch.countDown();
                    return;
                } catch (Exception e) {
                    BaseApplication.assertFail();
                    latch.countDown();
                    return;
                }

                try {
                    if (addTailSize > 0) {
                        List<MediaQueueItem> newItems = buildQueue2.subList(0, addTailSize);
                        // An insert-before id of 0 appends the items to the end of the receiver
                        // queue; connection exceptions here are ignored and the latch is still
                        // released.
                        castManager.queueInsertItems(newItems.toArray(new MediaQueueItem[newItems.size()]), 0, null);

                        // Update the local copy of the device queue
                        deviceQueue.getQueueItems().addAll(newItems);
                    }
                } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                } catch (Exception e) {
                    BaseApplication.assertFail();
                }

                latch.countDown();
            }
        });

        try {
            // The wait lasts at most 30 seconds; a timeout or interrupt goes on to the settle
            // delay and polling whether or not the edits ran.
            latch.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }

        // Give the device time to reflect the changes
        ThreadUtils.sleepQuietly(2000);

        // Polls once a second, at most 5 times, until castManager.getMediaQueue() returns a different queue
        // object whose count and current index equal those of the locally edited copy. Worst case
        // after posting is 30 + 2 + 5 = 37 seconds.
        final VideoCastManager pollManager = castManager;
        for (int oracleTries = 0; oracleTries < 5 && pollManager != null
                && (deviceQueue == pollManager.getMediaQueue() || !isSameQueue(deviceQueue, pollManager.getMediaQueue())); oracleTries++) {
            ThreadUtils.sleepQuietly(1000);
        }

        // Repeat mode is synced last, against the queue as it stands after the edits.
        updateRepeatMode(currentQueueItem == null ? null : currentQueueItem.getTrack());
    }

    /**
     * Sets the receiver's repeat mode to repeat-all or off to follow the local repeat setting, and
     * blocks until the change is applied or the waits run out.
     */
    private void updateRepeatMode(AudioEntry audioEntry) {
        if (castManager == null) {
            return;
        }

        final com.google.android.libraries.cast.companionlibrary.cast.MediaQueue deviceQueue = castManager.getMediaQueue();
        if (deviceQueue == null) {
            return;
        }

        MediaQueueItem currentMediaQueueItem2 = deviceQueue.getCurrentItem();
        // Repeat-all is chosen only when the sleep timer has not expired, local repeat is on, the
        // receiver has a current item, the receiver is before its second-to-last item or already
        // holds the whole local queue, and the entry has no saved bookmark. With 10 receiver items
        // and a 30-item local queue, position 7 passes (7 < 8) while position 8 fails.
        boolean usePlayerAll = !sleepTimerExpired
                && PlayerController.getInstance().isRepeat()
                && currentMediaQueueItem2 != null
                && (deviceQueue.getCurrentItemPosition() < deviceQueue.getCount() - 2 || deviceQueue.getCount() >= PlayerController.getInstance().getQueueSize())
                && (audioEntry == null || !BookmarkManager.hasSavedBookmark(BaseApplication.getAppContext(), audioEntry));

        // Repeat modes: 0 = off, 1 = repeat all; 2 here means "leave unchanged"
        int currentRepeatMode = deviceQueue.getRepeatMode();
        int targetRepeatMode = usePlayerAll ? 1 : 0;
        if (targetRepeatMode == currentRepeatMode) {
            targetRepeatMode = 2;
        }

        final int repeatMode2 = targetRepeatMode;
        // No request is sent when the mode already matches.
        if (targetRepeatMode == 2) {
            return;
        }

        final CountDownLatch latch = new CountDownLatch(1);
        // queueSetRepeatMode runs on the main thread, and the finally block releases the latch on
        // every path.
        ThreadUtils.postToMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    castManager.queueSetRepeatMode(repeatMode2, (JSONObject) null);
                } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                } catch (Exception e) {
                    BaseApplication.assertFail();
                } finally {
                    latch.countDown();
                }
            }
        });
        // Waits at most 10 seconds; an interrupt ends the wait early.
        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }

        Logger2.verbose(LOG_TAG, "  updateRepeatMode(): Waiting for mCastManager.MediaQueue to be updated with our changes");
        // Up to 1 + 5 more seconds for castManager.getMediaQueue() to return a queue object with the captured
        // count and index.
        ThreadUtils.sleepQuietly(1000);
        final VideoCastManager pollManager = castManager;
        for (int oracleTries = 0; oracleTries < 5 && pollManager != null
                && (deviceQueue == pollManager.getMediaQueue() || !isSameQueue(deviceQueue, pollManager.getMediaQueue())); oracleTries++) {
            ThreadUtils.sleepQuietly(1000);
        }
    }

    /**
     * Stops playback with listener notification, then removes every item from the receiver queue
     * by its item id.
     */
    @Override
    public void restart() {
        stop(true);
        if (castManager == null) {
            return;
        }

        com.google.android.libraries.cast.companionlibrary.cast.MediaQueue deviceQueue = castManager.getMediaQueue();
        if (deviceQueue == null) {
           return;
        }
        List<MediaQueueItem> mediaQueue2 = deviceQueue.getQueueItems();
        if (mediaQueue2 == null) {
            return;
        }
        int[] arr = ListUtils.mapToIntArray(mediaQueue2, new ListUtils.IntMapper<MediaQueueItem>() {
            @Override
            public int map(MediaQueueItem item) {
                return item.getItemId();
            }
        });

        // Removal is requested only when connected with a remote player and at least one item
        // exists.
        if (castManager.isConnected() && castManager.getRemoteMediaPlayer() != null) {
            try {
                if (DEBUG) Logger2.verbose(LOG_TAG, "clearDeviceQueue(): Removing " + arr.length + " cast device queue items");
                if (arr.length > 0) {
                    castManager.queueRemoveItems(arr , null);
                }
            } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                Logger2.error(LOG_TAG, "Exception in call to queueRemoveItems: " + e);
            }
            catch (Exception e) {
                BaseApplication.assertFailWith(e);
            }
        }
    }

    /**
     * Treats two queue objects as the same when identical, or when both are non-null with equal
     * count and current position; contents are not compared, so [A,B] at 0 and [C,D] at 0 count as
     * the same.
     */
    private boolean isSameQueue(com.google.android.libraries.cast.companionlibrary.cast.MediaQueue queueA, com.google.android.libraries.cast.companionlibrary.cast.MediaQueue queueB) {
        if (queueA == queueB) {
            return true;
        } else if (queueA == null || queueB == null) {
            return false;
        } else if (queueA.getCount() != queueB.getCount()) {
            return false;
        } else {
            return queueA.getCurrentItemPosition() == queueB.getCurrentItemPosition();
        }
    }

    // Fills the entry of the given item from the media currently loaded on the cast device
    @Override
    public void notifyEvent(QueueItemImpl qItem, Object param) {
        if (castManager == null) {
            return;
        }

        // A failed read leaves mediaInfo null, so the method returns without changes.
        MediaInfo mediaInfo = null;
        try {
            mediaInfo = castManager.getRemoteMediaInformation();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mediaInfo == null) {
            return;
        }

        MediaMetadata metadata = mediaInfo.getMetadata();
        if (metadata == null) {
            return;
        }

        AudioEntry entry = qItem.getTrack();
        // Only AudioEntryImpl entries can be written; other entries stay unchanged.
        if (entry instanceof AudioEntryImpl) {
            AudioEntryImpl entry2 = (AudioEntryImpl) entry;

            // An empty or missing title becomes "?", while the other fields are copied as they
            // are, null included.
            String title = metadata.getString("com.google.android.gms.cast.metadata.TITLE");
            if (title == null || title.isEmpty()) {
                title = "?";
            }
            entry2.setTitle(title);
            entry2.setCreator(metadata.getString("com.google.android.gms.cast.metadata.ARTIST"));
            entry2.setComposer(metadata.getString("com.google.android.gms.cast.metadata.COMPOSER"));
            entry2.setAlbum(metadata.getString("com.google.android.gms.cast.metadata.ALBUM_TITLE"));
            entry2.setSubtitle2(metadata.getString("com.google.android.gms.cast.metadata.ALBUM_ARTIST"));
            entry2.setIndex(metadata.getInt("com.google.android.gms.cast.metadata.TRACK_NUMBER"));

            // Small and large art both come from the first image; the large one is set only when
            // at least two images exist, which toCastMediaInfo provides by adding each image
            // twice.
            List<WebImage> webImages = metadata.getImages();
            Uri artUri;
            UriEntry uriEntry;
            if (webImages.size() > 0 && (artUri = webImages.get(0).getUrl()) != null) {
                uriEntry = new UriEntry(artUri, true);
            } else {
                uriEntry = null;
            }
            entry2.setArtSmallUri(uriEntry);
            UriEntry finalArtEntry = null;
            if (webImages.size() > 1) {
                Uri largeArtUri = webImages.get(0).getUrl();
                if (largeArtUri != null) {
                    finalArtEntry = new UriEntry(largeArtUri, true);
                }
            }
            entry2.setArtLargeUri(finalArtEntry);

            // The stream duration is divided by 1000, reversing toCastMediaInfo's scaling: 215000
            // gives 215.
            entry2.setSizeBytes(mediaInfo.getStreamDuration() / 1000L);
        }
    }

    /**
     * Returns its argument unchanged; seekTo2 passes the requested position through it before
     * clamping.
     */
    private long identityPosition(long value) {
        return value;
    }

    private long identityPosition2(long value) {
        return value;
    }

    /**
     * Negative positions become 0, for example -1 gives 0, which keeps streamPosition from going
     * below 0.
     */
    private long clampPosition(long value) {
        return Math.max(0, value);
    }

    /**
     * App instance id written into each item's customData and read back as currentDeviceId.
     */
    private String getDeviceId() {
        return BaseApplication.currentInstanceId();
    }

    /**
     * Does nothing for this renderer, as do setNextUri, pause2 and resume.
     */
    @Override
    public void setSource(String uri) {
    }

    @Override
    public void setNextUri(String uri) {
    }

    @Override
    public void pause2() {

    }

    @Override
    public void resume() {

    }

    /**
     * updateDeviceQueue uses this value as an item count, not a percentage: it caps the receiver
     * queue at 100 items when trimming played items and appending new ones.
     */
    @Override
    public int getBufferPercent() {
        return 100;
    }

    /**
     * Resumes receiver playback when media is loaded and returns true; returns false when nothing
     * is loaded, after release, or on any exception.
     */
    @Override
    public boolean hasNext() {
        try {
            if (castManager != null && VideoCastManager.getInstance().isRemoteMediaLoaded()) {
                castManager.play();
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Pauses receiver playback when media is loaded, with the same return rules as hasNext.
     */
    @Override
    public boolean hasPrevious() {
        try {
            if (castManager != null && VideoCastManager.getInstance().isRemoteMediaLoaded()) {
                castManager.pause();
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Uses code as a receiver seek position and seeks there when media is loaded, with the same
     * return rules as hasNext.
     */
    @Override
    public boolean isSupported(int code) {
        try {
            if (castManager != null && VideoCastManager.getInstance().isRemoteMediaLoaded()) {
                castManager.seek(code);
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Logs and dispatches the message with duration 0 and queue item id -1; ListenerDispatcher
     * receives the listener field even when it is null.
     */
    private void reportError(String deviceId, String message) {
        Logger2.error(LOG_TAG, message);
        ListenerDispatcher.dispatchUpdate(listener, deviceId, message, 0, -1L);
    }

    /**
     * Like reportError but with the caller's duration and queue item id; the callers here pass
     * 1500 and -1.
     */
    private void reportErrorWithState(String deviceId, String message, int duration, long queueItemId) {
        Logger2.error(LOG_TAG, message);
        ListenerDispatcher.dispatchUpdate(listener, deviceId, message, duration, queueItemId);
    }

    /**
     * Logs the receiver's player state, idle reason, title, content id and queue item id for a
     * playback error, and returns that id: 0 when there is no media status or custom data, -1 when
     * the custom data lacks qitemId.
     */
    private long logCastError() {
        long queueItemId = 0;
        String detailMessage = null;
        String playerStateName = null;
        String idleReason = null;
        String contentId = null;
        if (castManager != null) {
            MediaStatus mediaStatus = castManager.getMediaStatus();
            if (mediaStatus != null) {
                playerStateName = CastStatusLogger.describePlayerState(mediaStatus.getPlayerState());
                idleReason = CastStatusLogger.describeIdleReason(mediaStatus.getIdleReason());
                MediaInfo mediaInfo = mediaStatus.getMediaInfo();
                if (mediaInfo != null) {
                    JSONObject customData = mediaInfo.getCustomData();
                    if (customData != null) {
                        queueItemId = parseQueueItemId(customData);
                    }
                    contentId = mediaInfo.getContentId();
                    MediaMetadata mediaMetadata = mediaInfo.getMetadata();
                    if (mediaMetadata != null) {
                        detailMessage = mediaMetadata.getString("com.google.android.gms.cast.metadata.TITLE");
                    }
                }
            }
        }

        Logger2.error(LOG_TAG, "Cast Error: state=" + playerStateName + ", idlereason=" + idleReason
                + ", title=" + detailMessage + ", url=" + contentId + ", queuetrackid=" + queueItemId);
        return queueItemId;
    }

    /**
     * Marks the sleep timer as expired and syncs the queue; with the flag set, updateDeviceQueue
     * removes every receiver item after the current one, appends none and turns repeat off, so the
     * end of the current song reaches stopAfterSleepTimer.
     */
    @Override
    public void rewind() {
        sleepTimerExpired = true;
        // updateDeviceQueue waits on latches and sleeps, so it runs on a background thread instead
        // of the calling one.
        ThreadUtils.executeBackground(new Runnable() {
            @Override
            public void run() {
                updateDeviceQueue();
            }
        });
    }

    /**
     * Clears the expired flag; the next updateDeviceQueue call refills the receiver queue.
     */
    @Override
    public void fastForward() {
        sleepTimerExpired = false;
    }

    /**
     * Set by rewind and cleared by fastForward, setQueueItem and the delayed step of
     * stopAfterSleepTimer; read in the metadata, playback-state, queue and repeat-mode paths.
     */
    private volatile boolean sleepTimerExpired = false;

    /**
     * Public entry that clears playback through restart; loadMediaWithUrl calls it when a format
     * is refused.
     */
    public void reportLoadFailure() {
        restart();
    }

    /**
     * Stops and clears the receiver queue at once, then again one second later on the main thread,
     * before clearing the sleep flag and telling SleepTimer the song ended.
     */
    private void stopAfterSleepTimer() {
        reportLoadFailure();

        ThreadUtils.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                reportLoadFailure();
                sleepTimerExpired = false;
                // service is null here if release ran during the one-second delay.
                SleepTimer.getInstance().onSongEnded(service);
            }
        }, 1000L);
    }

}
