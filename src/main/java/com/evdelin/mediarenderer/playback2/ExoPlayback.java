/*
 * Plays queue items locally through an ExoPlayer instance and reports its state to a
 * RendererBase.Listener. Loading runs in two stages: loadMediaAt refreshes the item's metadata on
 * a background AsyncTask, then back on the main thread startPlayback requests audio focus,
 * rebuilds the player if it was used before, appends a ResourceMediaSource to the concatenating
 * queue and prepares the player. Player events return through playerListener, which maps ExoPlayer
 * states to listener codes and detects moves to a different queue item. pendingSeekMs is shared by
 * the pause, seek and resume paths so that a position set while not playing is applied when
 * playback continues, and audio focus changes pause or duck the player.
 */
package com.evdelin.mediarenderer.playback2;

import android.content.Context;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.evdelin.app.BaseApplication;
import com.evdelin.media.model.AudioEntry;
import com.evdelin.media.model.Track;
import com.evdelin.accounts.RendererManager;
import com.evdelin.mediarenderer.playback3.ListenerDispatcher;
import com.evdelin.mediarenderer.service.MusicService;
import com.evdelin.mediarenderer.playback.SleepTimer;
import com.evdelin.queue2.QueueItem;
import com.evdelin.queue.impl.QueueItemImpl;
import com.evdelin.http.UriEntry;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.Strings;
import com.evdelin.util2.ThreadUtils;
import com.evdelin.util2.Callbacks;

import java.io.IOException;

public class ExoPlayback extends AudioNoisyGuard {

    // ##################################################################################
    //                                 PRIVATE DATA
    // ##################################################################################
    private static boolean sDebugFlag = false;
    private final String logTag;

    // Playback state reported to the listener
    private int playbackState;

    // Media loaded on this player
    private volatile QueueItem currentItem;

    // Provides external callbacks
    private RendererBase.Listener callback;

    // Playing media
    private volatile com.google.android.exoplayer2.SimpleExoPlayer player;

    // Position to apply once playback continues
    private long pendingSeekMs;

    // status of our audio focus
    private boolean hasAudioFocus = false;

    private AudioManager audioManager;

    private String deviceId;

    // Dynamically builds rendered audio tracks
    private volatile com.google.android.exoplayer2.source.ConcatenatingMediaSource mediaQueue;
    /**
     * Set by rewind and cleared by fastForward and setQueueItem; while true, reaching a different
     * item or the end of playback calls restartAfterError instead of notifying the listener.
     */
    private boolean resumePending = false;
    /**
     * True from startPlayback until the player reports a state other than 1, so mapPlayerState
     * reports an idle player right after loading as 6 rather than 1.
     */
    private boolean justLoaded = false;

    /**
     * One track selector shared by every player this class builds.
     */
    private final com.google.android.exoplayer2.trackselection.TrackSelector bandwidthMeter;

    private final com.google.android.exoplayer2.upstream.DataSource.Factory dataSourceFactory;
    private final com.google.android.exoplayer2.extractor.ExtractorsFactory extractorsFactory;


    @Override
    public void skipNext() {
        // Delegates to the service's selectLocalRoute2; the ExoPlayer queue is not advanced here.
        service.selectLocalRoute2();
    }

    @Override
    public void setListener(RendererBase.Listener eventsCallback) {
        this.callback = eventsCallback;
    }

    @Override
    public void release() {
        // The listener is removed before release so the released player's events no longer reach
        // this object.
        player.removeListener(playerListener);
        player.release();
        mediaQueue.clear();
    }

    /**
     * True only until the first prepareExoPlayer call, so the player built in the constructor
     * serves the first load and every later load gets a fresh player and queue.
     */
    private boolean needsNewPlayer;


    // ##################################################################################
    //                                      PUBLIC API
    // ##################################################################################

    // Handles audio focus changes
    private FocusChangeListener focusListener = new FocusChangeListener();

    public ExoPlayback(MusicService service) {
        super(service);
        this.service = service;
        this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        this.deviceId = BaseApplication.currentInstanceId();
        // 1 is the same code mapPlayerState gives an idle or ended player.
        playbackState = 1;

        bandwidthMeter = new com.google.android.exoplayer2.trackselection.DefaultTrackSelector();

        player = new com.google.android.exoplayer2.SimpleExoPlayer.Builder(this.service).setTrackSelector(bandwidthMeter).build();
        needsNewPlayer = true;

        // Produces DataSource instances through which media data is loaded
        String userAgent = "Android/" + Build.VERSION.RELEASE + " Hi-Fi-Cast/" + BaseApplication.getVersionCode();
        dataSourceFactory = new PlaybackDataSourceFactory(this.service, userAgent);

        // Produces Extractor objects for parsing the media data
        extractorsFactory = new FlacAwareExtractorsFactory();

        // Represents a dynamic sequence of MediaSource objects.
        mediaQueue = new com.google.android.exoplayer2.source.ConcatenatingMediaSource();

        // Local playback advertises a profile that allows everything; getCapsProfile returns it
        // whatever the reload flag.
        localDevice = DeviceCapsProfile.allowAll("LOCAL");
        logTag = Logger2.tagFor(ExoPlayback.class);
    }

    @Override
    public void connect(Callbacks.CompletionCallback completionCallback) {
        // There is nothing to connect to locally, so completion is reported at once with code 0.
        completionCallback.onComplete(0);
    }

    @Override
    public void setCompletionCallback(RendererBase.Callback prepareCallback) {
        // The callback completes synchronously, before this method returns.
        prepareCallback.onComplete();
    }

    @Override
    public void loadMediaAt(final QueueItem item, long filePositionMs, final RendererBase.Callback callback) {
        // Already loaded and playing
        QueueItem loadedItem = currentItem;
        // Reloading is skipped only for the same item with ExoPlayer in state 3; in any other
        // state the item is loaded again from scratch.
        if (loadedItem != null && loadedItem.getId() == item.getId()) {
            if (player.getPlaybackState() == 3) {
                callback.onComplete();
                return;
            }
        }

        final AudioEntry track = item.getTrack();

        // Metadata refresh runs off the main thread; onPostExecute and onCancelled both continue
        // on the main thread, so playback starts even if the task is cancelled.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... args) {
                RendererManager.getRendererByDescriptor(track.getDeviceId());
                item.refreshMetadata();
                return null;
            }

            @Override
            protected void onPostExecute(Void void1) {
                startPlaybackFromTask();
            }

            @Override
            protected void onCancelled(Void aVoid) {
                startPlaybackFromTask();
            }

            private void startPlaybackFromTask() {
                startPlayback(item, track, callback);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    private void startPlayback(final QueueItem item, final AudioEntry track, RendererBase.Callback callback) {
        // isPaused requests audio focus and returns whether it is held; without focus the load
        // fails with a message and the player is left untouched.
        if (!isPaused()) {
            if (callback != null) {
                callback.onFailure("Cannot get audio focus. Are you on a call?");
            }
            return;
        }

        // Must run before the source is added, because after the first load prepareExoPlayer swaps
        // in a new empty mediaQueue.
        prepareExoPlayer();

        boolean isSuccessful = prepareMediaSource(item, track, callback);
        if (!isSuccessful) {
            return;
        }
        // Only reached after the source was added, so a failed load leaves currentItem unchanged.
        currentItem = item;
        pendingSeekMs = 0;
        justLoaded = true;

        // Bind new media source to the media player
        player.prepare(mediaQueue);
        callback.onComplete();
    }


    /**
     * Replaces the player and media queue after the first use and attaches the player listener.
     */
    private void prepareExoPlayer() {
        // Skipped on the first call, when the constructor's player is still unused; afterwards the
        // old queue is cleared, the old player released and a new one built with the shared track
        // selector.
        if (!needsNewPlayer) {
            mediaQueue.clear();
            mediaQueue = new com.google.android.exoplayer2.source.ConcatenatingMediaSource();

            player.removeListener(playerListener);
            player.release();
            player = new com.google.android.exoplayer2.SimpleExoPlayer.Builder(service).setTrackSelector(bandwidthMeter).build();
        }

        // Added on every call, including the first, because each new player starts without the
        // listener.
        player.addListener(playerListener);
        needsNewPlayer = false;
    }


    /**
     * Adds the media source of the track to the media queue.
     */
    private boolean prepareMediaSource(final QueueItem item, AudioEntry track, RendererBase.Callback callback) {
        // Must run on the main thread; the Handler created below binds to the calling thread's
        // looper, so source events are delivered there.
        ThreadUtils.assertMainThread();

        if (service == null) {
            if (callback != null) {
                callback.onFailure("Player disconnected");
            }
            return false;
        }

        Track trackResource = track.getSelectedResource();
        if (trackResource == null) {
            String message = "Error: Missing playable resource";
            if (callback != null) {
                callback.onFailure(message);
            }
            return false;
        }

        UriEntry sourceUriMetadata = trackResource.getUriEntry();
        // A URI whose string form is empty is rejected before any source is built.
        if (TextUtils.isEmpty(sourceUriMetadata.getUri().toString())) {
            String message = "Missing media source";
            if (callback != null) {
                callback.onFailure(message);
            }
            return false;
        }

        ResourceMediaSource mediaSource = new ResourceMediaSource(
                item,
                sourceUriMetadata.getUri(),
                dataSourceFactory,
                extractorsFactory,
                new Handler(),
                new com.google.android.exoplayer2.source.MediaSourceEventListener() {
                    @Override
                    public void onLoadError(int windowIndex, com.google.android.exoplayer2.source.MediaSource.MediaPeriodId mediaPeriodId, com.google.android.exoplayer2.source.LoadEventInfo loadEventInfo, com.google.android.exoplayer2.source.MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
                        // Unrecognized format errors get a fixed message; other errors pass their
                        // own message, which may be null.
                        String reportErrorMessage = error instanceof com.google.android.exoplayer2.source.UnrecognizedInputFormatException
                                ? "Unrecognized media format" : error.getMessage();
                        Logger2.error(logTag, error.toString());
                        reportError(reportErrorMessage);
                    }
                });
        // Only called from startPlayback right after prepareExoPlayer, so the queue then holds
        // just this source.
        mediaQueue.addMediaSource(mediaSource);
        return true;
    }

    @Override
    public long getPosition() {
        // Returns the player's duration when positive; otherwise, with an item loaded, the track's
        // size in bytes times 1000 (4000 bytes gives 4000000), and -1 with no item.
        long position = player.getDuration();
        if (position > 0) {
            return position;
        }

        QueueItem item = currentItem;
        if (item == null) {
            return -1;
        }
        AudioEntry trackEntry = item.getTrack();
        return trackEntry.getSizeBytes() * 1000L;
    }

    @Override
    public void restart() {
        // stop() also clears pendingSeekMs. Clearing currentItem makes getPosition() return -1
        // when the player reports no positive position.
        stop(true);
        // Drops queued sources after the current window so nothing remains beyond the item just
        // stopped.
        trimQueue();
        pendingSeekMs = 0;
        currentItem = null;
    }

    @Override
    public void setNextUri(String nextUri) {
    }

    @Override
    public void notifyEvent(QueueItemImpl item, Object event) {
        // Only shows a message; no state changes.
        BaseApplication.showMessage("Unexpected call to ExoPlayback.updateQueueTrackItemFromPlaybackDevice");
    }

    @Override
    public boolean hasNext() {
        // Always false after showing a message, as are hasPrevious and isSupported.
        BaseApplication.showMessage("Unexpected call to ExoPlayback.playLoadedMedia");
        return false;
    }

    @Override
    public boolean hasPrevious() {
        BaseApplication.showMessage("Unexpected call to ExoPlayback.pauseLoadedMedia");
        return false;
    }

    @Override
    public boolean isSupported(int action) {
        BaseApplication.showMessage("Unexpected call to ExoPlayback.seekLoadedMedia");
        return false;
    }

    @Override
    public void rewind() {
        // Drops queued sources after the current one and arms resumePending, so the next item
        // change or end of playback restarts instead of advancing.
        trimQueue();
        resumePending = true;
    }

    @Override
    public void fastForward() {
        // Disarms the restart armed by rewind.
        resumePending = false;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public boolean isSeekable() {
        return true;
    }

    @Override
    public void prepare2() {
        // Nothing
    }

    @Override
    public void setSource(String source) {
        // Nothing
    }

    @Override
    public boolean isPaused() {
        // Request audio focus unless we already hold it
        if (!hasAudioFocus && audioManager != null) {
            // Focus is requested only when not already held, so repeated calls while holding it
            // make no system call; a denied request is logged and false is returned.
            int result = audioManager.requestAudioFocus(focusListener,
                    // Use the music stream.
                    AudioManager.STREAM_MUSIC,
                    // Request permanent focus.
                    AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            {
                hasAudioFocus = true;
            } else {
                Logger2.error(logTag, "Failed to get AudioFocus");
            }
        }
        return hasAudioFocus;

    }

    @Override
    public void pause2() {
        // Only registers the base class's noisy-audio receiver; the player itself is not paused
        // here.
        registerNoisyReceiver();
    }

    @Override
    public void stop2() {
        // If the system does not grant the abandon request, hasAudioFocus stays true and a later
        // stop2 tries again.
        if (hasAudioFocus && audioManager != null) {
            int result = audioManager.abandonAudioFocus(focusListener);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            {
                hasAudioFocus = false;
            } else {
                Logger2.error(logTag, "Failed to abandon AudioFocus");
            }
        }
    }

    @Override
    public synchronized void updateDeviceQueue() {
        // Only checks that it runs off the main thread; it is synchronized on this object.
        ThreadUtils.assertNotMainThread();
    }

    @Override
    public int getBufferPercent() {
        // Constant 2, independent of the player's buffer.
        return 2;
    }

    /**
     * Removes all queued media sources after the current one.
     */
    private void trimQueue() {
        // Repeatedly removes the entry right after the current window; with 4 sources and current
        // index 1, index 2 is removed twice and 2 sources remain.
        int currentIndex = player.getCurrentWindowIndex();
        while (mediaQueue.getSize() > currentIndex + 1) {
            mediaQueue.removeMediaSource(currentIndex + 1);
        }
    }


    @Override
    public void resume() {
        // Only unregisters the noisy-audio receiver.
        unregisterNoisyReceiver();
    }

    @Override
    public DeviceCapsProfile getCapsProfile(boolean reload) {
        return localDevice;
    }


    @Override
    public QueueItem getCurrentItem() {
        return currentItem;
    }

    @Override
    public void setVolume(int volume) {
        // The value is stored as the state code rather than applied to the player, and getProgress
        // returns it.
        playbackState = volume;
    }

    @Override
    public int getProgress() {
        return playbackState;
    }


    @Override
    public boolean isPlayingAudio() {
        // Playing means ExoPlayer state 3 with playWhenReady set; ready but paused counts as not
        // playing.
        return player.getPlaybackState() == 3 && player.getPlayWhenReady();
    }

    @Override
    public int getState() {
        // While a seek is pending its target is reported; otherwise the player's position is
        // clamped before the int cast, so 3000000000 ms becomes 2147483647.
        if (pendingSeekMs > 0) {
            return (int) pendingSeekMs;
        }
        return (int) Math.min(player.getCurrentPosition(), Integer.MAX_VALUE);
    }


    @Override
    public void setQueueItem(QueueItem queueItem) {
        // Clears the restart armed by rewind, applies any pending seek, starts playback and
        // finally clears pendingSeekMs.
        resumePending = false;

        // If we had a seek operation queued up, we need to apply it here
        if ((currentItem != null && queueItem != null && currentItem.getId() == queueItem.getId())
                && pendingSeekMs > 0 && Math.abs(player.getCurrentPosition() - pendingSeekMs) > 1000) {
            player.seekTo(pendingSeekMs);
        }
        player.setPlayWhenReady(true);

        pendingSeekMs = 0;
    }


    @Override
    public void loadMedia2(QueueItem queueItem) {
        // Only records the item; no source is built or prepared.
        this.currentItem = queueItem;
    }

    @Override
    public boolean applyFlags(boolean mute, boolean loop) {
        // Both flags are ignored: the player is paused and its position saved as pendingSeekMs so
        // setQueueItem can restore it.
        player.setPlayWhenReady(false);
        player.getCurrentPosition();
        pendingSeekMs = player.getCurrentPosition();
        return true;
    }

    @Override
    public void seekTo2(int progress) {
        int playerState = player.getPlaybackState();
        // States 1 and 4 only store the target; other states seek at once, and a paused player in
        // state 3 also keeps the target so getState reports it and setQueueItem reapplies it.
        if (playerState == 1 || playerState == 4) {
            // save newPosition to pendingSeekMs
            pendingSeekMs = progress;
        } else {
            player.seekTo((long) progress);
            if (playerState == 3 && !player.getPlayWhenReady()) {
                pendingSeekMs = progress;
            }
        }

        if (callback != null) {
            // The listener gets the last state code again, not a new one.
            callback.onEventCode(null, playbackState);
        }
    }

    @Override
    public void stop(boolean notifyListeners) {
        // notifyListeners is not read; seeking to 0 after stop leaves the player at the start of
        // its current window.
        pendingSeekMs = 0;
        player.stop();
        player.seekTo(0L);
    }


    private void updatePlaybackState(int newState) {
        // Stored before notifying, so getProgress already returns the new code inside the
        // callback.
        playbackState = newState;
        if (callback != null) {
            callback.onEventCode(null, playbackState);
        }
    }

    private void reportError(String message) {
        if (callback != null) {
            // Forwarded through ListenerDispatcher with the fixed arguments 1500 and -1.
            ListenerDispatcher.dispatchUpdate(callback, deviceId, message, 1500, -1L);
        }
    }

    /**
     * Translates exo states into PlaybackListener states
     */
    private int mapPlayerState(boolean playWhenReady, int playbackState) {
        int stateMapped;
        // Ready gives 3 when playWhenReady is set and 2 when not, buffering gives 6, ended gives
        // 1, idle gives 6 right after a load and 1 otherwise, and any other state gives 0.
        switch (playbackState) {
            case 3:
                stateMapped = playWhenReady ? 3 : 2;
                break;
            case 1:
                stateMapped = justLoaded ? 6 : 1;
                break;
            case 4:
                stateMapped = 1;
                break;
            case 2:
                stateMapped = 6;
                break;
            default:
                stateMapped = 0;
        }

        return stateMapped;
    }

    private class FocusChangeListener implements android.media.AudioManager.OnAudioFocusChangeListener {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    // Gain restores full volume and, if a loss paused playback, resumes through
                    // setQueueItem, which also reapplies the position applyFlags saved.
                    hasAudioFocus = true;
                    player.setVolume(1.0f);
                    if (resumeOnFocusGain) {
                        resumeOnFocusGain = false;
                        setQueueItem(currentItem);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Lower the volume when ducking is allowed, otherwise pause playback
                    boolean canDuck = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
                    // Any loss clears the flag, so the next isPaused call asks for focus again; a
                    // non-duckable loss pauses only if audio was playing, and only then marks
                    // playback to resume.
                    hasAudioFocus = false;
                    if (canDuck) {
                        player.setVolume(0.2f);
                    } else {
                        if (isPlayingAudio()) {
                            applyFlags(false, false);
                            resumeOnFocusGain = true;
                        }
                        player.setVolume(1.0f);
                    }
                    break;
                default:
                    // Unknown codes are treated as a loss without pausing: focus is marked lost
                    // and full volume restored.
                    Logger2.error(logTag, "onAudioFocusChange: Ignoring unsupported focusChange: ", focusChange);
                    hasAudioFocus = false;
                    player.setVolume(1.0f);
            }
        }
    }

    private final DeviceCapsProfile localDevice;

    /**
     * Set only when a focus loss paused active playback; consumed by the next focus gain.
     */
    private boolean resumeOnFocusGain = false;

    // Receive events from ExoPlayer
    private com.google.android.exoplayer2.Player.EventListener playerListener = new com.google.android.exoplayer2.Player.EventListener() {

        @Override
        public void onTracksChanged(com.google.android.exoplayer2.source.TrackGroupArray trackGroups, com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections) {
        }

        @Override
        public void onTimelineChanged(com.google.android.exoplayer2.Timeline timeline, int reason) {
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            ExoPlayback.this.onPlayerStateChanged(playWhenReady, playbackState);
        }

        @Override
        public void onPlaybackParametersChanged(com.google.android.exoplayer2.PlaybackParameters parameters) {

        }

        @Override
        public void onPlayerError(com.google.android.exoplayer2.ExoPlaybackException error) {
            // The message comes from the cause matching the error type, then from the error
            // itself, then a fixed text with the type; a type 1 error whose renderer exception has
            // no message falls back to error.getMessage().
            String message;
            int type = error.type;
            Exception cause2 = null;
            if (type == 2) {
                cause2 = error.getUnexpectedException();
            } else if (type == 1) {
                cause2 = error.getRendererException();
            } else if (type == 0) {
                cause2 = error.getSourceException();
            }
            String message2 = cause2 == null ? null : cause2.getMessage();
            if (Strings.isNullOrEmpty(message2)) {
                message2 = error.getMessage();
                if (Strings.isNullOrEmpty(message2)) {
                    message2 = "Unknown playback error: type=" + error.type;
                }
            }
            message = message2;
            String logDetail = error.toString() + ", cause=" + (cause2 == null ? "null" : cause2.toString());
            Logger2.error(logTag, logDetail);
            if (callback != null) {
                reportError(message);
            }
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            // Reads the source at the current window; if it wraps a different item than
            // currentItem, playback either restarts when rewind armed resumePending or reports the
            // new item's id through onEventDetail.
            int index = player.getCurrentWindowIndex();
            if (mediaQueue.getSize() > index) {
                try {
                    com.google.android.exoplayer2.source.MediaSource mediaSource = mediaQueue.getMediaSource(index);
                    if (mediaSource instanceof ResourceMediaSource) {
                        ResourceMediaSource rms = (ResourceMediaSource) mediaSource;
                        QueueItem newItem = rms.getQueueItem();
                        if (currentItem != null && currentItem.getId() != newItem.getId()) {
                            if (resumePending) {
                                restartAfterError();
                            } else if (callback != null) {
                                callback.onEventDetail(deviceId, newItem.getId(), null, null);
                            }
                            resumePending = false;
                        }
                    }
                } catch (Exception e) {
                    // Any exception while reading the source goes to assertFail rather than being
                    // rethrown.
                    BaseApplication.assertFail();
                }
            }
        }
    };


    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Any non-idle state ends the just-loaded window, so a later idle maps to 1.
        if (playbackState != 1) {
            justLoaded = false;
        }
        int newPlaybackState = mapPlayerState(playWhenReady, playbackState);

        // Some tracks do not report the buffering state
        if (newPlaybackState == 6) {
            QueueItem currentItem = this.currentItem;
            AudioEntry track = currentItem == null ? null : currentItem.getTrack();
            // For tracks whose device id reports isSpecial, code 6 is dropped and the listener is
            // not updated at all.
            if (track != null && track.getDeviceId().isSpecial()) {
                return;
            }
        }

        // At the end of playback, either restart when rewind armed it or notify the listener with
        // onEvent; the flag is cleared either way before code 1 is sent.
        if (playbackState == 4) {
            if (resumePending) {
                restartAfterError();
            } else if (callback != null) {
                callback.onEvent(deviceId);
            }
            resumePending = false;
        }
        updatePlaybackState(newPlaybackState);
    }

    private void restartAfterError() {
        // Restarts at once and again a second later on the main handler, then clears resumePending
        // and tells the sleep timer a song ended.
        restart();
        ThreadUtils.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                restart();
                resumePending = false;
                SleepTimer.getInstance().onSongEnded(service);
            }
        }, 1000L);
    }
}
