/*
 * Plays queue items on the device through Android's MediaPlayer, following audio focus and
 * optionally chaining a prepared successor player for gapless transitions. loadMediaAt refreshes
 * metadata in a background task, then prepareTrack resolves the track URI, requests focus and
 * hands the source to prepareSource, which resets or creates the main player and prepares it
 * asynchronously. updateDeviceQueue runs off the main thread: it prepares a second player
 * synchronously, then attaches it with setNextMediaPlayer inside Runnables given to
 * ThreadUtils.runAndAwait, and onCompletion swaps it in. The int field state is shared by
 * transitions, focus handling and listener notifications, and applyPlayerState turns focus plus
 * pendingResume into start, seek, duck or pause.
 */
package com.evdelin.mediarenderer.playback2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.text.TextUtils;

import com.evdelin.app.BaseApplication;
import com.evdelin.accounts.BookmarkManager;
import com.evdelin.accounts.PlaybackStates;
import com.evdelin.accounts.RendererManager;
import com.evdelin.fake.MediaStoreLibrary;
import com.evdelin.media.model.AudioEntry;
import com.evdelin.media.FormatDetector.FileFormat;
import com.evdelin.media.model.Track;
import com.evdelin.mediarenderer.playback.SleepTimer;
import com.evdelin.mediarenderer.playback3.ListenerDispatcher;
import com.evdelin.mediarenderer.playback3.QueueNavigator;
import com.evdelin.mediarenderer.service.MusicService;
import com.evdelin.queue2.QueueItem;
import com.evdelin.queue.impl.QueueItemImpl;
import com.evdelin.util2.Callbacks;
import com.evdelin.util2.Holders;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

/**
 * A class that implements local media player used to play music on the phone.
 */
public class LocalPlayback extends AudioNoisyGuard implements AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener {

    private static final String TAG = Logger2.tagFor(LocalPlayback.class);
    private static final boolean DEBUG = BaseApplication.isDebugBuild();

    // Audio focus levels kept in audioFocus
    private static final int AUDIO_NO_FOCUS = 0;
    private static final int AUDIO_DUCKED = 1;
    private static final int AUDIO_FOCUSED = 2;

    /**
     * Static, so shared by every instance. It is set while updateDeviceQueue builds a successor,
     * so that overlapping calls return at once.
     */
    private static boolean preparing = false;

    /**
     * Normally holds PlaybackState constants, but setVolume also stores its argument here and
     * getProgress returns it.
     */
    private int state = PlaybackState.STATE_STOPPED;

    private RendererBase.Listener listener;

    private MediaPlayer mediaPlayer;

    /**
     * Volatile because the background queuing thread reads it while main-thread callbacks replace
     * it.
     */
    private volatile QueueItem currentItem;
    /**
     * nextItem and nextPlayer form the queued successor. They are set together in the handover
     * Runnable and cleared together by clearNextPlayer, onCompletion and relaxResources2.
     */
    private volatile QueueItem nextItem;
    private MediaPlayer nextPlayer;

    /**
     * Offset in milliseconds to resume from. It is captured by applyFlags when pausing a playing
     * player, or set by seekTo2 while not playing. applyPlayerState uses it when state is PAUSED.
     */
    private volatile int pausePosition = 0;

    /**
     * Requested start offset from loadMediaAt. applyPlayerState seeks to it and then resets it to
     * 0 on every call. getState returns it while buffering if the player still reports 0.
     */
    private volatile int startPosition = 0;

    // Type of audio focus we have:
    private int audioFocus = AUDIO_NO_FOCUS;
    /**
     * Set to null by release, after which both focus methods do nothing.
     */
    private AudioManager audioManager;

    // Indicates that playback should start once the player has audio focus
    private boolean pendingResume;

    /**
     * Passed to listener.onEvent when a track ends with nothing queued, and to showError when
     * prepareAsync throws.
     */
    String deviceId;

    /**
     * When true, the next track is not queued and playback stops when the current track completes.
     */
    private volatile boolean suspended = false;

    public LocalPlayback(MusicService service) {
        super(service);
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        deviceId = BaseApplication.currentInstanceId();
    }

    /**
     * Must not run on the main thread, because the work below blocks on latches and calls the
     * synchronous prepare(). It returns without work when suspended, when there is no main player,
     * or while another build is in progress. Exceptions go to assertFailWith, and the finally
     * block resets the guard so a failure cannot leave it stuck.
     */
    @Override
    public synchronized void updateDeviceQueue() {
        ThreadUtils.assertNotMainThread();

        if (suspended) {
            return;
        }

        if (mediaPlayer == null) {
            if (DEBUG) {
                Logger2.verbose(TAG, "updateDeviceQueueFromLocalQueue(): mMediaPlayer == null: do nothing");
            }
            return;
        }

        if (preparing) {
            if (DEBUG) {
                Logger2.verbose(TAG, "updateDeviceQueueFromLocalQueue(): isPreparing == true: do nothing");
            }
            return;
        }

        preparing = true;
        try
        {
            updateDeviceQueueOnUiThread2();

        } catch (Exception e) {
            BaseApplication.assertFailWith(e);

        } finally {
            preparing = false;
        }
    }

    private void updateDeviceQueueOnUiThread2() {
        ThreadUtils.assertNotMainThread();

        // A successor counts as current only when it is the very object QueueNavigator now reports
        // as next. Any other queued successor is cleared through clearNextPlayer, waiting with a
        // timeout argument of 5.
        final QueueItem next = QueueNavigator.getNextItem();
        if (nextItem != null || nextPlayer != null) {
            if (next != null && nextItem == next) {
                if (DEBUG) {
                    Logger2.verbose(TAG, "updateDeviceQueueOnUiThread(): next track already queued - do nothing");
                }
                return;
            } else {
                if (DEBUG) {
                    Logger2.verbose(TAG, "updateDeviceQueueOnUiThread(): clearing next player because " +
                            "next item has been removed from the local queue");
                }
                final CountDownLatch clearLatch = new CountDownLatch(1);
                ThreadUtils.runAndAwait(clearLatch, 5, new Runnable() {
                    @Override
                    public void run() {
                        clearNextPlayer();
                        clearLatch.countDown();
                    }
                });
            }
        }
        // With no next item, clearing any stale successor above was the only work.
        if (next == null) {
            if (DEBUG) {
                Logger2.verbose(TAG, "updateDeviceQueueOnUiThread(): next item does not exist in local queue");
            }
            return;
        }

        // Each of the following cases skips gapless queuing: explicit next or current tracks,
        // bookmarked next or current tracks, and tracks whose device ids differ. In these cases
        // the track end goes through onCompletion's listener.onEvent path instead.
        final AudioEntry entry = next.getTrack();
        if (entry.isExplicit()) {
            if (DEBUG) {
                Logger2.verbose(TAG, "updateDeviceQueue(): next track is audioBroadcast: do nothing");
            }
            return;
        }
        if (BookmarkManager.hasSavedBookmark(BaseApplication.getAppContext(), entry)) {
            if (DEBUG) {
                Logger2.verbose(TAG, "updateDeviceQueue(): next track is bookmarkable: do nothing");
            }
            return;
        }
        final QueueItem current = currentItem;
        if (current != null) {
            if (current.getTrack().isExplicit()) {
                if (DEBUG) {
                    Logger2.verbose(TAG, "updateDeviceQueue(): current track is audioBroadcast: do nothing");
                }
                return;
            }
            if (!TextUtils.equals(current.getTrack().getDeviceId().toString(),
                    entry.getDeviceId().toString())) {
                if (DEBUG) {
                    Logger2.verbose(TAG, "updateDeviceQueue(): next track is from a different device: do nothing");
                }
                return;
            }
            if (BookmarkManager.hasSavedBookmark(BaseApplication.getAppContext(), current.getTrack())) {
                if (DEBUG) {
                    Logger2.verbose(TAG, "updateDeviceQueue(): next track is bookmarkable: do nothing");
                }
                return;
            }
        }
        // The result is discarded. The selected resource is read only after refreshMetadata has
        // run.
        RendererManager.getRendererByDescriptor(entry.getDeviceId());
        next.refreshMetadata();

        Track track = entry.getSelectedResource();
        if (track == null) {
            if (DEBUG) {
                Logger2.info(TAG, "updateDeviceQueueOnUiThread(): next item does not have a playable resource selected");
            }
            return;
        }
        if (DEBUG && !TextUtils.equals(entry.getGenreName(), "LOCAL")) {
            BaseApplication.showMessage("1. WRONG RES DEVICE ID=" + entry.getGenreName() + ", EXPECTED=LOCAL");
        }
        // Unlike prepareTrack, this uses the raw URI string, with no file checks, content proxying
        // or stream-source override.
        final String source = track.getUriEntry().getUri().toString();

        if (TextUtils.isEmpty(source)) {
            if (DEBUG) {
                Logger2.error(TAG, "updateDeviceQueueOnUiThread(): next item missing media source");
            }
            return;
        }

        // The holder carries the player out of the Runnable. createMediaPlayer returns null once
        // service is gone, which the check below catches.
        final Holders.Holder<MediaPlayer> holder = new Holders.Holder<>();
        final CountDownLatch createLatch = new CountDownLatch(1);
        ThreadUtils.runAndAwait(createLatch, 10, new Runnable() {
            @Override
            public void run() {
                if (DEBUG) {
                    Logger2.verbose(TAG, "updateDeviceQueueOnUiThread(): creating media player");
                }
                holder.value = createMediaPlayer();
                createLatch.countDown();
            }
        });
        final MediaPlayer candidate = holder.value;
        if (candidate == null) {
            return;
        }
        try {
            candidate.setAudioAttributes(new AudioAttributes.Builder()
                                                 .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                                 .setUsage(AudioAttributes.USAGE_MEDIA)
                                                 .build());
            candidate.setDataSource(source);
            if (DEBUG) {
                Logger2.verbose(TAG, "updateDeviceQueueOnUiThread(): preparing");
            }
            // prepare() blocks this background thread until the source is ready. On any failure
            // the candidate is released and nothing is queued.
            candidate.prepare();

        } catch (Exception e) {
            Logger2.error(TAG, "updateDeviceQueueOnUiThread(): Failed to prepare data source: " + e);
            releasePlayer(candidate);
            return;
        }

        // The queue may have changed during prepare, so the handover re-checks that a main player
        // exists and that next is still the navigator's next item. Otherwise the candidate is
        // released. A setNextMediaPlayer failure also releases it and leaves both successor fields
        // unchanged.
        final CountDownLatch queueLatch = new CountDownLatch(1);
        ThreadUtils.runAndAwait(queueLatch, 5, new Runnable() {
            @Override
            public void run() {
                if (DEBUG) {
                    Logger2.verbose(TAG, "updateDeviceQueueOnUiThread(): next item: " + entry.getTitle() + ", mp=" + candidate);
                }
                if (mediaPlayer != null &&
                        next == QueueNavigator.getNextItem()) {

                    // queue the next track for gapless playback
                    if (DEBUG) {
                        Logger2.verbose(TAG, "   updateDeviceQueueOnUiThread(): queuing next item: " +
                                entry.getTitle() + ", mNextMedia=" + nextItem);
                    }
                    boolean okToProceed = (nextPlayer == null);
                    BaseApplication.assertCondition(okToProceed);
                    try {
                        mediaPlayer.setNextMediaPlayer(candidate);
                        nextPlayer = candidate;
                        nextItem = next;
                    } catch (Exception e) {
                        Logger2.errorWithThrowable(TAG, e);
                        releasePlayer(candidate);
                    }
                } else {
                    if (DEBUG) {
                        Logger2.verbose(TAG, "    updateDeviceQueueOnUiThread(): mMediaPlayer == null || queueItem changed");
                    }
                    // Release the unused player
                    releasePlayer(candidate);
                }
                queueLatch.countDown();
            }
        });

        if (DEBUG) {
            Logger2.verbose(TAG, "    updateDeviceQueueOnUiThread(): done");
        }
    }

    /**
     * Requests focus if it is not fully held, then reports whether it is. A ducked focus returns
     * false. prepareTrack uses this as its focus gate.
     */
    @Override
    public boolean isPaused() {
        requestAudioFocus();
        return (audioFocus == AUDIO_FOCUSED);
    }

    @Override
    public void stop2() {
        abandonAudioFocus();
    }

    @Override
    public void pause2() {
        registerNoisyReceiver();
    }

    @Override
    public void resume() {
        unregisterNoisyReceiver();
    }

    /**
     * Afterwards prepareTrack and prepareSource fail through the callback, createMediaPlayer
     * returns null, and focus calls do nothing.
     */
    @Override
    public void release() {
        service = null;
        audioManager = null;
    }

    @Override
    public QueueItem getCurrentItem() {
        return currentItem;
    }

    @Override
    public void loadMedia2(QueueItem item) {
        // Only records the item. No player work happens here.
        this.currentItem = item;
    }

    @Override
    public void skipNext() {
        service.selectLocalRoute2();
    }

    /**
     * Releases both players and clears the items and positions. Audio focus is not abandoned here;
     * stop2 does that.
     */
    @Override
    public void stop(boolean notifyListeners) {
        relaxResources2();
        state = PlaybackState.STATE_STOPPED;

        if (notifyListeners) {
            if (listener != null) {
                listener.onEventCode(null, state);
            }
        }
    }

    @Override
    public void setVolume(int volume) {
        state = volume;
    }

    @Override
    public int getProgress() {
        return state;
    }

    @Override
    public void connect(Callbacks.CompletionCallback callback) {
        // Completes at once with 0; there is nothing to connect to.
        callback.onComplete(0);
    }

    /**
     * True while pendingResume is set, even before the player has started.
     */
    @Override
    public boolean isPlayingAudio() {
        return pendingResume ||
                mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * Returns a position in milliseconds rather than a state. It is -1 with no player or item, 0
     * when stopped, and otherwise the player position. While buffering, a player still at 0 yields
     * startPosition instead: after loadMediaAt with 30000 and before applyPlayerState consumes the
     * offset, this returns 30000.
     */
    @Override
    public int getState() {
        if (DEBUG) {
            Logger2.verbose(TAG, "getCurrentTrackPosition(): mState=" +
                    PlaybackStates.stateName(state));
        }
        int position;
        if (mediaPlayer == null || currentItem == null) {
            if (DEBUG && (mediaPlayer == null || currentItem == null)) {
                Logger2.verbose(TAG, "  getCurrentTrackPosition(): mMediaPlayer==null || mCurrentMedia == null");
            }
            position = -1;

        } else if (state == PlaybackState.STATE_STOPPED) {
            position = 0;

        } else if (state == PlaybackState.STATE_BUFFERING) {
            position = mediaPlayer.getCurrentPosition();
            if (position == 0) {
                position = startPosition;
            }
        } else {
            position = mediaPlayer.getCurrentPosition();
            if (DEBUG) {
                Logger2.verbose(TAG, "  getCurrentTrackPosition(): mMediaPlayer.getCurrentPosition()=" + position);
            }
        }
        if (DEBUG) {
            Logger2.verbose(TAG, "    getCurrentTrackPosition(): returning " + position);
        }
        return position;
    }

    /**
     * The callback is invoked immediately and not stored.
     */
    @Override
    public void setCompletionCallback(RendererBase.Callback callback) {
        callback.onComplete();
    }

    /**
     * clearNextPlayer asserts the main thread, so callers must be on it. Metadata refresh runs on
     * the thread pool. Preparation then continues on the main thread from either onPostExecute or
     * onCancelled, so it happens even if the task is cancelled.
     */
    @SuppressLint("StaticFieldLeak")
    @Override
    public void loadMediaAt(final QueueItem item, final long position, final RendererBase.Callback callback) {

        clearNextPlayer();
        final AudioEntry entry = item.getTrack();

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                RendererManager.getRendererByDescriptor(entry.getDeviceId());
                item.refreshMetadata();
                return null;
            }

            @Override
            protected void onCancelled(Void aVoid) {
                prepareTrackNow();
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                prepareTrackNow();
            }

            private void prepareTrackNow() {
                LocalPlayback.this.prepareTrack(item, entry, position, callback);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fails through the callback when service is gone, no resource is selected, a file URI is
     * unusable, or focus is refused. When the same item is reloaded while paused with a live
     * player, it completes without re-preparing.
     */
    private void prepareTrack(QueueItem queueItem, AudioEntry entry, long position, RendererBase.Callback callback) {
        if (DEBUG) {
            Logger2.verbose(TAG, "prepare(): track=" + entry.getTitle());
        }
        if (service == null) {
            callback.onFailure("Player disconnected");
            return;
        }
        Track track = entry.getSelectedResource();
        if (track == null) {
            callback.onFailure("Error: Missing playable resource");
            return;
        }
        if (DEBUG && !TextUtils.equals(entry.getGenreName(), "LOCAL")) {
            BaseApplication.showMessage("2. WRONG RES DEVICE ID=" + entry.getGenreName() + ", EXPECTED=LOCAL");
        }

        Uri uri = track.getUriEntry().getUri();
        // A file URI needs an existing, readable, non-empty file; a zero-length file fails here
        // before any player work.
        if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            if (!file.exists() || !file.canRead() || file.length() == 0) {
                Logger2.error(TAG, "File missing, unreadable or empty: " + uri.toString());
                callback.onFailure("File missing, unreadable or empty");
                return;
            }
        }
        Uri url = uri;
        // Content URIs are turned into a proxy URI built from the track's MIME type and container
        // format.
        if ("content".equals(uri.getScheme())) {
            String mimeType = track.getMimeType();
            FileFormat extension = track.getContainerStatus();
            url = MediaStoreLibrary.toProxyUri(uri, mimeType, extension, false);
        }

        QueueItem.StreamSource qis = queueItem.getSource();
        // A stream source on the queue item overrides both the file and proxied URIs.
        url = qis == null ? url : qis.getUri();
        String source = url.toString();

        if (!isPaused()) {
            callback.onFailure("Cannot get audio focus. Are you on a call?");
            return;
        }

        // Set before preparing so that isPlayingAudio reports true and a later applyPlayerState
        // starts playback. The paused early return below leaves it set.
        pendingResume = true;

        if (currentItem == null || currentItem.getId() != queueItem.getId()) {
            currentItem = queueItem;

        } else if (state == PlaybackState.STATE_PAUSED &&
                mediaPlayer != null) {
            // Current song is paused.
            callback.onComplete();
            return;
        }

        // Set the position to start the stream
        startPosition = (int) position;
        // prepareSource moves the state on to BUFFERING. The catch below restores STOPPED.
        state = PlaybackState.STATE_STOPPED;

        // An IOException from setDataSource clears pendingResume and stops before reporting the
        // failure.
        try {
            prepareSource(source, callback);
        } catch (IOException e) {
            Logger2.errorWithThrowable(TAG, e, "Exception playing song");
            pendingResume = false;
            state = PlaybackState.STATE_STOPPED;
            callback.onFailure(e.getMessage());
        }
    }

    private void prepareSource(String source, final RendererBase.Callback callback) throws IOException {
        if (DEBUG) {
            Logger2.debug(TAG, "prepareSource: " + source);
        }
        if (service == null) {
            callback.onFailure("Music service has gone away");
            return;
        }
        // Resetting an existing player returns it to the idle state, so setDataSource is legal
        // again. service was checked just above, so createMediaPlayer cannot return null here.
        createMediaPlayerIfNeeded();
        state = PlaybackState.STATE_BUFFERING;

        AudioAttributes attributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build();
        mediaPlayer.setAudioAttributes(attributes);

        mediaPlayer.setDataSource(source);

        // Only reports success and restores this class as the error listener. Starting playback is
        // left to applyPlayerState through pendingResume.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The media player is done preparing.
                callback.onComplete();
                mp.setOnErrorListener(LocalPlayback.this);
            }
        });

        // Errors during preparation go to the callback and restore this class's listener. They
        // stop the player and clear pendingResume. An unknown error with an IO extra also raises
        // onWarning. Returning true keeps MediaPlayer from following up with onCompletion.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                callback.onFailure("Error preparing track for playback");
                mediaPlayer.setOnErrorListener(LocalPlayback.this);
                state = PlaybackState.STATE_STOPPED;
                pendingResume = false;
                if (listener != null) {
                    if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == MediaPlayer.MEDIA_ERROR_IO) {
                        listener.onWarning(null);
                    }
                    listener.onEventCode(null, state);
                    showError(null, buildErrorMessage(what, extra));
                }
                return true;
            }
        } );

        // prepareAsync throws IllegalStateException when the player is in the wrong state. The
        // player is then discarded so the next prepare creates a fresh one.
        try {
            mediaPlayer.prepareAsync();

        } catch (IllegalStateException e) {
            // The player is in a state that does not allow preparing
            if (listener != null) {
                Logger2.error(TAG, "prepareAsync() failed: " + e.toString());
                showError(deviceId, "Internal error: try again");
            }
            releasePlayer(mediaPlayer);
            mediaPlayer = null;
            state = PlaybackState.STATE_STOPPED;
        }
        // The listener sees BUFFERING on success and STOPPED when prepareAsync threw.
        if (listener != null) {
            listener.onEventCode(null, state);
        }
    }

    /**
     * Keeps an existing currentItem and lifts suspension. applyPlayerState is where a prepared
     * track actually starts when focus is held and pendingResume is set.
     */
    @Override
    public void setQueueItem(QueueItem item) {
        if (currentItem == null) {
            currentItem = item;
        }
        suspended = false;
        applyPlayerState();
    }

    /**
     * Both arguments are ignored. The position is saved only if the player is really playing, but
     * state becomes PAUSED in every case, even with no player, and the result is always true.
     */
    @Override
    public boolean applyFlags(boolean isPlaying, boolean acquireWifiLock) {
        if (state == PlaybackState.STATE_PLAYING && mediaPlayer != null &&
                mediaPlayer.isPlaying()) {
            pausePosition = mediaPlayer.getCurrentPosition();
            mediaPlayer.pause();
        }
        state = PlaybackState.STATE_PAUSED;
        if (listener != null) {
            listener.onEventCode(null, state);
        }
        return true;
    }

    /**
     * While playing, state turns to BUFFERING so that onSeekComplete restarts the player.
     * Otherwise the target becomes pausePosition and the state is unchanged. For example,
     * seekTo2(45000) on a paused player makes a later resume start at 45000.
     */
    @Override
    public void seekTo2(int position) {
        if (DEBUG) {
            Logger2.debug(TAG, "seekTo called with ", position);
        }
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                state = PlaybackState.STATE_BUFFERING;
            } else {
                pausePosition = position;
            }
            mediaPlayer.seekTo(position);
        }
        if (listener != null) {
            listener.onEventCode(null, state);
        }
    }

    @Override
    public void setListener(RendererBase.Listener listener) {
        this.listener = listener;
    }

    /**
     * Runs only when focus is not fully held. A ducked focus therefore requests again. A refused
     * request leaves audioFocus as it was.
     */
    private void requestAudioFocus() {
        if (DEBUG) {
            Logger2.debug(TAG, "tryToGetAudioFocus");
        }
        if (audioFocus != AUDIO_FOCUSED &&
                audioManager != null) {
            int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                audioFocus = AUDIO_FOCUSED;
            } else {
                Logger2.error(TAG, "Failed to get audio focus");
            }
        }
    }

    /**
     * Runs only from full focus. A ducked focus is not abandoned.
     */
    private void abandonAudioFocus() {
        if (DEBUG) {
            Logger2.debug(TAG, "giveUpAudioFocus");
        }
        if (audioFocus == AUDIO_FOCUSED &&
                audioManager != null) {
            int result = audioManager.abandonAudioFocus(this);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                audioFocus = AUDIO_NO_FOCUS;
            } else {
                Logger2.error(TAG, "Failed to abandon audio focus");
            }
        }
    }

    /**
     * Without focus, a playing player is paused. With focus, the volume is set to 0.2 when ducked
     * or 1.0 otherwise, and a pending resume is started. For example, if state is PAUSED and
     * pausePosition is 12000 while the player sits at 12000, it starts and becomes PLAYING. If the
     * player sits at 0, it seeks and becomes BUFFERING, and onSeekComplete then starts it.
     */
    private void applyPlayerState() {
        if (DEBUG) {
            Logger2.debug(TAG, "configMediaPlayerState. mAudioFocus=", audioFocus);
        }
        if (audioFocus == AUDIO_NO_FOCUS) {
            if (state == PlaybackState.STATE_PLAYING) {
                Logger2.error(TAG, "Pausing: no audio focus");
                applyFlags(true, false);
            }
        } else { // we have audio focus:
            if (audioFocus == AUDIO_DUCKED) {
                if (mediaPlayer != null) {
                    Logger2.error(TAG, "Lowering volume: no audio focus");
                    mediaPlayer.setVolume(0.2f, 0.2f); // we'll be relatively quiet
                }
            } else {
                if (mediaPlayer != null) {
                    if (DEBUG) {
                        Logger2.verbose(TAG, "Restoring volume: in case of previous focus change");
                    }
                    mediaPlayer.setVolume(1.0f, 1.0f); // we can be loud again
                }
            }

            // Cleared after one attempt, even when there is no player or it is already playing.
            if (pendingResume) {
                if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                    int pos = startPosition;
                    if (state == PlaybackState.STATE_PAUSED) {
                        pos = pausePosition;
                    }
                    // A negative offset is reported and clamped to 0.
                    if (pos < 0) {
                        BaseApplication.assertFail();
                        pos = 0;
                    }
                    if (DEBUG) {
                        Logger2.debug(TAG, "configMediaPlayerState startMediaPlayer. seeking to " + pos);
                    }
                    if (pos == mediaPlayer.getCurrentPosition()) {
                        mediaPlayer.start();
                        state = PlaybackState.STATE_PLAYING;
                    } else {
                        mediaPlayer.seekTo(pos);
                        state = PlaybackState.STATE_BUFFERING;
                    }
                }
                pendingResume = false;
            }
        }
        // Reset the start position
        startPosition = 0;

        if (listener != null) {
            listener.onEventCode(null, state);
        }
    }

    /**
     * Called by AudioManager on audio focus changes.
     * Implementation of {@link AudioManager.OnAudioFocusChangeListener}
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (DEBUG) {
            Logger2.debug(TAG, "onAudioFocusChange. focusChange=", focusChange);
        }
        // GAIN maps to full focus. CAN_DUCK maps to ducked, which lowers the volume without
        // pausing. Both LOSS and LOSS_TRANSIENT map to no focus. Other values are logged, but
        // applyPlayerState still runs.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            audioFocus = AUDIO_FOCUSED;

        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS ||
                focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
                focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            audioFocus = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ?
                    AUDIO_DUCKED : AUDIO_NO_FOCUS;

            // If we were playing when we lost focus, we need to resume playing.
            if (state == PlaybackState.STATE_PLAYING && audioFocus == AUDIO_NO_FOCUS) {
                pendingResume = true;
            }

        } else {
            Logger2.error(TAG, "onAudioFocusChange: Ignoring unsupported focusChange: ", focusChange);
        }
        applyPlayerState();
    }

    // Called when media player is done seeking.
    @Override
    public void onSeekComplete(MediaPlayer player) {
        if (DEBUG) {
            Logger2.debug(TAG, "onSeekComplete from MediaPlayer:", player.getCurrentPosition());
        }
        // Only BUFFERING starts the player, covering seeks made while playing and seeks made by
        // applyPlayerState. Seeks made while paused leave the player paused.
        if (state == PlaybackState.STATE_BUFFERING) {
            // Start the media player.
            mediaPlayer.start();
            state = PlaybackState.STATE_PLAYING;
        }
        if (listener != null) {
            listener.onEventCode(null, state);
        }
    }

    // Called when the current track finishes playing
    @Override
    public void onCompletion(MediaPlayer player) {
        if (DEBUG) {
            Logger2.debug(TAG, "onCompletion from MediaPlayer");
        }

        // setNextMediaPlayer has already started the successor, so this only swaps references,
        // releases the finished player and reports the new current item. The successor was built
        // by createMediaPlayer, so its own completion also comes back here.
        if (nextPlayer != null && nextItem != null) {

            if (mediaPlayer != null) {
                // Next is already queued - switch to it
                releasePlayer(mediaPlayer);
                mediaPlayer = nextPlayer;
                nextPlayer = null;

                currentItem = nextItem;
                nextItem = null;

                // Suspension still stops playback right after the swap.
                if (suspended) {
                    stopAndBroadcastDelayed();
                } else {
                    if (listener != null) {
                        listener.onEventDetail(null, currentItem.getId(), null, null);
                    }
                }
            }
        } else if (suspended) {
            stopAndBroadcastDelayed();
        } else {
            // With nothing queued, the listener is told the track ended so it can load the next
            // one.
            if (listener != null) {
                listener.onEvent(deviceId);
            }
        }
        // Cleared on every path, including when a successor exists but there is no main player.
        suspended = false;
    }

    // Called when media player encounters an error
    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        // Returning true stops MediaPlayer from also calling onCompletion. state is left
        // unchanged.
        Logger2.error(TAG, "Media player error: what=" + what + ", extra=" + extra);
        if (listener != null) {
            showError(null, buildErrorMessage(what, extra));
        }
        return true; // True indicates we handled the error
    }

    private String buildErrorMessage(int what, int extra) {
        // Debug builds append the raw what and extra codes.
        String message = isStation() ? "Error playing station" : "Error playing song";
        if (BaseApplication.isDebugBuild()) {
            message += ": what=" + what + ", extra=" + extra;
        }
        return message;
    }

    /**
     * Creates the MediaPlayer, or resets the existing one
     */
    private void createMediaPlayerIfNeeded() {
        if (DEBUG) {
            Logger2.debug(TAG, "createMediaPlayerIfNeeded. needed? ", mediaPlayer == null);
        }
        if (mediaPlayer == null) {
            // Create new Player
            mediaPlayer = createMediaPlayer();
        } else {
            // Reset the existing Player
            mediaPlayer.reset();
        }
    }

    /**
     * Returns null once service is gone. Every player gets this class as its completion, error and
     * seek listener, so main and successor players share these callbacks.
     */
    private MediaPlayer createMediaPlayer() {
        if (service == null) {
            return null;
        }
        final MediaPlayer mediaPlayer = new MediaPlayer();

        // Make sure the media player will acquire a wake-lock while playing. If we don't do
        // that, the CPU might go to sleep while the song is playing, causing playback to stop.
        mediaPlayer.setWakeMode(service.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        return mediaPlayer;
    }

    /**
     * Any queued successor in nextPlayer is released and nextItem cleared as well.
     */
    private void relaxResources2() {
        // Clearing currentItem makes getState return -1 and getPosition return -1 afterwards.
        if (DEBUG) {
            Logger2.debug(TAG, "relaxResources()");
        }
        // Stop and release the Media Player, if it's available
        if (mediaPlayer != null) {
            releasePlayer(mediaPlayer);
            mediaPlayer = null;
        }
        if (nextPlayer != null) {
            releasePlayer(nextPlayer);
            nextPlayer = null;
        }
        nextItem = null;
        this.currentItem = null;
        this.pausePosition = 0;
        this.startPosition = 0;
    }

    @Override
    public DeviceCapsProfile getCapsProfile(boolean forceReload) {
        // forceReload is ignored.
        return DeviceCapsProfile.allowAll("LOCAL");
    }

    @Override
    public boolean isSupported(int cap) {
        return false;
    }

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public boolean hasPrevious() {
        return false;
    }

    @Override
    public boolean isSeekable() {
        return true;
    }

    @Override
    public long getPosition() {
        // Returns the track's size in bytes multiplied by 1000, or -1 with no current item.
        return currentItem == null ? -1 : currentItem.getTrack().getSizeBytes() * 1000L;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public int getBufferPercent() {
        return 2;
    }

    @Override
    public void notifyEvent(QueueItemImpl qii, Object data) {

    }

    @Override
    public void setSource(String source) {

    }

    @Override
    public void setNextUri(String uri) {

    }

    @Override
    public void prepare2() {

    }

    /**
     * Must run on the main thread. The successor is detached before it is released, so the main
     * player is not left pointing at a released one. A detach failure is reported but the release
     * still happens. This does nothing when no successor is queued.
     */
    private void clearNextPlayer() {
        ThreadUtils.assertMainThread();

        if (nextPlayer != null) {
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.setNextMediaPlayer(null);
                } catch (Exception e) {
                    Logger2.error(TAG, "LP[991]: " + e.toString());
                    BaseApplication.assertFailWith(e);
                }
            }
            releasePlayer(nextPlayer);
            nextPlayer = null;
            nextItem = null;
        }
    }

    /**
     * Exceptions are reported rather than thrown, and null is ignored, so cleanup paths can call
     * this freely.
     */
    private static void releasePlayer(MediaPlayer mediaPlayer) {
        if (mediaPlayer == null) {
            return;
        }
        try {
            mediaPlayer.reset();
            mediaPlayer.release();
        } catch (Exception e) {
            BaseApplication.assertFailWith(e);
        }
    }

    @Override
    public void restart() {
        // Stops and notifies STOPPED; it does not start playback again.
        stop(true);
    }

    private void showError(String lastConnectedDeviceId, String message) {
        ListenerDispatcher.dispatchUpdate(listener, lastConnectedDeviceId,
                message, 1500, -1L);
    }

    // Stops queuing further tracks; playback ends after the current one.
    @Override
    public void rewind() {
        // Removing the successor makes onCompletion take the suspended branch. clearNextPlayer
        // requires the main thread.
        clearNextPlayer();
        suspended = true;
    }

    @Override
    public void fastForward() {
        // Nothing is requeued here; a successor comes back only when updateDeviceQueue runs again.
        suspended = false;
    }

    private void stopAndBroadcastDelayed() {
        // Stops now, then stops again after 1000 ms on the main handler before clearing suspended
        // and telling SleepTimer the song ended. onCompletion clears suspended before that delay
        // elapses.
        restart();

        ThreadUtils.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                restart();
                suspended = false;
                SleepTimer.getInstance().onSongEnded(service);
            }
        }, 1000);
    }
}
