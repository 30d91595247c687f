// Stand-in Cast device (a real Cast device is not rebuilt here). A media receiver that keeps a
// queue of MediaQueueItems (the real play-services-cast model classes), plays through it on the
// clock (an item with a duration ends after that time and autoplay moves on, repeat modes
// included), takes play, pause, stop, seek, queue and volume commands, and reports its status as a
// MediaStatus. It fetches no media. Its route is published to the MediaRouter by its Provider with
// the CastDevice in the route's extras, the way Cast routes carry it.
package com.google.android.libraries.cast.companionlibrary.cast;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaRouteDescriptor;
import android.support.v7.media.MediaRouteProvider;
import android.support.v7.media.MediaRouteProviderDescriptor;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one device's playback state under its own lock and tells its Listener of changes only
 * through posts to the main-thread Handler, so each callback runs after the command that caused it
 * has returned. Position is kept as a base value plus the uptime at which it was taken, and while
 * playing it advances with SystemClock.uptimeMillis; setPlaying also reschedules the itemEnd
 * runnable for the time left in the item's stream duration. load and insert re-create each
 * incoming item with an id from a per-device counter that starts at 1, so an id of 0 means there
 * is no current item. The Provider turns getDevices into route descriptors and publishes them
 * again after each volume command, so the route's 0 to 20 volume follows the device's 0.0 to 1.0
 * level.
 */
public class StandInCastDevice {
    public static final int VOLUME_MAX = 20;

    /** Told of every change, on the main thread. */
    public interface Listener {
        void onStatusUpdated();
        void onMetadataUpdated();
        void onQueueUpdated();
        void onVolumeChanged(double level, boolean muted);
    }

    private static final ArrayList<StandInCastDevice> devices = new ArrayList<>();

    private final CastDevice castDevice;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<MediaQueueItem> items = new ArrayList<>();
    private Listener listener;
    private int nextItemId = 1;
    private int currentItemId;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    private int idleReason = MediaStatus.IDLE_REASON_NONE;
    private int repeatMode = MediaStatus.REPEAT_MODE_REPEAT_OFF;
    private long positionMs;
    private long positionTakenAt;
    private double volume = 0.5;
    private boolean muted;
    private long mediaSessionId;
    private final Runnable itemEnd = this::onItemEnded;

    /** The stand-in devices on this network: one. */
    public static synchronized List<StandInCastDevice> getDevices() {
        if (devices.isEmpty()) {
            devices.add(new StandInCastDevice("standin-cast-1", "Living Room speaker", "Chromecast Audio", "127.0.0.1"));
        }
        return new ArrayList<>(devices);
    }

    static synchronized StandInCastDevice find(CastDevice castDevice) {
        for (StandInCastDevice device : getDevices()) {
            if (device.castDevice.getDeviceId().equals(castDevice.getDeviceId())) {
                return device;
            }
        }
        return null;
    }

    private StandInCastDevice(String id, String friendlyName, String modelName, String host) {
        Parcel parcel = Parcel.obtain();
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 2, id, false);
        SafeParcelWriter.writeString(parcel, 3, host, false);
        SafeParcelWriter.writeString(parcel, 4, friendlyName, false);
        SafeParcelWriter.writeString(parcel, 5, modelName, false);
        SafeParcelWriter.writeString(parcel, 6, "1.0", false);
        SafeParcelWriter.writeInt(parcel, 7, 8009);
        SafeParcelWriter.writeInt(parcel, 9, CastDevice.CAPABILITY_AUDIO_OUT);
        SafeParcelWriter.finishObjectHeader(parcel, header);
        parcel.setDataPosition(0);
        castDevice = CastDevice.CREATOR.createFromParcel(parcel);
        parcel.recycle();
    }

    public CastDevice getCastDevice() {
        return castDevice;
    }

    void setListener(Listener listener) {
        this.listener = listener;
    }

    public synchronized void load(MediaQueueItem[] newItems, int startIndex, int newRepeatMode, long startPositionMs, boolean autoplay) {
        items.clear();
        for (MediaQueueItem item : newItems) {
            items.add(withItemId(item));
        }
        repeatMode = newRepeatMode;
        mediaSessionId++;
        if (items.isEmpty()) {
            stop();
            return;
        }
        startItem(items.get(Math.min(Math.max(0, startIndex), items.size() - 1)), startPositionMs, autoplay);
        notifyQueue();
    }

    public synchronized void play() {
        if (playerState == MediaStatus.PLAYER_STATE_PAUSED) {
            setPlaying(positionNow(), true);
        } else if (playerState == MediaStatus.PLAYER_STATE_IDLE && currentItem() != null) {
            startItem(currentItem(), 0, true);
        }
    }

    public synchronized void pause() {
        if (playerState == MediaStatus.PLAYER_STATE_PLAYING) {
            setPlaying(positionNow(), false);
        }
    }

    public synchronized void stop() {
        handler.removeCallbacks(itemEnd);
        if (playerState != MediaStatus.PLAYER_STATE_IDLE) {
            playerState = MediaStatus.PLAYER_STATE_IDLE;
            idleReason = MediaStatus.IDLE_REASON_CANCELED;
            positionMs = 0;
            notifyStatus();
        }
    }

    public synchronized void seek(long toMs) {
        if (playerState != MediaStatus.PLAYER_STATE_IDLE) {
            setPlaying(Math.max(0, toMs), playerState == MediaStatus.PLAYER_STATE_PLAYING);
        }
    }

    /** Inserts before the item with that id, or at the end when there is none. */
    public synchronized void insert(MediaQueueItem[] newItems, int insertBeforeItemId) {
        int at = items.size();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getItemId() == insertBeforeItemId) {
                at = i;
            }
        }
        for (MediaQueueItem item : newItems) {
            items.add(at++, withItemId(item));
        }
        notifyQueue();
    }

    public synchronized void remove(int[] itemIds) {
        for (int itemId : itemIds) {
            MediaQueueItem item = byId(itemId);
            if (item == null) {
                continue;
            }
            if (itemId == currentItemId) {
                MediaQueueItem next = following(item);
                items.remove(item);
                if (next != null && next != item) {
                    startItem(next, 0, playerState == MediaStatus.PLAYER_STATE_PLAYING);
                } else {
                    currentItemId = 0;
                    stop();
                }
            } else {
                items.remove(item);
            }
        }
        notifyQueue();
    }

    public synchronized void setRepeatMode(int mode) {
        repeatMode = mode;
        notifyQueue();
    }

    public synchronized void setVolume(double level, boolean mute) {
        volume = Math.min(1.0, Math.max(0.0, level));
        muted = mute;
        final double v = volume;
        final boolean m = muted;
        handler.post(() -> {
            if (listener != null) {
                listener.onVolumeChanged(v, m);
            }
        });
    }

    public synchronized boolean isMuted() {
        return muted;
    }

    public synchronized int getPlayerState() {
        return playerState;
    }

    public synchronized int getIdleReason() {
        return idleReason;
    }

    public synchronized long getPosition() {
        return positionNow();
    }

    public synchronized MediaInfo getMediaInfo() {
        MediaQueueItem item = currentItem();
        return item == null ? null : item.getMedia();
    }

    public synchronized MediaQueue getQueue() {
        return new MediaQueue(new ArrayList<>(items), currentItem(), repeatMode);
    }

    public synchronized MediaStatus getStatus() {
        MediaStatus status = new MediaStatus(null, mediaSessionId, 0, 1.0, MediaStatus.PLAYER_STATE_IDLE,
                MediaStatus.IDLE_REASON_NONE, 0, MediaStatus.COMMAND_PAUSE | MediaStatus.COMMAND_SEEK, volume, muted,
                null, 0, 0, null, 0, null, false, null, null, null, null);
        status.setMediaInfo(getMediaInfo());
        status.setCurrentItemId(currentItemId);
        status.setPlayerState(playerState);
        status.setIdleReason(idleReason);
        status.setStreamPosition(positionNow());
        status.setQueueRepeatMode(repeatMode);
        status.setQueueItems(new ArrayList<>(items));
        status.setStreamVolume(volume);
        status.setMute(muted);
        return status;
    }

    private MediaQueueItem withItemId(MediaQueueItem item) {
        try {
            JSONObject json = item.toJson();
            json.put("itemId", nextItemId++);
            return new MediaQueueItem(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private MediaQueueItem currentItem() {
        return byId(currentItemId);
    }

    private MediaQueueItem byId(int itemId) {
        for (MediaQueueItem item : items) {
            if (item.getItemId() == itemId) {
                return item;
            }
        }
        return null;
    }

    private MediaQueueItem following(MediaQueueItem item) {
        if (repeatMode == MediaStatus.REPEAT_MODE_REPEAT_SINGLE) {
            return item;
        }
        int index = items.indexOf(item) + 1;
        if (index < items.size()) {
            return items.get(index);
        }
        return repeatMode == MediaStatus.REPEAT_MODE_REPEAT_ALL && !items.isEmpty() ? items.get(0) : null;
    }

    private long positionNow() {
        if (playerState == MediaStatus.PLAYER_STATE_PLAYING) {
            return positionMs + SystemClock.uptimeMillis() - positionTakenAt;
        }
        return positionMs;
    }

    private void startItem(MediaQueueItem item, long fromMs, boolean autoplay) {
        boolean changed = item.getItemId() != currentItemId;
        currentItemId = item.getItemId();
        idleReason = MediaStatus.IDLE_REASON_NONE;
        playerState = MediaStatus.PLAYER_STATE_PAUSED;
        setPlaying(Math.max(fromMs, (long) (item.getStartTime() * 1000)), autoplay);
        if (changed) {
            handler.post(() -> {
                if (listener != null) {
                    listener.onMetadataUpdated();
                }
            });
        }
    }

    private void setPlaying(long fromMs, boolean playing) {
        handler.removeCallbacks(itemEnd);
        positionMs = fromMs;
        positionTakenAt = SystemClock.uptimeMillis();
        playerState = playing ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED;
        MediaInfo media = getMediaInfo();
        if (playing && media != null && media.getStreamDuration() > 0) {
            handler.postDelayed(itemEnd, Math.max(0, media.getStreamDuration() - fromMs));
        }
        notifyStatus();
    }

    private synchronized void onItemEnded() {
        MediaQueueItem ended = currentItem();
        MediaQueueItem next = ended == null ? null : following(ended);
        if (next != null && (next.getAutoplay() || next == ended)) {
            startItem(next, 0, true);
        } else {
            playerState = MediaStatus.PLAYER_STATE_IDLE;
            idleReason = MediaStatus.IDLE_REASON_FINISHED;
            positionMs = 0;
            notifyStatus();
        }
    }

    private void notifyStatus() {
        handler.post(() -> {
            if (listener != null) {
                listener.onStatusUpdated();
            }
        });
    }

    private void notifyQueue() {
        handler.post(() -> {
            if (listener != null) {
                listener.onQueueUpdated();
            }
        });
        notifyStatus();
    }

    /** Publishes the stand-in devices as Cast routes of the given receiver app id. */
    static class Provider extends MediaRouteProvider {
        private final String appId;

        Provider(Context context, String appId) {
            super(context);
            this.appId = appId;
            publish();
        }

        void publish() {
            MediaRouteProviderDescriptor.Builder builder = new MediaRouteProviderDescriptor.Builder();
            for (StandInCastDevice device : getDevices()) {
                IntentFilter filter = new IntentFilter();
                filter.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
                filter.addCategory(CastMediaControlIntent.categoryForCast(appId));
                Bundle extras = new Bundle();
                device.castDevice.putInBundle(extras);
                builder.addRoute(new MediaRouteDescriptor.Builder(
                        "standin.cast.media." + device.castDevice.getDeviceId(), device.castDevice.getFriendlyName())
                        .setDescription(device.castDevice.getModelName())
                        .addControlFilter(filter)
                        .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                        .setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE)
                        .setVolumeMax(VOLUME_MAX)
                        .setVolume((int) Math.round(device.volume * VOLUME_MAX))
                        .setExtras(extras)
                        .build());
            }
            setDescriptor(builder.build());
        }

        @Override
        public RouteController onCreateRouteController(String routeId) {
            for (final StandInCastDevice device : getDevices()) {
                if (routeId.equals("standin.cast.media." + device.castDevice.getDeviceId())) {
                    return new RouteController() {
                        @Override
                        public void onSetVolume(int volume) {
                            device.setVolume(volume / (double) VOLUME_MAX, device.isMuted());
                            publish();
                        }

                        @Override
                        public void onUpdateVolume(int delta) {
                            device.setVolume(device.volume + delta / (double) VOLUME_MAX, device.isMuted());
                            publish();
                        }
                    };
                }
            }
            return null;
        }
    }
}
