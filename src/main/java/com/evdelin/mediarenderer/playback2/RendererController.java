/*
 * Controls one UPnP media renderer for the music service: player calls on the main thread become
 * PlaybackCommander commands that runAsyncCommand checks, counts and queues onto a single-thread
 * executor, and their results come back on the main thread through ErrorCallback or Callback.
 * Device reports flow into the synchronized onDeviceStateChanged2, which keeps playbackState, the
 * ElapsedTimer position and the current queue item in step and posts listener events to the main
 * thread. Before any command, checkPrerequisites lazily builds the DeviceServiceManager and the
 * ControlSession, which is shared under sessionLock and has its event delivery toggled around
 * commands. Volume is tracked as a value, a device range and a percentage cap, and availability is
 * published through the static instanceState plus a local broadcast.
 */
package com.evdelin.mediarenderer.playback2;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;
import android.util.LruCache;

import com.evdelin.app.BaseApplication;
import com.evdelin.feedback.FeedbackReceiver;
import com.evdelin.http.UriEntry;
import com.evdelin.http.UriUtils;
import com.evdelin.media.model.DeviceId;
import com.evdelin.media.model.MediaItem;
import com.evdelin.media.model2.AudioEntryImpl;
import com.evdelin.media.model2.AudioTrack;
import com.evdelin.media.model2.ServiceId;
import com.evdelin.accounts.BookmarkManager;
import com.evdelin.accounts.PlaybackStates;
import com.evdelin.mediarenderer.R;
import com.evdelin.mediarenderer.playback.SleepTimer;
import com.evdelin.mediarenderer.playback3.ListenerDispatcher;
import com.evdelin.mediarenderer.playback3.QueueNavigator;
import com.evdelin.mediarenderer.playback3.UpnpSettings;
import com.evdelin.mediarenderer.service.MusicService;
import com.evdelin.queue.PlayerController;
import com.evdelin.queue2.QueueItem;
import com.evdelin.queue.impl.QueueItemImpl;
import com.evdelin.upnp.client.DidlFallbackParser;
import com.evdelin.upnp.service2.AvTransportService;
import com.evdelin.upnp.service2.DeviceServiceManager;
import com.evdelin.upnp.util.UpnpUtils;
import com.evdelin.util.VolumeBroadcaster;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.NumberParser;
import com.evdelin.util2.Strings;
import com.evdelin.util2.ThreadUtils;
import com.evdelin.util2.Callbacks.CompletionCallback;
import com.evdelin.util2.Callbacks.ErrorCallback;

import java.net.URI;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.fourthline.cling.android.AndroidUpnpService;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.item.Item;

public class RendererController extends RendererBase {
    private static final String tag = Logger2.tagFor(RendererController.class);
    /**
     * Gates the verbose logging here and in AsyncCommandRunnable.
     */
    static final boolean DEBUG = BaseApplication.isDebugBuild();

    /**
     * Static, so one value serves every controller: set when PrepareForConnectionCommand yields
     * non-null connection info, cleared by release, and returned by getCapsProfile whatever its
     * argument.
     */
    private static volatile DeviceCapsProfile sharedDevice;

    /**
     * Action of stateIntent, sent locally by refreshAvailability whenever instanceState changes.
     */
    public static final String CONN_STATUS_CHANGE_BROADCAST_ACTION =
            FeedbackReceiver.class.getName() + ".CONN_STATUS_CHANGE_BROADCAST_ACTION";
    /**
     * Runs AsyncCommandRunnables one after another, so device commands never overlap; shut down in
     * release.
     */
    private final ExecutorService singleExecutor;
    /**
     * Pool that runs each command's CommandTask, letting the serial command thread wait on it with
     * a timeout.
     */
    final ExecutorService commandExecutor;
    /**
     * Source id given at construction; a renderer URI whose source id differs marks playback
     * started by another control point.
     */
    private final String defaultUri;
    /**
     * Source id passed to every listener call; reset to defaultUri when a real item is played and,
     * in remote mode, replaced by the source id found in the renderer's URI.
     */
    private volatile String currentUri;

    /**
     * Guards controlSession, which command threads and the main thread both read.
     */
    private final Object sessionLock = new Object();
    private ControlSession controlSession;

    private Listener listener;

    /**
     * Only stores settings and creates the executors; the device is reached later through
     * checkPrerequisites and connect.
     */
    public RendererController(MusicService service, String sourceId, RouteRecord device) {
        super(service);
        deviceSettings = device;
        if (DEBUG) Logger2.verbose(tag, "LIFECYCLE: Constructor");
        this.defaultUri = sourceId;
        currentUri = this.defaultUri;
        commands = new PlaybackCommander(this);

        singleExecutor = Executors.newSingleThreadExecutor();
        commandExecutor = Executors.newCachedThreadPool();
    }

    public String getDeviceName() {
        return deviceSettings.getDisplayName();
    }

    /**
     * Refreshes availability, then hands the route provider found or created by obtainSession to
     * playRequest.
     */
    @Override
    public void skipNext() {
        refreshAvailability();
        playRequest(obtainSession());
    }

    /**
     * Prefers the first UpnpMediaRouteProvider registered with the MediaRouter; when none is found
     * and none is cached it creates one and enqueues it, otherwise it rebinds the provider to this
     * controller and the current device name.
     */
    private UpnpMediaRouteProvider obtainSession() {
        MediaRouter mediaRouter = MediaRouterHelper.getMediaRouter();
        if (mediaRouter != null) {
            for (MediaRouter.ProviderInfo providerInfo : mediaRouter.getProviders()) {
                if (providerInfo.getProviderInstance() instanceof UpnpMediaRouteProvider) {
                    routeProvider = (UpnpMediaRouteProvider) providerInfo.getProviderInstance();
                    break;
                }
            }
        }
        if (routeProvider == null) {
            routeProvider = UpnpMediaRouteProvider.create(BaseApplication.getAppContext(), this, getDeviceName());
            MediaRouterHelper.enqueueRequest(routeProvider);
        } else {
            routeProvider.setRenderer(this);
            routeProvider.setDeviceName(getDeviceName());
        }
        return routeProvider;
    }

    /**
     * Disconnects while service is still set, then drops the route provider, service, connect task
     * and the static connection info, so the controller cannot reach the device afterwards.
     */
    @Override
    public void release() {
        if (DEBUG) Logger2.verbose(tag, "LIFECYCLE: onDestroy()");
        ThreadUtils.isMainThread();
        this.disconnect();
        playRequest(null);
        if (routeProvider != null) {
            routeProvider.setRenderer(null);
            routeProvider = null;
        }
        this.service = null;
        this.connectTask = null;
        sharedDevice = null;
        commands.detachPlayback();
        singleExecutor.shutdown();
    }

    /**
     * Must run on the main thread. Resets the volume fields to -1 so applyVolume refuses changes
     * until the device reports a new range, stops the renderer's services off the main thread,
     * drops the session and reports state 1 to the listener.
     */
    public void disconnect() {
        ThreadUtils.assertMainThread();
        prepare2();
        volume = -1;
        maxVolumeLimit = -1;
        minVolume = -1;
        // Captured in a local because the field is cleared right after the background job is
        // queued.
        final DeviceServiceManager m = mediaRendererDao;
        if (m != null) {
            ThreadUtils.executeBackground(new Runnable() {
                @Override public void run() {
                    try {
                        m.stopServices();
                    } catch (Exception e) {
                        if (DEBUG) Logger2.error(tag, "Exception finalMediaRendererDao.connectionComplete(): " + e.toString());
                    }
                }
            });
        }
        mediaRendererDao = null;
        clearSession();
        playbackState = 1;
        if (listener != null) {
            listener.onEventCode(currentUri, playbackState);
        }
        refreshAvailability();
    }

    /**
     * Serves as the connected test used by refreshAvailability and the device-queue update: true
     * only when the service, its UPnP service, the service manager and the device id exist and the
     * manager holds a device.
     */
    @Override
    public boolean isSeekable() {
        if (DEBUG) Logger2.verbose(tag, "LIFECYCLE: isConnected()");
        ThreadUtils.assertMainThread();
        if (service == null) return false;
        if (service.getUpnpService() == null) return false;
        if (mediaRendererDao == null) return false;
        if (deviceId == null) return false;
        return mediaRendererDao.getDevice() != null;
    }

    /**
     * Must run on the main thread; reports through callback with 0 for connected and 1 for
     * failure.
     */
    @Override
    public void connect(final CompletionCallback callback) {
        if (DEBUG) Logger2.verbose(tag, "LIFECYCLE: connect()");

        ThreadUtils.assertMainThread();
        final ConnectTask currentTask = connectTask;
        // ensureReady runs checkPrerequisites, which creates the service manager and session, so
        // the null checks below only fail if that setup did not happen.
        if (!ensureReady()) {
            callback.onComplete(1);
            return;
        }

        final ControlSession session = getControlSession();
        if ((service == null) ||
                deviceId == null ||
                (mediaRendererDao == null) ||
                (session == null) ||
                service.getUpnpService() == null) {
            BaseApplication.assertFail();
            callback.onComplete(1);
            return;
        }

        // Already holding a device counts as connected, so no new ConnectTask is started.
        if (mediaRendererDao.getDevice() != null) {
            callback.onComplete(0);
            return;
        }

        final String deviceName = RouteUtil.getSelectedDisplayName(service.getApplicationContext());
        // The task's callback clears connectTask before notifying the caller, so prepare2 later
        // has nothing to cancel.
        connectTask = new ConnectTask(service.getApplicationContext(), deviceId, deviceName, new CompletionCallback() {
            @Override public void onComplete(int code) {
                connectTask = null;
                callback.onComplete(code);
                refreshAvailability();
            }
        });
        connectTask.executeOnExecutor(connectTask.getExecutor(), service.getUpnpService());
    }

    /**
     * Prepares the device connection: on success it stores the reported connection info, if any,
     * in sharedDevice before calling the caller back, then refreshes per-device settings and
     * availability; on failure only availability is refreshed.
     */
    @Override
    public void setCompletionCallback(final Callback callback) {
        if (DEBUG) Logger2.verbose(tag, "LIFECYCLE: prepareDevice()");
        ThreadUtils.assertMainThread();
        final PlaybackCommander.PrepareForConnectionCommand cmd = commands.new PrepareForConnectionCommand();
        runCommand(cmd, new Callback() {
            @Override public void onComplete() {
                DeviceCapsProfile connectionInfo =  cmd.getConnectionInfo();
                if (connectionInfo != null) {
                    sharedDevice = connectionInfo;
                }
                callback.onComplete();
                updateDeviceState();
                refreshAvailability();
            }

            @Override public void onFailure(String errorMessage) {
                callback.onFailure(errorMessage);
                refreshAvailability();
            }
        });
    }

    /**
     * Re-reads the per-device settings keyed by the route id and tells the route provider; the
     * session refresh happens even when service is gone.
     */
    void updateDeviceState() {
        ControlSession session = getControlSession();
        if (session != null) {
            session.refreshVolumeTime();
        }
        if (DEBUG) {
            ThreadUtils.assertMainThread();
        }
        if (service == null) {
            return;
        }
        String udn = getDeviceUdn();
        // A true isDurationTa turns on the duration-overrun check in onDeviceStateChanged2;
        // volumeAdjustable gates applyVolume.
        internetRadio = UpnpSettings.isDurationTa(service, udn);
        volumeAdjustable = UpnpSettings.isVolumeEnabled(service, udn);
        if (routeProvider != null) {
            routeProvider.notifyChanged();
        }
    }

    public boolean isServiceStarted() {
        DeviceServiceManager dao = this.mediaRendererDao;
        return dao != null && dao.isStarted();
    }

    /**
     * Cancels a pending connect task; disconnect calls this first.
     */
    @Override
    public void prepare2() {
        ThreadUtils.assertMainThread();
        if (DEBUG) Logger2.verbose(tag, "LIFECYCLE: cancelPrepare()");
        if (connectTask != null) {
            connectTask.cancel(false);
        }
    }

    /**
     * Returns -1 without a current item, else the track's size field times 1000: that field holds
     * a duration in seconds (notifyEvent stores one there), so 215 gives 215000 milliseconds.
     */
    @Override
    public long getPosition() {
        if (currentItem == null) return -1;
        return currentItem.getTrack().getSizeBytes() * 1000L;
    }

    /**
     * Stops the renderer and forgets the current and next items but keeps the connection.
     */
    @Override
    public void restart() {
        clearDeviceQueue(false);
    }

    public void clearDeviceQueueAndDisconnect() {
        clearDeviceQueue(true);
    }

    /**
     * Clearing playCompleted first means a state-1 report that follows is not treated as a natural
     * end of track, since that path in onDeviceStateChanged2 needs playCompleted. The items are
     * forgotten whether or not the stop succeeded.
     */
    private void clearDeviceQueue(final boolean disconnectAfter) {
        ThreadUtils.assertMainThread();
        playCompleted = false;
        runAsyncCommand(commands.new StopCommand(), new ErrorCallback() {
            @Override public void onFailure(int errorCode, String errorMessage) {
                if (errorCode == 0) {
                    // Only a successful stop moves the local state to 1; a failure shows the error
                    // when both a message and a listener exist.
                    updateState(1);
                } else if (errorMessage != null && listener != null) {
                    showError(null, errorMessage);
                }
                currentItem = null;
                nextItem = null;
                if (DEBUG) Logger2.verbose("MNEXTMEDIA", "Setting to null cos device queue cleared");
                if (disconnectAfter) {
                    disconnect();
                }
            }
        });
    }

    /**
     * Fills a placeholder queue item with what the renderer is playing now, for media that is not
     * in the local queue. Nothing happens unless the track is an AudioEntryImpl and a service and
     * session exist; with no AV transport service it returns after setting only the title and
     * subtitle.
     */
    @Override
    public void notifyEvent(QueueItemImpl queueItem, Object label) {
        MediaItem track = queueItem.getTrack();
        if (!(track instanceof AudioEntryImpl)) {
            return;
        }
        if (service == null) {
            return;
        }
        if (getControlSession() == null) {
            return;
        }
        AudioEntryImpl audioTrack = (AudioEntryImpl) track;
        audioTrack.setTitle("NOT IN LOCAL PLAYBACK QUEUE");
        if (label != null) {
            audioTrack.setSubtitle(label.toString());
        }
        MediaInfo mediaInfo;
        if (mediaRendererDao != null) {
            if (DEBUG) Logger2.error(tag, "Getting mediainfo for fake qat: cache this?");
            AvTransportService avTransport = mediaRendererDao.getPrimaryService();
            if (avTransport == null) {
                return;
            }
            // Fetches media info from the device on each refresh of the placeholder; no result
            // leaves only the placeholder title.
            mediaInfo = avTransport.getMediaInfoSafe("getMediaInfoNow");
        } else {
            mediaInfo = null;
        }
        if (mediaInfo != null) {
            Uri mediaUri = UriUtils.parseUri(mediaInfo.getCurrentURI());
            if (mediaUri != null) {
                RendererUri rendererUri = new RendererUri(mediaUri);
                String controlPoint = rendererUri.getControlPointName();
                String sourceId = rendererUri.getSourceId();
                // A control-point prefix is shown when the URI names a different source, or names
                // none while remote mode is on or the URI carries a control point name; our own
                // URIs get an empty prefix.
                if ((sourceId != null && !TextUtils.equals(sourceId, defaultUri))
                        || (sourceId == null && (isRemoteDevice() || controlPoint != null))) {
                    if (TextUtils.isEmpty(controlPoint)) {
                        controlPoint = "UNKNOWN CONTROL POINT";
                    }
                } else {
                    controlPoint = "";
                }
                String prefix = Strings.truncate(controlPoint, "", 40);
                String mimeType = "audio/unknown";
                String metadata = mediaInfo.getCurrentURIMetaData();
                if (metadata != null) {
                    try {
                        // Only the first DIDL item is used; a parse failure, including an empty
                        // item list, lands in the catch and leaves the track with the values set
                        // so far.
                        Item item = (Item) DidlFallbackParser.parseWithFallback(metadata).getItems().get(0);
                        // With an empty prefix the title is used bare; a prefix of two or more
                        // characters is bracketed, e.g. "[Kitchen] Song".
                        if (prefix.length() < 2) {
                            audioTrack.setTitle(prefix + item.getTitle());
                        } else {
                            audioTrack.setTitle("[" + prefix + "] " + item.getTitle());
                        }
                        URI albumArtUri = item.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM_ART_URI.class);
                        if (albumArtUri != null) {
                            Uri artUri = UriUtils.parseUri(albumArtUri.toString());
                            if (artUri != null) {
                                UriEntry artEntry = new UriEntry(artUri, true);
                                audioTrack.setArtLargeUri(artEntry);
                                audioTrack.setArtSmallUri(artEntry);
                                audioTrack.setArtRemoteSmallUri(artEntry);
                            }
                        }
                        List<Res> resources = item.getResources();
                        if (resources != null && resources.size() > 0) {
                            Res res = resources.get(0);
                            // Only the first resource counts; a positive duration in seconds goes
                            // into the size field, which getPosition and the end-of-track check
                            // read as a duration.
                            long duration = UpnpUtils.parseDurationSeconds(res.getDuration());
                            if (duration > 0) {
                                audioTrack.setSizeBytes(duration);
                            }
                            ProtocolInfo protocolInfo = res.getProtocolInfo();
                            // A resource without protocol info leaves mimeType null, which becomes
                            // audio/unknown below.
                            mimeType = protocolInfo == null ? null : protocolInfo.getContentFormat();
                        }
                        String creator = item.getCreator();
                        if (!TextUtils.isEmpty(creator)) {
                            audioTrack.setSubtitle(creator);
                        }
                    } catch (Exception e) {
                        BaseApplication.reportError(service.getApplication(), "UpnpPlayback (520): " + e.toString());
                    }
                }
                String resourceMimeType = mimeType == null ? "audio/unknown" : mimeType;
                DeviceId rendererId = getDeviceId2Object();
                String rendererIdString = rendererId == null ? null : rendererId.toString();
                // The track is pointed at the renderer's current URI even when the metadata could
                // not be parsed.
                audioTrack.updateResource(new AudioTrack(new UriEntry(mediaUri, true), resourceMimeType),
                        MediaItem.ResolveStatus.OK, null, rendererIdString);
            }
        }
    }

    /**
     * Placeholder items complete at once. A different item resets the timekeeper, the started flag
     * and both cached items and shows state 8; a start position is kept only when position is
     * positive and nothing has elapsed, and setQueueItem consumes it on the next play.
     */
    @Override
    public void loadMediaAt(QueueItem qi, long position, final Callback callback) {
        if (DEBUG) Logger2.verbose(tag, "LIFECYCLE: prepareTrack()");
        ThreadUtils.assertMainThread();
        if (qi.isPlaceholder()) {
            callback.onComplete();
            return;
        }
        if ((currentItem == null) || (currentItem.getId() != qi.getId())) {
            if (DEBUG) Logger2.verbose("TIMEKEEPER", "prepareTrack(): resetting timekeeper to 0");
            timekeeper.reset();
            trackStarted = false;
            currentItem = null;
            nextItem = null;
            if (DEBUG) Logger2.verbose("MCURRENTMEDIA", "Setting to null cos preparing different queue item");
            if (DEBUG) Logger2.verbose("MNEXTMEDIA", "Setting to null cos preparing different queue item");
            updateState(8);
        }
        startPosition = 0;
        if (position > 0 && timekeeper.getElapsedMillis() == 0) {
            startPosition = position;
        }

        // The command is given the cached current and next items, and on success its results
        // replace them; a failure clears the pending start position.
        final PlaybackCommander.PrepareTrackCommand cmd = commands.new PrepareTrackCommand(qi, currentItem, nextItem);
        runCommand(cmd, new Callback() {
            @Override public void onComplete() {
                currentItem = cmd.getCurrentMedia();
                nextItem = cmd.getNextMedia();
                if (DEBUG) Logger2.verbose("MNEXTMEDIA", "After prepareTrackCmd(): mNextMedia=" + nextItem);
                callback.onComplete();
                refreshAvailability();
            }

            @Override public void onFailure(String errorMessage) {
                startPosition = 0;
                callback.onFailure(errorMessage);
                refreshAvailability();
            }
        });
    }

    /**
     * Applies a local state change with no position, URI or volume, marked as not from the
     * renderer.
     */
    private void updateState(int newState) {
        onDeviceStateChanged2(newState, -1, null, -1, false);
    }

    /**
     * Synchronized entry point for state, position, URI and volume reports, from the renderer or
     * from updateState. Pass 0 for no state change and -1 for no position or volume. Field updates
     * happen on the calling thread, while listener calls, current-item changes and volume changes
     * are posted to the main thread.
     */
    synchronized void onDeviceStateChanged2(int newState, long stateChangePositionMillis,
                                            final String newRendererUri, final int newVolume, boolean isFromRenderer) {
        if (DEBUG) {
            Logger2.verbose(tag, "onDeviceStateChanged(): playbackState=" +
                            PlaybackStates.stateName(newState) +
                            ",pos=" + stateChangePositionMillis +
                            ", newRendererUri=" + newRendererUri +
                            ", isFromRenderer=" + isFromRenderer,
                    ", volume=" + newVolume);
            Logger2.verbose(tag, "  timekeeper: pos=" + timekeeper.getElapsedMillis()
                    + ", lastSetPos=" + timekeeper.getAccumulatedMillis());
        }

        // Deal with special cases
        Uri newCurrentUri = UriUtils.parseUri(newRendererUri);
        // In remote mode the renderer URI decides currentUri: its source id, or defaultUri when it
        // has none.
        RendererUri uri;
        if (newCurrentUri != null && isRemoteDevice()) {
            uri = new RendererUri(newCurrentUri);
            String source = uri.getSourceId();
            if (source != null) {
                currentUri = source;
            } else {
                currentUri = defaultUri;
            }
        } else {
            uri = null;
        }
        // A track counts as started once the renderer reports a positive position or more than 5
        // seconds have elapsed locally; the natural-end test below needs this.
        if (!trackStarted && (stateChangePositionMillis > 0 || timekeeper.getElapsedMillis() > 5000)) {
            trackStarted = true;
        }
        boolean getsp = isReadyToPlay();
        // When isReadyToPlay is false or internetRadio is set, a known duration overrides the
        // reported state: with a 180-second track, more than 181000 elapsed milliseconds forces
        // state 1.
        if (!getsp || isInternetRadio()) {
            QueueItem qi = getCurrentItem();
            if (qi != null) {
                long duration = qi.getTrack().getSizeBytes();
                if (duration > 0 && (timekeeper.getElapsedMillis() > ((duration + 1) * 1000))) {
                    newState = 1;
                }
            }
        }

        // States 3, 6, 8 and 2 are taken as given; state 1 has three outcomes; any other non-zero
        // value trips an assertion but is still stored. A repeat of the current state changes
        // nothing in this step.
        boolean stateChanged;

        // Handle first part of state change
        if (newState != 0 && newState != playbackState) {
            if (DEBUG) Logger2.verbose("UPDATEPLAYBACKSTATUS", "Updating cos state has changed from " +
                    PlaybackStates.stateName(playbackState) +
                    " to " + PlaybackStates.stateName(newState));
            int oldState = playbackState;

            switch (newState) {
                case 3:
                    playbackState = newState;
                    stateChanged = true;
                    break;

                case 6:
                    playbackState = newState;
                    stateChanged = true;
                    break;

                case 8:
                    playbackState = newState;
                    stateChanged = true;
                    break;

                // End of track
                case 1:
                    if (getsp) {
                        if (DEBUG) Logger2.verbose(tag, "NOT CALLING onCompletion stopping due to this being an internet radio station");
                        playbackState = newState;
                        stateChangePositionMillis = 0;
                        stateChanged = true;
                    } else if (isFromRenderer &&
                            playCompleted &&
                            trackStarted &&
                            (nextItem == null) &&
                            (oldState == 3 || oldState == 6)) {
                        ThreadUtils.postToMainThread(new Runnable() {
                            @Override public void run() {
                                if (sleepTimerExpired) {
                                    if (DEBUG) Logger2.verbose(tag, "NOT CALLING onCompletion: stopping due to sleep timer expiry");
                                    stopOnSleepTimer();
                                } else if (listener != null) {
                                    listener.onEvent(currentUri);
                                }
                            }
                        });
                        stateChangePositionMillis = 0;
                        stateChanged = false;
                    } else {
                        Logger2.error(tag, String.format("onCompletion=false: IFR=%s, COCWS=%s, CTSP=%s, NM=%s, PS=%s",
                                "" + isFromRenderer, "" + playCompleted, "" + trackStarted, nextItem == null ? "false" : "true", "" + oldState));
                        playbackState = newState;
                        stateChangePositionMillis = 0;
                        stateChanged = true;
                    }
                    break;

                case 2:
                    // State 2 freezes at the timekeeper's elapsed time when no position came with
                    // it.
                    if (stateChangePositionMillis == -1) {
                        stateChangePositionMillis = timekeeper.getElapsedMillis();
                    }
                    playbackState = newState;
                    stateChanged = true;
                    break;

                default:
                    BaseApplication.assertFail();
                    playbackState = newState;
                    stateChanged = true;
                    break;
            }
        } else {
            stateChanged = false;
        }

        // What time is this state change?
        if (stateChangePositionMillis != -1 && !seeking) {
            // While a seek is pending, reported positions are ignored. A position that differs
            // from the last one set moves the timekeeper, running for states 3 and 6 and stopped
            // otherwise, and counts as a change even when the state did not change.
            if (timekeeper.getAccumulatedMillis() != stateChangePositionMillis) {
                if (DEBUG) Logger2.verbose("UPDATEPLAYBACKSTATUS", "Updating cos position has changed from " +
                        timekeeper.getAccumulatedMillis() +
                        " to " + stateChangePositionMillis);
                if (playbackState != 3 && playbackState != 6) {
                    if (DEBUG) Logger2.verbose("TIMEKEEPER", "onDeviceStateChanged(): setting timekeeper to " +
                            stateChangePositionMillis);
                    timekeeper.stopAt(stateChangePositionMillis);
                } else {
                    if (DEBUG) Logger2.verbose("TIMEKEEPER", "onDeviceStateChanged(): starting timekeeper at " +
                            stateChangePositionMillis);
                    timekeeper.resumeFrom(stateChangePositionMillis);
                }
                stateChanged = true;
            }
        } else if (playbackState != 3 && playbackState != 6) {
            // With no usable position the timekeeper just follows the state: stopped unless it is
            // 3 or 6.
            timekeeper.stop();
            if (DEBUG) Logger2.verbose("TIMEKEEPER", "  paused(): pos=" + timekeeper.getElapsedMillis());
        } else {
            timekeeper.start();
            if (DEBUG) Logger2.verbose("TIMEKEEPER", "  resumed(): pos=" + timekeeper.getElapsedMillis());
        }

        // Handle metadata change
        Long newQiId;
        // newQiId ends up null for no item change, -1 for media outside the local queue, or the id
        // of the queue item now playing. In remote mode the id comes from the URI; otherwise the
        // URI is matched against the current item's source URI, then recentItems, then the queue
        // itself.
        if (newRendererUri != null) {
            if (isRemoteDevice()) {
                if (!TextUtils.equals(currentUri, defaultUri)) {
                    if (DEBUG) Logger2.verbose("MDCHANGE", "    remote device");
                    // Playback from another source is treated as foreign media.
                    newQiId = -1L;
                } else if ((newCurrentUri == null) || (uri == null)) {
                    Logger2.error("MDCHANGE", "Cannot parse uri: " + newRendererUri);
                    newQiId = -1L;
                } else {
                    // E.g. a URI whose queue id parses to 42 while item 41 is current keeps 42 as
                    // the new id; 42 while 42 is current gives null.
                    String uriQiId = uri.getQueueId();
                    newQiId = NumberParser.parseLongOrNull(uriQiId);
                    if (newQiId == null) {
                        if (DEBUG) Logger2.verbose("MDCHANGE", "    missing qid from uri: " + newRendererUri);
                        newQiId = -1L;
                    } else if (currentItem == null || newQiId.longValue() != currentItem.getId()) {
                        if (DEBUG) {
                            Logger2.verbose("MDCHANGE", "    currentQueueItemId=" + (currentItem == null ? "NULL" : (Object) currentItem.getId()));
                            Logger2.verbose("MDCHANGE", "    newQueueItemId=" + newQiId);
                        }
                    } else {
                        // Same queue item as the current one
                        newQiId = null;
                    }
                }
            } else {
                String lastRendererUri = (currentItem == null) ? null : currentItem.getSourceUri();

                if (DEBUG && (currentItem != null) && !currentItem.isPlaceholder() && (currentItem.getSourceUri() == null)) {
                    BaseApplication.assertFail();
                }
                if (DEBUG) {
                    Logger2.verbose("MDCHANGE", "Metadata info:");
                    Logger2.verbose("MDCHANGE", "    lastRendererUri=" + lastRendererUri);
                    Logger2.verbose("MDCHANGE", "    newRendererUri=" + newRendererUri);
                }
                // An unchanged URI means the same item. A recentItems hit is dropped when the
                // queue no longer holds that id, and the queue lookup by media id is the last
                // resort; if all fail newQiId stays null and no item change is reported.
                if (!TextUtils.equals(newRendererUri, lastRendererUri)) {
                    newQiId = recentItems.get(newRendererUri);
                    PlayerController pq = PlayerController.getInstance();
                    if (newQiId != null) {
                        if (pq.getSongById(newQiId.longValue()) == null) {
                            if (DEBUG) Logger2.verbose("MDCHANGE", "Queueitem id from 'recents' map no longer exists in the queue. Ignore it.");
                            newQiId = null;
                        } else if (DEBUG) {
                            Logger2.verbose("MDCHANGE", "Found queueitem id from 'recents' map. OK.");
                        }
                    } else if (DEBUG) {
                        Logger2.verbose("MDCHANGE", "newCurrentUri not in 'recents' map");
                    }

                    if (newQiId == null) {
                        Logger2.error("MDCHANGE",
                                "Could not find valid queue item via 'recents' map for newRendererUri: " + newRendererUri);
                        QueueItem qi = pq.getSongByMediaId(newRendererUri);
                        if (qi != null) {
                            if (DEBUG) Logger2.verbose("MDCHANGE", "Found queueitem id via mq.getFirstQueueTrackByRendererUri()");
                            newQiId = qi.getId();
                        }
                    }
                } else {
                    newQiId = null;
                }
            }
        } else {
            newQiId = null;
        }

        // A -1 is dropped when the queue's item with id -1 already has this URI as its title, so
        // that media is not announced again.
        if ((newQiId != null) && (newQiId.longValue() == -1L)) {
            QueueItem newCurrentQueueItem = PlayerController.getInstance().getCurrentQueue().getItemById(-1L);
            if (newCurrentQueueItem != null) {
                if (DEBUG) Logger2.verbose("MDCHANGE", "Qti-URI=" + newCurrentQueueItem.getTrack().getTitle()
                        + ", strNewRendererUri=" + newRendererUri);
                if (TextUtils.equals(newCurrentQueueItem.getTrack().getTitle(), newRendererUri)) {
                    newQiId = null;
                }
            }
        }

        // On any item change the outgoing item's bookmark is reset to 0.
        if (newQiId != null && currentItem != null) {
            BookmarkManager.saveBookmarkPosition(BaseApplication.getAppContext(), currentItem.getTrack(), 0L);
        }

        if ((listener != null) && (stateChanged || newQiId != null)) {
            // Final variables required for inner class
            final Long newQiId2 = newQiId;
            // playbackState itself is read when the runnable runs, so the listener sees the state
            // as of then, mapped by toDisplayState.
            final boolean stateChanged3 = stateChanged;

            ThreadUtils.postToMainThread(new Runnable() {
                @Override public void run() {
                    // An expired sleep timer turns an item change into a stop instead of a
                    // metadata event.
                    if (sleepTimerExpired && (newQiId2 != null)) {
                        if (DEBUG) Logger2.verbose(tag, "NOT CALLING onMetadataChanged: stopping due to sleep timer expiry");
                        stopOnSleepTimer();
                    } else if (listener != null) {
                        if (stateChanged3) {
                            listener.onEventCode(currentUri, toDisplayState(playbackState));
                        }
                        if (newQiId2 != null) {
                            // The current item is looked up again by id on the main thread; for -1
                            // it is whatever the queue holds under that id, possibly null.
                            currentItem = PlayerController.getInstance().getSongById(newQiId2.longValue());
                            if (DEBUG) Logger2.verbose("MCURRENTMEDIA", "Setting to non-null prior to calling onMetadataChanged: mCurrentMedia=" + currentItem);
                            final QueueItem qi = currentItem;

                            // The timekeeper restarts from 0 only for a real queue item that
                            // recentItems knows under this URI.
                            if (newQiId2.longValue() != -1L && newRendererUri != null && recentItems.get(newRendererUri) != null) {
                                if (DEBUG) Logger2.verbose("TIMEKEEPER", "onDeviceStateChanged(): about to call onMetadataChanged. Starting timekeeper at 0");
                                timekeeper.resumeFrom(0L);
                            }

                            // And finally go on to notify everyone
                            String newId = newRendererUri == null ? "" + newQiId2 : newRendererUri;
                            // Both id arguments carry the renderer URI, or the id as text when no
                            // URI came in.
                            listener.onEventDetail(currentUri, newQiId2.longValue(), newId, newId);

                            // Forgets the device-side next item when the local queue has none,
                            // then tries to queue the next one on the device.
                            if (QueueNavigator.getNextItem() == null) {
                                if (DEBUG) Logger2.verbose("MNEXTMEDIA: Setting to null cos nothing more in queue after onMetadataChanged()");
                                nextItem = null;
                            }
                            updateDeviceQueue();
                        }
                    }
                }
            });
        }

        // Handle potential volume update
        if ((newVolume != -1) && (newVolume != volume)) {
            // The percentage cap is resolved once, on the first reported volume that finds volume
            // and cap unset, a positive upper limit and a minimum of 0.
            if (!(volume != -1 || maxVolume >= 0 || newVolume < 0 || maxVolumeLimit <= 0 || minVolume != 0)){
                maxVolume = UpnpSettings.resolveMaxVolume(service, getDeviceUdn(), newVolume, minVolume, maxVolumeLimit);
            }
            ThreadUtils.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    // Out-of-range volumes are dropped; until the range is known both bounds are
                    // -1, so every report is dropped.
                    if (newVolume < minVolume || newVolume > maxVolumeLimit) {
                        return;
                    }
                    volume = newVolume;
                    if (routeProvider != null) {
                        routeProvider.notifyChanged();
                    }
                    VolumeBroadcaster.broadcastVolume(service, volume, maxVolumeLimit);
                }
            });
        }
    }

    /**
     * Next-track queueing on the device is allowed only when gapless playback is on and
     * duration-based handling is off for this device; false without a service.
     */
    private boolean setPlaybackStateCheck() {
        if (service == null) {
            return false;
        }
        String udn = getDeviceUdn();
        Context context = service.getApplicationContext();
        return UpnpSettings.isGaplessEnabled(context, udn) &&
                !UpnpSettings.isDurationTa(context, udn);
    }

    private boolean isInternetRadio() {
        return internetRadio;
    }

    /**
     * Derives the static instanceState: 3 when isSeekable reports a connection, 2 when the device
     * is registered and its services have started, otherwise 1. A local broadcast goes out only on
     * a change and only while a service is set. isSeekable asserts the main thread, so call this
     * there.
     */
    private void refreshAvailability() {
        int oldState = instanceState;
        MusicService service = this.service;
        if (!isSeekable()) {
            AndroidUpnpService upnpService = service == null ? null : service.getUpnpService();
            DeviceId deviceId = getDeviceId2Object();
            if (upnpService == null || deviceId == null) {
                instanceState = 1;
            } else {
                if (!UpnpUtils.isDeviceRegistered(upnpService, deviceId)) {
                    instanceState = 1;
                } else if (mediaRendererDao != null && mediaRendererDao.isStarted()) {
                    instanceState = 2;
                } else {
                    instanceState = 1;
                }
            }
        } else {
            instanceState = 3;
        }
        if ((instanceState != oldState) && (service != null)) {
            LocalBroadcastManager.getInstance(service).sendBroadcast(stateIntent);
        }
    }

    /**
     * Stores a device-reported volume and range, resolves the percentage cap when the volume is
     * known, the upper limit positive and the minimum 0, and broadcasts the volume.
     */
    void setVolumeRange(int volume, int minVolume, int maxVolumeLimit) {
        this.volume = volume;
        this.minVolume = minVolume;
        this.maxVolumeLimit = maxVolumeLimit;
        if (volume >= 0 && maxVolumeLimit > 0 && minVolume == 0) {
            this.maxVolume = UpnpSettings.resolveMaxVolume(service, getDeviceUdn(), this.volume, this.minVolume, this.maxVolumeLimit);
        }
        VolumeBroadcaster.broadcastVolume(service, this.volume, this.maxVolumeLimit);
    }

    public int getVolume() {
        return volume;
    }

    public int getMinVolume() {
        return minVolume;
    }

    /**
     * Returns the device's upper limit, not the percentage cap held in maxVolume.
     */
    public int getMaxVolume() {
        return maxVolumeLimit;
    }

    /**
     * Accepts min equal to max, while applyVolume needs a strictly larger max.
     */
    public boolean isVolumeRangeValid() {
        return minVolume > -1 && maxVolumeLimit > -1 && maxVolumeLimit >= minVolume;
    }

    public void setVolume2(int newVolume) {
        applyVolume(newVolume);
    }

    /**
     * No-op until the device has reported a volume; e.g. volume 40 with delta -5 asks for 35,
     * still subject to applyVolume's checks.
     */
    public void adjustVolume(int delta) {
        if (volume == -1) {
            return;
        }
        applyVolume(volume + delta);
    }

    /**
     * Silently rejects a missing or empty range, an out-of-range value or a device without volume
     * control; reports an error when the current volume or the cap is unknown or the cap is
     * exceeded. The cap is a percentage of the upper limit: cap 80 and limit 50 allow at most 40,
     * by integer division.
     */
    private void applyVolume(final int newVolume) {
        if (minVolume < 0 || maxVolumeLimit < 0 || maxVolumeLimit <= minVolume) {
            return;
        }
        if (newVolume < minVolume || newVolume > maxVolumeLimit) {
            return;
        }
        if (!volumeAdjustable) {
            return;
        }
        if (volume < 0) {
            FeedbackReceiver.error(service, getClass().getSimpleName(), "Device not ready for volume adjustment. Try again in a few seconds");
            return;
        }
        if (maxVolume < 0) {
            FeedbackReceiver.error(service, getClass().getSimpleName(), "Maximum volume setting missing. Fix this via UPnP/DLNA settings.");
            return;
        }
        if (maxVolume != 100 && newVolume > ((maxVolume * maxVolumeLimit) / 100) && service != null) {
            FeedbackReceiver.error(service, getClass().getSimpleName(), service.getString(R.string.maximim_volume_exceeded_change_via_upnp_settings));
            return;
        }
        // The local value changes before the command runs so the route shows it at once; a failed
        // command, including one refused by the command limit with code 2, restores prevVolume.
        final int prevVolume = volume;
        volume = newVolume;
        if (routeProvider != null) {
            routeProvider.notifyChanged();
        }
        if (DEBUG) Logger2.verbose("VVOLUME", "About to set volume to " + newVolume + ", prev=" + prevVolume);

        runAsyncCommand(commands.new SetVolumeCommand(newVolume), new ErrorCallback() {
            @Override public void onFailure(int errorCode, String errorMessage) {
                if (errorCode != 0) {
                    volume = prevVolume;
                    if (DEBUG) Logger2.verbose("VVOLUME", "Failure: setting volume back to " + volume);
                    if (routeProvider != null) {
                        routeProvider.notifyChanged();
                    }
                } else if (DEBUG) {
                    Logger2.verbose("VVOLUME", "Success: set new volume to " + volume);
                }

                // Runs after success or failure, then broadcasts whichever volume is current.
                ControlSession session = getControlSession();
                if (session != null) {
                    session.deferVolumeUpdate();
                }
                VolumeBroadcaster.broadcastVolume(service, volume, maxVolumeLimit);
            }
        });
    }

    @Override
    public void pause2() {
    }

    /**
     * Requests transient, duck-allowed music focus with no listener and returns true, also when
     * there is no service.
     */
    @Override
    public boolean isPaused() {
        if (service == null) {
            return true;
        }
        AudioManager audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        }
        return true;
    }

    /**
     * Queues the next local item on the device only when next-URI support is known to be present,
     * the gapless rules allow it, the sleep timer has not fired, the current item is real, the
     * device's next item differs from the queue's and no update is in flight. Off the main thread
     * the work is posted with a 10-second delay.
     */
    @Override
    public void updateDeviceQueue() {
        if (!setPlaybackStateCheck()) {
            return;
        }
        if (sleepTimerExpired) {
            return;
        }
        if (serverSupportsNextUri != null && serverSupportsNextUri) {
            QueueItem current = currentItem;
            if (current == null) {
                if (DEBUG) Logger2.verbose(tag, "updateDeviceQueueFromLocalQueue(): mCurrentMedia is null - do nothing");
                return;
            }
            if (current.isPlaceholder()) {
                if (DEBUG) Logger2.verbose(tag, "updateDeviceQueueFromLocalQueue(): current queue item is fake - do nothing");
                return;
            }
            QueueItem nextQueueItem = QueueNavigator.getNextItem();
            QueueItem nextDeviceItem = nextItem;
            if (nextQueueItem == null && nextDeviceItem == null) {
                if (DEBUG) Logger2.verbose(tag, "updateDeviceQueueFromLocalQueue(): nextQueueItem and nextDeviceItem are null - do nothing");
                return;
            }
            if (nextDeviceItem != null && nextQueueItem != null && nextDeviceItem.getId() == nextQueueItem.getId()) {
                if (DEBUG) Logger2.verbose(tag, "updateDeviceQueueFromLocalQueue(): nextQueueItem has already been queued on device - do nothing");
                return;
            }
            if (updatingDeviceQueue) {
                if (DEBUG) Logger2.verbose(tag, "updateDeviceQueueFromLocalQueue(): mIsUpdatingDeviceQueueFromLocalQueue == true: do nothing");
                return;
            }
            if (ThreadUtils.isMainThread()) {
                updateDeviceQueueFromLocalQueueOnMainThread();
            } else {
                ThreadUtils.getMainHandler().postDelayed(new Runnable() {
                    @Override public void run() {
                        updateDeviceQueueFromLocalQueueOnMainThread();
                    }
                }, 10000L);
            }
            return;
        }
        if (DEBUG) Logger2.verbose(tag, "updateDeviceQueueFromLocalQueue(): do nothing: mServerSupportsSetNextAvTransportUri == " + serverSupportsNextUri);
    }

    /**
     * Rechecks the connection, since a posted call can run 10 seconds later. updatingDeviceQueue
     * is cleared whatever the result, and nextItem changes only on success.
     */
    private void updateDeviceQueueFromLocalQueueOnMainThread() {
        ThreadUtils.assertMainThread();
        if (!isSeekable()) {
            if (DEBUG) Logger2.verbose("updateDeviceQueueFromLocalQueueOnMainThread: not connected - do nothing");
            return;
        }
        updatingDeviceQueue = true;
        final PlaybackCommander.PrepareNextTrackCommand cmd = commands.new PrepareNextTrackCommand(currentItem, nextItem);
        runAsyncCommand(cmd, new ErrorCallback() {
            @Override public void onFailure(int errorCode, String errorMessage) {
                if (errorCode == 0) {
                    nextItem = cmd.getNextItem();
                    if (DEBUG) Logger2.verbose("MNEXTMEDIA", "After PrepareNextTrack(): mNextMedia=" + nextItem);
                }
                updatingDeviceQueue = false;
            }
        });
    }

    /**
     * Gives back the audio focus requested in isPaused.
     */
    @Override
    public void stop2() {
        if (service == null) {
            return;
        }
        AudioManager audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        //noinspection deprecation
        if (audioManager != null) {
            audioManager.abandonAudioFocus(null);
        }
    }

    /**
     * rewind and fastForward only set and clear the sleep-timer flag that onDeviceStateChanged2
     * and updateDeviceQueue check.
     */
    @Override
    public void rewind() {
        sleepTimerExpired = true;
    }

    @Override
    public void fastForward() {
        sleepTimerExpired = false;
    }

    /**
     * Stops now and again one second later, clearing the flag only after the second stop, so item
     * changes reported in between also lead here instead of to the listener; then tells SleepTimer
     * the song ended.
     */
    private void stopOnSleepTimer() {
        restart();
        ThreadUtils.getMainHandler().postDelayed(new Runnable() {
            @Override public void run() {
                restart();
                sleepTimerExpired = false;
                SleepTimer.getInstance().onSongEnded(service);
            }
        }, 1000L);
    }

    /**
     * Error events use code 0 and id -1 through ListenerDispatcher; uri may be null.
     */
    private void showError(final String uri, final String errorMessage) {
        ListenerDispatcher.dispatchUpdate(listener, uri, errorMessage, 0, -1L);
    }

    public boolean isRemoteDevice() {
        return remoteDevice;
    }

    /**
     * The monitor is shut down outside the lock, so only the reference swap happens under
     * sessionLock.
     */
    private void clearSession() {
        ControlSession session = getControlSession();
        if (session != null) {
            session.shutdownMonitor();
        }
        synchronized (sessionLock) {
            controlSession = null;
        }
    }

    public ControlSession getControlSession() {
        synchronized (sessionLock) {
            return controlSession;
        }
    }

    /**
     * Creates a session only when none exists; an existing one is kept even if a different manager
     * is passed.
     */
    public void startSession(DeviceServiceManager mediaRendererDao) {
        synchronized (sessionLock) {
            if (controlSession == null) {
                controlSession = new ControlSession(this, mediaRendererDao);
            }
        }
    }

    /**
     * Re-enables the session's command events for reason on a background thread and its main
     * events on the main thread; both read controlSession when they run, so a cleared session
     * makes them no-ops.
     */
    public void notifyCurrentUri(final String reason) {
        ThreadUtils.executeBackground(new Runnable() {
            @Override public void run() {
                ControlSession session = controlSession;
                if (session != null) {
                    session.enableCmdEvents(reason);
                }
            }
        });

        ThreadUtils.postToMainThread(new Runnable() {
            @Override public void run() {
                ControlSession session = controlSession;
                if (session != null) {
                    session.enableMainEvents(reason);
                }
            }
        });
    }

    @Override
    public QueueItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The argument is ignored; the shared static profile is returned.
     */
    @Override
    public DeviceCapsProfile getCapsProfile(boolean forceRefresh) {
        return sharedDevice;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    /**
     * Runs only with a UPnP service. notify decides both whether the local state becomes 1 and
     * whether an error is shown; the state update happens even when the stop fails.
     */
    @Override
    public void stop(final boolean notify) {
        if (DEBUG) Logger2.verbose(tag, "LIFECYCLE: stop()");
        ThreadUtils.assertMainThread();
        if (service != null && service.getUpnpService() != null) {
            playCompleted = false;
            runAsyncCommand(commands.new StopCommand(), new ErrorCallback() {
                @Override public void onFailure(int errorCode, String errorMessage) {
                    if (notify) {
                        updateState(1);
                    }
                    if (errorCode != 0 && errorMessage != null && listener != null) {
                        if (notify) {
                            showError(null, errorMessage);
                        } else if (DEBUG) {
                            Logger2.error(tag, "Not showing STOP() error");
                        }
                    }
                }
            });
        }
    }

    /**
     * The argument is handled as a playback state and passed to updateState.
     */
    @Override
    public void setVolume(int playbackState) {
        updateState(playbackState);
    }

    /**
     * Marks state 3 before the device answers and consumes startPosition, so only one play reuses
     * a resume position. playCompleted turns true once the command finishes, success or not,
     * enabling the natural-end test in onDeviceStateChanged2; a null or placeholder item keeps
     * currentUri.
     */
    @Override
    public void setQueueItem(QueueItem qi) {
        if (DEBUG) Logger2.verbose(tag, "LIFECYCLE: play()");
        ThreadUtils.assertMainThread();
        playCompleted = false;
        if (qi != null && !qi.isPlaceholder()) {
            currentUri = defaultUri;
        }

        final PlaybackCommander.PlayCommand playCmd = commands.new PlayCommand(startPosition);
        startPosition = 0;
        updateState(3);
        runAsyncCommand(playCmd, new ErrorCallback() {
            @Override public void onFailure(int errorCode, String errorMessage) {
                if (errorCode == 0) {
                    ControlSession session = getControlSession();
                    if (session != null) {
                        session.onPlaySuccess();
                    }
                    updateDeviceQueue();
                } else if (errorMessage != null && listener != null) {
                    showError(null,  errorMessage);
                }
                playCompleted = true;
                notifyCurrentUri("After play is complete: just in case");
            }
        });
    }

    /**
     * Reports the state with 8 shown as 6, as listener events do.
     */
    @Override
    public int getProgress() {
        return toDisplayState(playbackState);
    }

    @Override
    public int getBufferPercent() {
        return 2;
    }

    @Override
    public boolean isPlayingAudio() {
        return playbackState == 3;
    }

    /**
     * Elapsed milliseconds from the timekeeper, cast to int.
     */
    @Override
    public int getState() {
        long position = timekeeper.getElapsedMillis();
        if (DEBUG) Logger2.verbose(tag, "LIFECYCLE: getCurrentTrackPosition() => " + position);
        return (int) position;
    }

    /**
     * Issues a play with no item, keeping currentUri, and returns true.
     */
    @Override
    public boolean hasNext() {
        setQueueItem((QueueItem) null);
        return true;
    }

    /**
     * Sends a pause and returns true.
     */
    @Override
    public boolean hasPrevious() {
        return applyFlags(false, false);
    }

    /**
     * Seeks to pos and returns true.
     */
    @Override
    public boolean isSupported(int pos) {
        seekTo2(pos);
        return true;
    }

    /**
     * With stopping set, returns true without sending anything; loadMedia is only logged.
     * Otherwise sends a pause and tells the session on success.
     */
    @Override
    public boolean applyFlags(boolean loadMedia, boolean stopping) {
        if (DEBUG) Logger2.verbose(tag, "LIFECYCLE: pause(): loadMedia=" + loadMedia);
        ThreadUtils.assertMainThread();
        if (stopping) {
            if (DEBUG) Logger2.verbose(tag, "   pause(): not pausing 'cos we'll be stopping anyways");
            return true;
        }
        runAsyncCommand(commands.new PauseCommand(), new ErrorCallback() {
            @Override public void onFailure(int errorCode, String errorMessage) {
                if (errorCode == 0) {
                    ControlSession session = getControlSession();
                    if (session != null) {
                        session.onPauseSuccess();
                    }
                } else if (listener != null) {
                    showError(null, errorMessage);
                }
            }
        });
        return true;
    }

    /**
     * The timekeeper is set to pos and the listener told before the device answers; seeking stays
     * true until the command ends, so onDeviceStateChanged2 ignores reported positions meanwhile.
     * Failures are shown with currentUri.
     */
    @Override
    public void seekTo2(int pos) {
        Logger2.verbose("TIMEKEEPER", "seekTo(): setting timekeeper to " + pos);
        timekeeper.stopAt(pos);
        ThreadUtils.assertMainThread();
        seeking = true;
        if (listener != null) {
            listener.onEventCode(currentUri, getProgress());
        }
        runAsyncCommand(commands.new SeekCommand(pos), new ErrorCallback() {
            @Override public void onFailure(int errorCode, String errorMessage) {
                seeking = false;
                if (errorCode == 0) {
                    ControlSession session = getControlSession();
                    if (session != null) {
                        session.onStateInvalidated();
                    }
                } else {
                    if (listener != null) {
                        showError(currentUri, errorMessage);
                    }
                }
            }
        });
    }

    @Override
    public void resume() {
    }

    /**
     * Adopts qi as the current item and restarts the timekeeper while state 3 is active.
     */
    @Override
    public void loadMedia2(QueueItem qi) {
        ThreadUtils.assertMainThread();
        if (qi != currentItem) {
            currentItem = qi;
            if (DEBUG) Logger2.verbose("MCURRENTMEDIA", "Setting to non-null in setCurrentMedia: mCurrentMedia=" + qi);
        }
        if (playbackState == 3) {
            timekeeper.start();
        }
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Logs and shows any prerequisite error; false makes connect fail early.
     */
    private boolean ensureReady() {
        ThreadUtils.assertMainThread();
        String errorMessage = checkPrerequisites();
        if (errorMessage != null) {
            Logger2.error(tag, errorMessage);
            if (listener != null) {
                showError(null, errorMessage);
            }
            return false;
        }
        return true;
    }

    /**
     * Returns null when ready, else an error message. As side effects it drops the manager and
     * session when UPnP is missing, lazily builds the manager and session, and re-reads the
     * multi-control-point setting into remoteDevice on each call.
     */
    private String checkPrerequisites() {
        ThreadUtils.assertMainThread();
        if (service == null) {
            return "Music service is null";
        }
        AndroidUpnpService upnpService = service.getUpnpService();
        if (upnpService == null) {
            Logger2.error(tag, "UPnP services not available.");
            mediaRendererDao = null;
            clearSession();
            return "UPnP services not available. Try again or restart app";
        }
        DeviceId deviceId = getDeviceId2Object();
        if (deviceId == null) {
            return "Error getting playback device id. Clearing app data might help." ;
        }
        if (mediaRendererDao == null) {
            mediaRendererDao = new DeviceServiceManager(service.getApplicationContext(), upnpService, deviceId);
        }
        startSession(mediaRendererDao);

        remoteDevice = UpnpSettings.isMultiCpModeEnabled(service.getApplicationContext());
        return null;
    }

    /**
     * Cached after the first parse; null while there is no service, even when cached. The route id
     * is split at its first colon and the rest becomes the id under UPNP, e.g. "x:uuid:1" gives
     * "uuid:1"; a route id without a colon yields null.
     */
    DeviceId getDeviceId2Object() {
        if (service == null) {
            return null;
        }
        if (deviceId == null) {
            String[] parts = deviceSettings.getRouteId().split(":", 2);
            if (parts.length != 2) {
                Logger2.error(tag, "Badly formed device id. Clearing app data might help.");
                return null;
            }
            deviceId = ServiceId.of("UPNP", parts[1]);
        }
        return deviceId;
    }

    String getDeviceUdn() {
        return deviceSettings.getRouteId();
    }

    /**
     * Adapts code-based results: 0 calls onComplete, any other code calls onFailure with the
     * message.
     */
    private void runCommand(final PlaybackCommander.Command cmd, final Callback callback) {
        runAsyncCommand(cmd, new ErrorCallback() {
            @Override public void onFailure(int errorCode, String errorMessage) {
                if (errorCode == 0) {
                    callback.onComplete();
                } else {
                    callback.onFailure(errorMessage);
                }
            }
        });
    }

    /**
     * Main-thread gate for all device commands. Prerequisite or setup failures report code 1 at
     * once. More than 3 scheduled or running commands refuses the new one, with code 2 and no
     * message for volume changes and code 1 otherwise, so at most four are pending. Otherwise the
     * session's state is invalidated, the counter incremented and the runnable queued; its
     * callback later runs on the main thread.
     */
    private void runAsyncCommand(final PlaybackCommander.Command cmd, final ErrorCallback callback) {
        if (DEBUG) Logger2.verbose("ASYNCCMD", "Entered runSyncronisedAsyncUpnpCommand() for command=" + cmd.getName());
        ThreadUtils.assertMainThread();

        String errorMessage = checkPrerequisites();
        if (errorMessage != null) {
            if (DEBUG) Logger2.verbose("ASYNCCMD", "  doNotPreparedForAccess: " + errorMessage);
            notifyCurrentUri("err1");
            callback.onFailure(1, errorMessage);
            return;
        }
        if (deviceId == null || mediaRendererDao == null || getControlSession() == null) {
            BaseApplication.assertFail();
            notifyCurrentUri("err2");
            callback.onFailure(1, "Internal error: 674023");
            return;
        }
        if (DEBUG) Logger2.verbose("ASYNCCMD", "  About to schedule runnable for Cmd=" + cmd.getName()
                + ", mNumScheduledAndOrRunningCommands" + scheduledCommandCount);

        if (scheduledCommandCount.get() > 3) {
            if (DEBUG) Logger2.verbose("ASYNCCMD", "  to many scheduled commands, do nothing");
            if (cmd instanceof PlaybackCommander.SetVolumeCommand) {
                callback.onFailure(2, null);
            } else {
                callback.onFailure(1, "Waiting for previous action(s) to complete.");
                notifyCurrentUri("err3");
            }
            return;
        }

        ControlSession session = getControlSession();
        if (session != null) {
            session.onStateInvalidated();
        }
        scheduledCommandCount.incrementAndGet();
        AsyncCommandRunnable target = new AsyncCommandRunnable(this, cmd, cmd, callback);
        singleExecutor.submit(target);
        if (DEBUG) Logger2.verbose("ASYNCCMD", "  Scheduled runnable for Cmd=" + cmd.getName());

        Logger2.verbose("ASYNCCMD", "Leaving runSyncronisedAsyncUpnpCommand() for command=" + cmd.getName());
    }

    /**
     * setSource and setNextUri toggle the session's main events under the given name.
     */
    @Override
    public void setSource(String sourceId) {
        ControlSession session = getControlSession();
        if (session != null) {
            session.disableMainEvents(sourceId);
        }
    }

    @Override
    public void setNextUri(String nextUri) {
        ControlSession session = getControlSession();
        if (session != null) {
            session.enableMainEvents(nextUri);
        }
    }

    /**
     * Set from per-device settings in updateDeviceState; applyVolume refuses changes while false.
     */
    volatile boolean volumeAdjustable = false;
    /**
     * Percentage cap on the upper volume limit, -1 until resolved; 100 means no cap.
     */
    volatile int maxVolume = -1;

    /**
     * Last known device volume, -1 when unknown.
     */
    private int volume = -1;

    /**
     * Device range, both -1 until reported or after disconnect.
     */
    private int minVolume = -1;
    private int maxVolumeLimit = -1;
    /**
     * Multi-control-point mode, refreshed by checkPrerequisites.
     */
    private volatile boolean remoteDevice = false;
    private volatile boolean internetRadio = false;
    /**
     * Set once a track shows progress, cleared when a different item is prepared.
     */
    private volatile boolean trackStarted = false;
    final PlaybackCommander commands;
    final RouteRecord deviceSettings;

    final AtomicInteger scheduledCommandCount = new AtomicInteger(); // Accessed from multiple threads, so must be atomic
    /**
     * True between a finished play command and the next stop, clear or play.
     */
    private volatile boolean playCompleted = false;
    /**
     * Touched only on the main thread; blocks overlapping next-track preparations.
     */
    private boolean updatingDeviceQueue = false;
    private Intent stateIntent = new Intent(RendererController.CONN_STATUS_CHANGE_BROADCAST_ACTION);
    /**
     * Set during a seek command so reported positions do not move the timekeeper.
     */
    private boolean seeking = false;
    /**
     * Resume position for the next play, set by loadMediaAt and cleared when used or on failure.
     */
    private volatile long startPosition = 0;

    private volatile boolean sleepTimerExpired = false;
    /**
     * Null means unknown; updateDeviceQueue acts only when it is TRUE.
     */
    Boolean serverSupportsNextUri = null;
    /**
     * Item already queued on the device after the current one.
     */
    private QueueItem nextItem = null;
    private QueueItem currentItem;
    /**
     * Maps renderer URIs to queue ids, keeping the 10 most recently used entries.
     */
    final LruCache<String, Long> recentItems = new LruCache<>(10);
    private ConnectTask connectTask;
    /**
     * 0 initially; onDeviceStateChanged2 reads 0 as no change, so it never stores 0.
     */
    private volatile int playbackState = 0;
    /**
     * Static and public, shared by all controllers; written by refreshAvailability.
     */
    public static int instanceState = 1;
    DeviceServiceManager mediaRendererDao;
    DeviceId deviceId;
    private UpnpMediaRouteProvider routeProvider;
    /**
     * Local position clock driven by onDeviceStateChanged2, seeks and track loads.
     */
    final ElapsedTimer timekeeper = new ElapsedTimer();

    private int toDisplayState(int playbackState) {
        // Connecting (8) is reported as buffering (6)
        return playbackState == 8 ? 6 : playbackState;
    }

    // Runnable bound to the command it executes
    abstract class CommandRunnable implements Runnable {
        /**
         * AsyncCommandRunnable hands this command to a CommandTask.
         */
        PlaybackCommander.Command command;

        CommandRunnable(PlaybackCommander.Command command) {
            this.command = command;
        }
    }
}
