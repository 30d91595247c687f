// Stand-in for the Cast Companion Library's VideoCastManager (the library is not served). Without
// Google Play services it finds no real device: discovery publishes the stand-in Cast devices
// (StandInCastDevice) as Cast routes, and selecting one connects to it, launches the receiver and
// hands media, queue and transport commands to it; its status comes back to the consumers. There
// is no GoogleApiClient here: getGoogleApiClient() gives null.
package com.google.android.libraries.cast.companionlibrary.cast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.CastException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

import org.json.JSONObject;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Keeps one connected device, its media player and its queue as shared state. onDeviceSelected
 * sets the device and queue, then launchApp creates the player. The transport and queue calls go
 * through connectedDevice, which throws NoConnectionException unless both the device and the
 * player are set. The device reports back through the Listener methods, and the manager passes
 * each report on to every registered consumer. getInstance throws until sInstance has been
 * assigned.
 */
public class VideoCastManager implements StandInCastDevice.Listener {
    protected static VideoCastManager sInstance;

    private final Context context;
    private final CastConfiguration config;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<VideoCastConsumerImpl> consumers = new CopyOnWriteArrayList<>();
    private StandInCastDevice.Provider routeProvider;
    private int discoveryCount;
    private StandInCastDevice device;
    private StandInCastDevice lastDevice;
    private RemoteMediaPlayer remoteMediaPlayer;
    private volatile MediaQueue mediaQueue;
    private int sessionCount;
    private final Runnable progressTimer = new Runnable() {
        @Override
        public void run() {
            if (device != null && device.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
                onStatusUpdated();
            }
            handler.postDelayed(this, 1000);
        }
    };

    protected VideoCastManager(Context context, CastConfiguration config) {
        this.context = context.getApplicationContext();
        this.config = config;
    }

    public static VideoCastManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("No VideoCastManager instance was found, did you forget to initialize it?");
        }
        return sInstance;
    }

    public CastConfiguration getCastConfiguration() {
        return config;
    }

    /** Refreshes the consumers' progress once a second while the device plays. */
    public void restartProgressTimer() {
        handler.removeCallbacks(progressTimer);
        handler.postDelayed(progressTimer, 1000);
    }

    public void addVideoCastConsumer(VideoCastConsumerImpl consumer) {
        if (consumer != null && !consumers.contains(consumer)) {
            consumers.add(consumer);
        }
    }

    public void removeVideoCastConsumer(VideoCastConsumerImpl consumer) {
        consumers.remove(consumer);
    }

    /** Counted: the first start publishes the Cast routes to the router. */
    public void startCastDiscovery() {
        if (discoveryCount++ == 0) {
            if (routeProvider == null) {
                routeProvider = new StandInCastDevice.Provider(context, config.getApplicationId());
            } else {
                routeProvider.publish();
            }
            MediaRouter router = MediaRouter.getInstance(context);
            router.addProvider(routeProvider);
            for (MediaRouter.RouteInfo route : router.getRoutes()) {
                if (route.getProvider().getProviderInstance() == routeProvider) {
                    for (VideoCastConsumerImpl consumer : consumers) {
                        consumer.onCastDeviceDetected(route);
                    }
                }
            }
            for (VideoCastConsumerImpl consumer : consumers) {
                consumer.onCastAvailabilityChanged(true);
            }
        }
    }

    /**
     * This only lowers the count, so the published routes stay with the router, unlike the
     * library, which removes its router callback when discovery stops.
     */
    public void stopCastDiscovery() {
        if (discoveryCount > 0) {
            discoveryCount--;
        }
    }

    /** Connects to the device of the selected route, or disconnects when it is null. */
    public void onDeviceSelected(CastDevice castDevice, MediaRouter.RouteInfo route) {
        if (castDevice == null) {
            disconnectDevice(false, true, false);
            return;
        }
        StandInCastDevice selected = StandInCastDevice.find(castDevice);
        if (selected == null) {
            for (VideoCastConsumerImpl consumer : consumers) {
                consumer.onFailed(0, 2000);
            }
            return;
        }
        if (device != null && device != selected) {
            disconnect();
        }
        device = selected;
        lastDevice = selected;
        device.setListener(this);
        mediaQueue = device.getQueue();
        for (VideoCastConsumerImpl consumer : consumers) {
            consumer.onConnected();
        }
        try {
            launchApp();
        } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
            for (VideoCastConsumerImpl consumer : consumers) {
                consumer.onApplicationConnectionFailed(2000);
            }
        }
    }

    /** Starts the receiver on the connected device. */
    public void launchApp() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        remoteMediaPlayer = new StandInRemoteMediaPlayer(device);
        String sessionId = device.getCastDevice().getDeviceId() + "-" + (++sessionCount);
        for (VideoCastConsumerImpl consumer : consumers) {
            // The library hands over the receiver's ApplicationMetadata here, but this stub passes
            // null and always reports the app as newly launched.
            consumer.onApplicationConnected(null, sessionId, true);
        }
    }

    /**
     * Always false here, because the connection and launch finish inside onDeviceSelected, so
     * there is never a launching or connecting phase to report.
     */
    public boolean isAppLaunching() {
        return false;
    }

    /** Reconnects to the last device when auto-reconnect is on and nothing is connected. */
    public void reconnectSessionIfPossible(int timeoutInSeconds, String ssidName) {
        // timeoutInSeconds and ssidName are ignored: this stub reconnects at once on the calling
        // thread, while the library reconnects in the background within the timeout and only on
        // the saved Wi-Fi network.
        if (config.isAutoReconnectEnabled() && device == null && lastDevice != null) {
            onDeviceSelected(lastDevice.getCastDevice(), null);
        }
    }

    public void disconnect() {
        if (device == null) {
            return;
        }
        device.setListener(null);
        device = null;
        remoteMediaPlayer = null;
        mediaQueue = null;
        for (VideoCastConsumerImpl consumer : consumers) {
            consumer.onApplicationDisconnected(0);
            consumer.onDisconnected();
        }
    }

    public void disconnectDevice(boolean stopAppOnExit, boolean clearPersistedConnectionData, boolean setDefaultRoute) {
        if (device != null && stopAppOnExit) {
            device.stop();
        }
        disconnect();
        if (clearPersistedConnectionData) {
            lastDevice = null;
        }
        if (setDefaultRoute) {
            MediaRouter router = MediaRouter.getInstance(context);
            router.selectRoute(router.getDefaultRoute());
        }
    }

    public boolean isConnected() {
        return device != null;
    }

    public boolean isConnecting() {
        return false;
    }

    public String getDeviceName() {
        return device == null ? null : device.getCastDevice().getFriendlyName();
    }

    public GoogleApiClient getGoogleApiClient() {
        return null;
    }

    public RemoteMediaPlayer getRemoteMediaPlayer() {
        return remoteMediaPlayer;
    }

    public void checkConnectivity() throws TransientNetworkDisconnectionException, NoConnectionException {
        if (device == null) {
            throw new NoConnectionException("Not connected to a Cast device");
        }
    }

    private StandInCastDevice connectedDevice() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        StandInCastDevice current = device;
        if (current == null || remoteMediaPlayer == null) {
            throw new NoConnectionException("No receiver application is running");
        }
        return current;
    }

    public boolean isRemoteMediaLoaded() throws TransientNetworkDisconnectionException, NoConnectionException {
        int state = connectedDevice().getPlayerState();
        return state == MediaStatus.PLAYER_STATE_PLAYING || state == MediaStatus.PLAYER_STATE_PAUSED
                || state == MediaStatus.PLAYER_STATE_BUFFERING;
    }

    public boolean isRemoteMediaPlaying() throws TransientNetworkDisconnectionException, NoConnectionException {
        int state = connectedDevice().getPlayerState();
        return state == MediaStatus.PLAYER_STATE_PLAYING || state == MediaStatus.PLAYER_STATE_BUFFERING;
    }

    public boolean isDeviceMute() {
        StandInCastDevice current = device;
        return current != null && current.isMuted();
    }

    public void loadMedia(MediaInfo media, boolean autoPlay, int position, JSONObject customData)
            throws TransientNetworkDisconnectionException, NoConnectionException {
        StandInCastDevice current = connectedDevice();
        // customData is dropped here and in the queue calls below, unlike the library, which sends
        // it to the receiver. The queue item always has autoplay set, and autoPlay reaches only
        // the device's load call.
        current.load(new MediaQueueItem[]{new MediaQueueItem.Builder(media).setAutoplay(true).build()},
                0, MediaStatus.REPEAT_MODE_REPEAT_OFF, position, autoPlay);
        mediaQueue = current.getQueue();
        handler.post(() -> {
            for (VideoCastConsumerImpl consumer : consumers) {
                consumer.onMediaLoadResult(0);
            }
        });
    }

    public void play() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        StandInCastDevice current = connectedDevice();
        if (current.getMediaInfo() == null) {
            throw new CastException("No media is loaded");
        }
        current.play();
    }

    public void pause() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        StandInCastDevice current = connectedDevice();
        if (current.getMediaInfo() == null) {
            throw new CastException("No media is loaded");
        }
        current.pause();
    }

    public void stop() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        connectedDevice().stop();
    }

    public void seek(int position) throws TransientNetworkDisconnectionException, NoConnectionException {
        connectedDevice().seek(position);
    }

    public long getCurrentMediaPosition() throws TransientNetworkDisconnectionException, NoConnectionException {
        return connectedDevice().getPosition();
    }

    public int getPlaybackStatus() {
        StandInCastDevice current = device;
        return current == null ? MediaStatus.PLAYER_STATE_IDLE : current.getPlayerState();
    }

    public int getIdleReason() {
        StandInCastDevice current = device;
        return current == null ? MediaStatus.IDLE_REASON_NONE : current.getIdleReason();
    }

    public MediaInfo getRemoteMediaInformation() throws TransientNetworkDisconnectionException, NoConnectionException {
        return connectedDevice().getMediaInfo();
    }

    public MediaStatus getMediaStatus() {
        StandInCastDevice current = device;
        return current == null ? null : current.getStatus();
    }

    public MediaQueue getMediaQueue() {
        return mediaQueue;
    }

    public void queueRemoveItems(int[] itemIdsToRemove, JSONObject customData)
            throws TransientNetworkDisconnectionException, NoConnectionException {
        StandInCastDevice current = connectedDevice();
        current.remove(itemIdsToRemove);
        mediaQueue = current.getQueue();
    }

    public void queueInsertItems(MediaQueueItem[] items, int insertBeforeItemId, JSONObject customData)
            throws TransientNetworkDisconnectionException, NoConnectionException {
        StandInCastDevice current = connectedDevice();
        current.insert(items, insertBeforeItemId);
        mediaQueue = current.getQueue();
    }

    public void queueSetRepeatMode(int repeatMode, JSONObject customData)
            throws TransientNetworkDisconnectionException, NoConnectionException {
        StandInCastDevice current = connectedDevice();
        current.setRepeatMode(repeatMode);
        mediaQueue = current.getQueue();
    }

    /** The library's own notification; this stand-in shows none. */
    protected boolean isNotificationEnabled() {
        return true;
    }

    /** The library's own lock-screen controls; this stand-in shows none. */
    protected boolean isLockScreenEnabled() {
        return true;
    }

    @Override
    public void onStatusUpdated() {
        for (VideoCastConsumerImpl consumer : consumers) {
            consumer.onRemoteMediaPlayerStatusUpdated();
        }
    }

    @Override
    public void onMetadataUpdated() {
        for (VideoCastConsumerImpl consumer : consumers) {
            consumer.onRemoteMediaPlayerMetadataUpdated();
        }
    }

    @Override
    public void onQueueUpdated() {
        StandInCastDevice current = device;
        if (current == null) {
            return;
        }
        MediaQueue queue = current.getQueue();
        mediaQueue = queue;
        for (VideoCastConsumerImpl consumer : consumers) {
            consumer.onMediaQueueUpdated(queue.getQueueItems(), queue.getCurrentItem(), queue.getRepeatMode(), false);
        }
    }

    @Override
    public void onVolumeChanged(double level, boolean muted) {
        for (VideoCastConsumerImpl consumer : consumers) {
            consumer.onVolumeChanged(level, muted);
        }
    }

    /** The receiver's media channel: commands go to the stand-in device, results come at once. */
    static class StandInRemoteMediaPlayer extends RemoteMediaPlayer {
        private final StandInCastDevice device;

        StandInRemoteMediaPlayer(StandInCastDevice device) {
            this.device = device;
        }

        @Override
        public PendingResult<MediaChannelResult> pause(GoogleApiClient client, JSONObject customData) {
            device.pause();
            return new DoneResult();
        }

        @Override
        public PendingResult<MediaChannelResult> queueLoad(GoogleApiClient client, MediaQueueItem[] items, int startIndex,
                                                           int repeatMode, long playPosition, JSONObject customData) {
            device.load(items, startIndex, repeatMode, playPosition, true);
            return new DoneResult();
        }

        @Override
        public MediaStatus getMediaStatus() {
            return device.getStatus();
        }

        @Override
        public MediaInfo getMediaInfo() {
            return device.getMediaInfo();
        }
    }

    static class DoneResult extends PendingResult<RemoteMediaPlayer.MediaChannelResult>
            implements RemoteMediaPlayer.MediaChannelResult {
        private boolean canceled;

        @Override
        public Status getStatus() {
            // Status code 0 is success, so every command sent through this player reports success,
            // and await returns at once.
            return new Status(0);
        }

        @Override
        public JSONObject getCustomData() {
            return null;
        }

        @Override
        public RemoteMediaPlayer.MediaChannelResult await() {
            return this;
        }

        @Override
        public RemoteMediaPlayer.MediaChannelResult await(long time, TimeUnit unit) {
            return this;
        }

        @Override
        public void cancel() {
            canceled = true;
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @Override
        public void setResultCallback(final ResultCallback<? super RemoteMediaPlayer.MediaChannelResult> callback) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!canceled) {
                    callback.onResult(this);
                }
            });
        }

        @Override
        public void setResultCallback(ResultCallback<? super RemoteMediaPlayer.MediaChannelResult> callback, long time, TimeUnit unit) {
            // The timeout is ignored, and the result is posted to the main thread just as in the
            // one-argument form.
            setResultCallback(callback);
        }
    }
}
