/*
 * Drives the music service along a linear ladder of lifecycle states (uninitialised, stopped,
 * paused, preparing, playing), one rung per step, until a requested final state is reached. A
 * public request marks a change as in progress with an uptime timestamp and drops overlapping
 * requests. It then hands off to dispatchStateChange, which handles same-state requests specially
 * and otherwise walks the ladder through stepTowardsState and performStateChange. Each transition
 * calls into the shared MusicService and, when isRendererUpdated is true, into its renderer. The
 * paused-to-preparing step is asynchronous and finishes through nested renderer and resolver
 * callbacks. Results flow back as integer error codes, with 0 meaning success.
 */
package com.evdelin.mediarenderer.service;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.evdelin.app.BaseApplication;
import com.evdelin.queue2.QueueItem;
import com.evdelin.accounts.BookmarkManager;
import com.evdelin.accounts.PlaybackStates;
import com.evdelin.mediarenderer.playback2.RendererBase;
import com.evdelin.util2.Callbacks;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.ThreadUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Music service lifecycle state machine that moves the service and its renderer one state at a time
 * towards a requested final state.
 */
class PlaybackStateMachine {
    private final static String logTag = "e";
    private final static boolean debugLogging = BaseApplication.isDebugBuild();

    private MusicService musicService;

    /**
     * Set from SystemClock.uptimeMillis() when a request starts, and set back to 0 by the
     * request's completion callback or by the watchdog thread.
     */
    private long stateChangeStartedMs = 0;      // If 0 no change is in progress.
    /**
     * Static, so every instance shares it. Each combined lifecycle-and-renderer request replaces
     * it with a fresh single-count latch, which the completion callback counts down to release
     * that request's watchdog thread.
     */
    private static CountDownLatch stateChangeLatch;
    private MusicServiceState musicServiceState = MusicServiceState.MSS_UNITIALISED;
    /**
     * Only checked when a new request arrives while another is marked in progress; it does not
     * interrupt the running chain.
     */
    private long stateChangeTimeoutMs = 10000;  // Timeout applies to the whole chain of state transitions, not individual ones

    /**
     * The transition methods that null-check the service return 1 or report failure while it is
     * unset.
     */
    public void setMusicService(MusicService musicService) {
        this.musicService = musicService;
    }

    public void clearMusicService() {
        musicService = null;
    }

    /**
     * Exposes the current state.
     */
    MusicServiceState getMusicServiceState() {
        return musicServiceState;
    }

    /**
     * This class defines the music service states and the state transitions that might occur.
     */
    enum MusicServiceState {
        /**
         * The values define the ladder order. nextStateToward steps by plus or minus one, so the
         * values must stay contiguous from 0, with adjacent values meaning adjacent states.
         */
        MSS_UNITIALISED(0),
        MSS_STOPPED(1),
        MSS_PAUSED(2),
        MSS_PREPARING(3),
        MSS_PLAYING(4);

        private final int stateValue;

        MusicServiceState(int i) {
            this.stateValue = i;
        }

        /**
         * Any value outside 0..4 throws IllegalStateException. nextStateToward never passes one,
         * because it only steps between two valid values.
         */
        static MusicServiceState fromValue(int value) {
            switch (value) {
                case 0:
                    return MSS_UNITIALISED;
                case 1:
                    return MSS_STOPPED;
                case 2:
                    return MSS_PAUSED;
                case 3:
                    return MSS_PREPARING;
                case 4:
                    return MSS_PLAYING;
            }
            throw new IllegalStateException();
        }

        int getStateValue() {
            return stateValue;
        }

        /**
         * Returns the next state to move towards the given target [final] state.
         */
        static MusicServiceState nextStateToward(MusicServiceState current, MusicServiceState finalState) {
            // Worked cases: from MSS_STOPPED (1) toward MSS_PLAYING (4) the result is MSS_PAUSED
            // (2). From MSS_PLAYING (4) toward MSS_UNITIALISED (0) the result is MSS_PREPARING
            // (3). Equal values return current unchanged.
            final MusicServiceState result;
            if (current.getStateValue() == finalState.getStateValue()) {
                result = current;
            } else if (current.getStateValue() < finalState.getStateValue()) {
                result = MusicServiceState.fromValue(current.getStateValue() + 1);
            } else {
                result = MusicServiceState.fromValue(current.getStateValue() - 1);
            }
            return result;
        }
    }

    /**
     * errorCode 0 means success. isRendererUpdated reports whether the renderer was driven, and
     * some paths report false even when the request asked for renderer updates.
     */
    interface StateChangeCallback {
        void onResult(int errorCode, boolean isRendererUpdated);
    }

    // Callback for the state machine to return status to the caller.
    interface LifecycleCallback {
        void onResult(int errorCode, MusicServiceState newState);
    }

    /**
     * dispatchStateChange uses this when a caller passes null, so the code below can call onResult
     * without null checks.
     */
    private final LifecycleCallback noOpCallback = new LifecycleCallback() {
        @Override
        public void onResult(int errorCode, MusicServiceState newState) { }
    };

    /**
     * Creates the media player and transitions to the stopped state.
     */
    private int initialiseToStopped(boolean isRendererUpdated) {
        if (debugLogging) Logger2.verbose(logTag, "    creating media player");

        // With no service attached, this returns 1 and leaves the state unchanged, which ends the
        // step chain in stepTowardsState.
        if (musicService == null) {
            BaseApplication.showMessage("error (6847374)");
            return 1;
        }

        // The player is created before the state is set to stopped; later transitions call
        // getPlayback() on the result.
        musicService.createPlayback();

        musicServiceState = MusicServiceState.MSS_STOPPED;
        logStateNow(isRendererUpdated);
        return 0;
    }

    /**
     * Transitions to the paused state.
     */
    private int transitionStoppedToPaused(boolean isRendererUpdated) {
        if (debugLogging) Logger2.verbose(logTag, "    activating session");
        musicService.ensureSessionActive();

        if (debugLogging) Logger2.verbose(logTag, "    setting playback state and actions");
        // This runs after the session is activated, and the state becomes paused afterwards. The
        // method always returns 0.
        musicService.refreshMetadataAndState();

        musicServiceState = MusicServiceState.MSS_PAUSED;
        logStateNow(isRendererUpdated);
        return 0;
    }

    /**
     * Transitions to the preparing state and then prepares the media player.
     */
    private void transitionPausedToPreparing(final boolean isRendererUpdated, final StateChangeCallback callback) {
        if (debugLogging) Logger2.verbose(logTag, "    requesting audio focus");
        // Gate for entering preparing: when isPlaying() returns false, error 300 is reported and
        // the state stays paused, so stepTowardsState stops the walk there.
        if (!musicService.isPlaying()) {
            if (debugLogging) Logger2.verbose(logTag, "      requesting audio focus failed. No state transition.");
            callback.onResult(300, false);
            return;
        }

        if (debugLogging) Logger2.verbose(logTag, "    calling startService so the music service doesn't go away");
        musicService.startServiceIfRequired2();

        // The state becomes preparing before the asynchronous prepare starts, so it is already
        // visible while renderer callbacks are still pending.
        musicServiceState = MusicServiceState.MSS_PREPARING;
        logStateNow(isRendererUpdated);
        prepareMediaPlayer(isRendererUpdated, callback);
    }

    private void prepareMediaPlayer(final boolean isRendererUpdated, final StateChangeCallback callback) {
        // Lifecycle-only changes skip the renderer and succeed at once, reporting false for
        // isRendererUpdated.
        if (!isRendererUpdated) {
            callback.onResult(0, false);
            return;
        }

        // Only logs; a prepare that runs outside a tracked request still goes ahead.
        if (stateChangeStartedMs == 0) {
            Logger2.warn(logTag, "doPrepare called when mLastStateChangeStarted==0");
        }

        Logger2.verbose(logTag, "calling getMediaPlayer().prepareDevice()");
        // The chain continues only when the renderer calls onComplete or onFailure on this
        // callback; until then, the caller's callback stays pending.
        musicService.getPlayback().setCompletionCallback(new RendererBase.Callback() {
                @Override
                public void onComplete() {
                    if (debugLogging) Logger2.verbose(logTag, "getMediaPlayer().prepareDevice().onComplete()");

                    if (musicService == null) {
                        BaseApplication.assertFail();
                        return;
                    }

                    // Having no now-playing item counts as success with the renderer not updated,
                    // so the walk continues to playing without loading any media.
                    final QueueItem currentTrack = musicService.getNowPlayingItem();
                    if (currentTrack == null) {
                        callback.onResult(0, false);
                        return;
                    }

                    if (debugLogging) Logger2.verbose(logTag, "calling selectPlayableResource()");
                    // Despite its name, onFailure receives every result of resource resolution;
                    // errorCode 0 means a playable resource was found.
                    selectPlayableResource2(currentTrack, new Callbacks.ErrorCallback() {
                        @Override
                        public void onFailure(int errorCode, String reason) {
                            if (debugLogging) Logger2.verbose(logTag, "selectPlayableResource().onComplete()");

                            if (musicService == null) {
                                BaseApplication.assertFail();
                                return;
                            }

                            if (errorCode == 0) {
                                final long bookmarkMs = BookmarkManager.getBookmarkPosition(musicService.getApplicationContext(), currentTrack.getTrack());
                                // A negative bookmark is clamped to 0. For example, -1 starts at 0
                                // ms, while 90000 resumes 90 seconds in.
                                final long startPositionMs = Math.max(0, bookmarkMs);

                                if (debugLogging) Logger2.verbose(logTag, "calling getMediaPlayer().prepareTrack()");
                                musicService.getPlayback().loadMediaAt(currentTrack, startPositionMs, new RendererBase.Callback() {
                                    @Override
                                    public void onComplete() {
                                        if (debugLogging) Logger2.verbose(logTag, "getMediaPlayer().prepareTrack().onComplete()");
                                        // If the state changed while the media was loading, it is
                                        // forced back to preparing, so the next step (preparing to
                                        // playing) is a valid pair in performStateChange.
                                        if (musicServiceState != MusicServiceState.MSS_PREPARING) {
                                            if (debugLogging) Logger2.warn(logTag, "   mMusicServiceState = " + musicServiceState.name() + " expected " + MusicServiceState.MSS_PREPARING.name());
                                            if (debugLogging) Logger2.warn(logTag, "   Forcing state change to " + MusicServiceState.MSS_PREPARING.name());
                                            musicServiceState = MusicServiceState.MSS_PREPARING;
                                            logStateNow(isRendererUpdated);
                                        }

                                        // Success returns the original isRendererUpdated, so the
                                        // walk toward playing keeps driving the renderer.
                                        callback.onResult(0, isRendererUpdated);
                                    }

                                    @Override
                                    public void onFailure(String errorMessage) {
                                        if (debugLogging) Logger2.verbose(logTag, "getMediaPlayer().prepareTrack().onError()");
                                        if (debugLogging) Logger2.debug(logTag, "    error from getMediaPlayer().prepareTrack(): " + errorMessage);
                                        if (debugLogging) Logger2.debug(logTag, "       moving back to stopped lifecycle state");

                                        // With the service gone there is nothing to unwind, so
                                        // failure is reported straight away.
                                        if (musicService == null) {
                                            callback.onResult(1, false);
                                            return;
                                        }

                                        // The renderer's message is shown on the session before
                                        // the lifecycle unwinds to stopped.
                                        musicService.updatePlaybackStateCompat(errorMessage, 1500, -1);

                                        // Unwinds with a lifecycle-only dispatch, so the renderer
                                        // is not called again. Error 1 always reaches the caller,
                                        // whatever result the unwind gives.
                                        dispatchStateChange(MusicServiceState.MSS_STOPPED, false, new LifecycleCallback() {
                                            @Override
                                            public void onResult(int errorCode, MusicServiceState newState) {
                                                callback.onResult(1, isRendererUpdated);
                                            }
                                        });
                                    }
                                });
                            } else {
                                if (debugLogging) Logger2.verbose(logTag, "    current track is not playable...move back to paused state");
                                // The resource could not be resolved, so the state drops to paused
                                // without touching the renderer (stop is false, so the service is
                                // not scheduled to stop). The resolver's own error code is
                                // reported, and then its reason is shown on the session.
                                transitionToPaused(false, false, MusicServiceState.MSS_PAUSED);
                                callback.onResult(errorCode, false);
                                musicService.updatePlaybackStateCompat(reason, 0, -1);
                            }
                        }
                    });
                }

                @Override
                public void onFailure(String errorMessage) {
                    if (debugLogging) Logger2.verbose(logTag, "getMediaPlayer().prepareDevice().onError()");
                    if (debugLogging) Logger2.debug(logTag, "    error from getMediaPlayer().prepareDevice(): " + errorMessage);
                    if (debugLogging) Logger2.debug(logTag, "       moving back to stopped lifecycle state");

                    // Same unwind as a load failure, but the session update is skipped when no
                    // service is attached.
                    if (musicService != null) {
                        musicService.updatePlaybackStateCompat(errorMessage, 0, -1);
                    }

                    dispatchStateChange(MusicServiceState.MSS_STOPPED, false, new LifecycleCallback() {
                        @Override
                        public void onResult(int errorCode, MusicServiceState newState) {
                            callback.onResult(1, isRendererUpdated);
                        }
                    });
                }
            }
        );
    }

    private void selectPlayableResource2(QueueItem currentTrack, Callbacks.ErrorCallback callback) {
        // A null track fails with code 1, and debug builds add the reason to the message.
        if (currentTrack == null) {
            String message = "Cannot play song";
            final int errorCode = 1;
            if (BaseApplication.isDebugBuild()) message += ": No currently selected track";
            callback.onFailure(errorCode, message);
            return;
        }

        if (musicService == null) {
            BaseApplication.assertFail();
            String message = "Music service not available (48953)";
            callback.onFailure(1, message);
            return;
        }

        if (debugLogging) Logger2.verbose(logTag, "calling selectPlayableResource()" +

                ": track=" + currentTrack.getTrack().getInternalId());

        // The resolver receives the caller's callback directly, so its errorCode and reason pass
        // through unchanged.
        musicService.resolveResource(currentTrack, callback);
    }

    /**
     * Synchronous last step of a walk to playing. It hands the current item to the renderer when
     * isRendererUpdated is true, calls pausePlayback on the service, and then sets the state to
     * playing.
     */
    private int transitionPreparingToPlaying(final boolean isRendererUpdated) {

        if (musicService == null) {
            BaseApplication.assertFail();
            return 1;
        }

        final QueueItem currentTrack = musicService.getNowPlayingItem();
        // A missing track only fails when the renderer is being driven; with isRendererUpdated
        // false, setQueueItem is skipped and the step still succeeds. The fallback to paused does
        // not touch the renderer.
        if (currentTrack == null && isRendererUpdated) {
            if (debugLogging) Logger2.verbose(logTag, "    no current track...move back to paused state but not updating media player");
            transitionToPaused(false, true, MusicServiceState.MSS_PAUSED);
            return 1;
        }

        if (isRendererUpdated) {
            if (debugLogging) Logger2.verbose(logTag, "    playing track on media player");
            musicService.getPlayback().setQueueItem(currentTrack);
        } else {
            if (debugLogging) Logger2.verbose(logTag, "    NOT playing track on media player");
        }

        if (debugLogging) Logger2.verbose(logTag, "    registering noisy handler");
        musicService.pausePlayback();

        musicServiceState = MusicServiceState.MSS_PLAYING;
        logStateNow(isRendererUpdated);
        return 0;
    }

    /**
     * Re-enters the preparing state and then prepares and plays the current track again.
     */
    private void transitionToPlaying(final boolean isRendererUpdated, final StateChangeCallback callback) {
        // With no service attached, this returns without invoking the callback.
        if (musicService == null) {
            BaseApplication.assertFail();
            return;
        }

        // Verify state is ok
        final QueueItem queueItem = musicService.getNowPlayingItem();
        if (queueItem == null) {
            if (debugLogging) Logger2.verbose(logTag, "    no current track...move back to paused state without updating media player");
            transitionToPaused(false, true, MusicServiceState.MSS_PAUSED);      // Don't update player since it's not prepared
            callback.onResult(1, isRendererUpdated);
            return;
        }

        // Playing-to-playing restarts playback: the state is moved back to preparing so that
        // prepareThenPlay can prepare the track again and then step to playing.
        transitionPlayingToPreparing(isRendererUpdated);
        prepareThenPlay(isRendererUpdated, callback);
    }

    /**
     * Prepare runs first. On success, dispatchStateChange walks from preparing to playing, which
     * is a single synchronous step. An error from either stage reaches the caller with its
     * original code.
     */
    private void prepareThenPlay(final boolean isRendererUpdated, final StateChangeCallback callback) {
        prepareMediaPlayer(isRendererUpdated, new StateChangeCallback() {
            @Override
            public void onResult(int errorCode, boolean isRendererUpdated) {
                if (errorCode == 0) {
                    dispatchStateChange(MusicServiceState.MSS_PLAYING, isRendererUpdated, new LifecycleCallback() {
                        @Override
                        public void onResult(int errorCode, MusicServiceState newState) {
                            callback.onResult(errorCode, isRendererUpdated);
                        }
                    });
                } else {
                    callback.onResult(errorCode, isRendererUpdated);
                }
            }
        });
    }

    /**
     * Only relabels the state; neither the renderer nor the service is called.
     */
    private int transitionPlayingToPreparing(final boolean isRendererUpdated) {
        musicServiceState = MusicServiceState.MSS_PREPARING;
        logStateNow(isRendererUpdated);
        return 0;
    }

    /*
     * Switch to MSS_PAUSED when currently in MSS_PREPARING or MSS_PLAYING state.
     */
    private int transitionToPaused(boolean isRendererUpdated, boolean stop, MusicServiceState finalState) {
        if (musicService == null) {
            BaseApplication.assertFail();
            return 1;
        }

        // When driving the renderer, prepare2 is called and then applyFlags; when not, both are
        // skipped and only the service-side steps below run.
        if (isRendererUpdated) {
            if (debugLogging) Logger2.verbose(logTag, "    cancelling media player preparing");
            musicService.getPlayback().prepare2();

            // isStopping is true only when the walk ends below paused. For example, a final state
            // of MSS_STOPPED (1) < MSS_PAUSED (2) gives true, while a final state of MSS_PAUSED
            // gives false.
            final boolean isStopping = (finalState.getStateValue() < MusicServiceState.MSS_PAUSED.getStateValue());
            if (debugLogging) Logger2.verbose(logTag, "    pausing media player: isStopping=" + isStopping);
            boolean paused = musicService.getPlayback().applyFlags(true, isStopping);
            // If applyFlags returns false, a lifecycle-only walk to stopped is dispatched with no
            // callback, and 1 is returned to end the outer chain. The state is still preparing at
            // this point, so that walk passes through paused before reaching stopped.
            if (!paused) {
                if (debugLogging) Logger2.verbose(logTag, "    pausing failed. reverting to stopped state.");
                dispatchStateChange(MusicServiceState.MSS_STOPPED, false, null);
                return 1;
            }
        } else {
            if (debugLogging) Logger2.verbose(logTag, "    NOT cancelling media player preparing");

            if (debugLogging) Logger2.verbose(logTag, "    NOT pausing media player");
        }

        if (debugLogging) Logger2.verbose(logTag, "    unregistering noisy handler");

        // The service's stopPlayback and then startPlayback are called in this order before the
        // state becomes paused.
        musicService.stopPlayback();

        if (debugLogging) Logger2.verbose(logTag, "    abandoning audio focus : entering paused state");

        musicService.startPlayback();
        musicServiceState = MusicServiceState.MSS_PAUSED;
        logStateNow(isRendererUpdated);

        // stop is true on the preparing-to-paused path, which schedules the service to stop. The
        // unresolvable-resource and missing-track fallbacks pass their own values.
        if (stop) {
            if (debugLogging) Logger2.verbose(logTag, "    calling scheduleStopServiceIfRequired so the music service can go away");
            musicService.scheduleStopServiceIfRequired2();
        }

        return 0;
    }

    /**
     * Transitions to the stopped state.
     */
    private int transitionPausedToStopped(boolean isRendererUpdated) {
        if (musicService == null) {
            BaseApplication.assertFail();
            return 1;
        }

        // Uses stop(true) here, whereas the stopped-to-stopped refresh in stopPlayerForState uses
        // stop(false).
        if (isRendererUpdated) {
            if (debugLogging) Logger2.verbose(logTag, "    stopping media player");
            musicService.getPlayback().stop(true);
        } else {
            if (debugLogging) Logger2.verbose(logTag, "    NOT stopping media player");
        }

        if (debugLogging) Logger2.verbose(logTag, "    deactivating session");
        // The session is deactivated before the metadata and state are refreshed, so the refresh
        // reflects the inactive session.
        musicService.deactivateSession();

        if (debugLogging) Logger2.verbose(logTag, "    abandoning audio focus - entering stopped state");

        musicService.startPlayback();

        if (debugLogging) Logger2.verbose(logTag, "    setting playback state and actions");
        musicService.refreshMetadataAndState();

        musicServiceState = MusicServiceState.MSS_STOPPED;
        logStateNow(isRendererUpdated);
        return 0;
    }

    /**
     * Paused-to-paused request: pause flags are applied again (not stopping) when a renderer
     * exists and isRendererUpdated is true. The state is unchanged, and a missing renderer still
     * returns 0.
     */
    private int pausePlayerForState(boolean isRendererUpdated) {
        if (musicService == null) {
            BaseApplication.assertFail();
            return 1;
        }

        // Apply flags to media player
        if (musicService.getPlayback() != null) {
            if (isRendererUpdated) {
                if (debugLogging) Logger2.verbose(logTag, "    pausing media player");
                musicService.getPlayback().applyFlags(true, false);
            } else {
                if (debugLogging) Logger2.verbose(logTag, "    NOT pausing media player");
            }
        }

        logStateNow(isRendererUpdated);
        return 0;
    }

    /**
     * Cleans up the media player and transitions to the uninitialised state.
     */
    private int transitionStoppedToUninitialised(boolean isRendererUpdated) {
        if (musicService == null) {
            BaseApplication.assertFail();
            return 1;
        }

        if (debugLogging) Logger2.verbose(logTag, "    cleaning up media player");
        // The player is released before the state is set to uninitialised; a later walk upward
        // creates a new one in initialiseToStopped.
        musicService.releasePlayback();

        musicServiceState = MusicServiceState.MSS_UNITIALISED;
        logStateNow(isRendererUpdated);
        return 0;
    }

    /**
     * Stopped-to-stopped request: stop(false) is applied again when a renderer exists and
     * isRendererUpdated is true. The state is unchanged, and 0 is returned even without a
     * renderer.
     */
    private int stopPlayerForState(boolean isRendererUpdated) {
        if (musicService == null) {
            BaseApplication.assertFail();
            return 1;
        }

        // Apply flags to media player
        if (musicService.getPlayback() != null) {
            if (isRendererUpdated) {
                if (debugLogging) Logger2.verbose(logTag, "    stopping media player");
                musicService.getPlayback().stop(false);
            } else {
                if (debugLogging) Logger2.verbose(logTag, "    NOT stopping media player");
            }
        }

        logStateNow(isRendererUpdated);
        return 0;
    }

    /**
     * Returns true if we are currently handling a state change.
     */
    boolean isStateChangeInProgress() {
        // True from the start of a tracked request until its completion callback, the watchdog, or
        // clearStateChangeTimestamp sets the timestamp back to 0.
        return (stateChangeStartedMs != 0);
    }

    /**
     * Clears the in-progress marker without calling any callback or counting down the latch.
     */
    void clearStateChangeTimestamp() {
        stateChangeStartedMs = 0;
    }

    /**
     * Requests lifecycle and media player flags state change.
     */
    void requestLifecycleAndMediaPlayerStateChange2(final MusicServiceState finalState, final LifecycleCallback callback) {
        if (PlaybackStateMachine.debugLogging) Logger2.verbose(logTag, "### requestLifecycleAndMediaPlayerStateChange(): finalState=" + finalState.name());

        // While a change is running, a new request is dropped and its callback is never called. If
        // the running change started more than stateChangeTimeoutMs ago, the marker is cleared,
        // but this request is still dropped, so a later request is needed. Example: started at
        // 5000 ms, a request at 16000 ms gives 11000 > 10000, so the marker is reset.
        if (isStateChangeInProgress()) {
            final boolean isTimedOut = (SystemClock.uptimeMillis() - stateChangeStartedMs) > stateChangeTimeoutMs;
            if (isTimedOut) {
                stateChangeStartedMs = 0;
                Logger2.error(logTag, "Request to change state while still transitioning! Resetting lastStateChange timestamp.");
            } else {
                Logger2.error(logTag, "Request to change state while still transitioning! Ignoring.");
            }
            return;
        }
        BaseApplication.assertCondition(stateChangeStartedMs == 0);
        stateChangeStartedMs = SystemClock.uptimeMillis();

        String logMessage = "STATE CHANGE: ";
        // In release builds, the marker text stays as the bare prefix without the state names.
        if (PlaybackStateMachine.debugLogging) logMessage += getMusicServiceState().name() + " > " + finalState.name();
        logStateChangeStart(logMessage);

        // Watchdog: a separate thread waits up to 20 seconds on the latch. If the wait expires,
        // the marker is cleared and the caller's callback runs with error 5, posted to the main
        // thread.
        PlaybackStateMachine.stateChangeLatch = new CountDownLatch(1);
        final String finalLogMessage = logMessage;
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BaseApplication.isDebugBuild();
                    if (PlaybackStateMachine.stateChangeLatch.await(20, TimeUnit.SECONDS)) {
                        if (PlaybackStateMachine.debugLogging) Logger2.verbose(logTag, "  state change occurred within allowed time");
                    } else {
                        if (PlaybackStateMachine.debugLogging) Logger2.verbose(logTag, "  state change timed out");
                        executeErrorCallbackOnUiThread(5);
                    }
                } catch (InterruptedException e) {
                    if (PlaybackStateMachine.debugLogging) Logger2.verbose(logTag, "  state change exception: " + e);
                    // If the wait is interrupted, error 1 is reported through the same main-thread
                    // path.
                    executeErrorCallbackOnUiThread(1);
                }
            }

            private void executeErrorCallbackOnUiThread(final int errorCode) {
                // Posting to the main looper keeps the callback and the field write on the thread
                // that dispatchStateChange asserts.
                Handler handler = new Handler(Looper.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (PlaybackStateMachine.debugLogging) Logger2.error(logTag, "### executeErrorCallbackOnUiThread => zeroing mLastStateChangeStarted from " + stateChangeStartedMs);
                        stateChangeStartedMs = 0;
                        if (callback != null) callback.onResult(errorCode, musicServiceState);
                        logStateChangeEnd(finalLogMessage);
                    }
                } ;
                handler.post(myRunnable);
            }

        })).start();

        LifecycleCallback internalCallback = new LifecycleCallback() {
            @Override
            public void onResult(int errorCode, MusicServiceState newState) {
                // The latch is counted down first, so the waiting watchdog thread finishes without
                // reporting a timeout.
                PlaybackStateMachine.stateChangeLatch.countDown();

                if (PlaybackStateMachine.debugLogging) Logger2.verbose(logTag, "### internalCallback => zeroing mLastStateChangeStarted from " + stateChangeStartedMs);
                stateChangeStartedMs = 0;

                if (callback != null) callback.onResult(errorCode, newState);
                logStateChangeEnd(finalLogMessage);
            }
        };

        if (PlaybackStateMachine.debugLogging) Logger2.verbose(logTag, "   calling requestStateChange at " + stateChangeStartedMs);
        // isRendererUpdated is true here, so each transition in the walk also drives the renderer.
        dispatchStateChange(finalState, true, internalCallback);
    }

    /**
     * Requests lifecycle only state change.
     */
    void requestLifecycleStateChange2(final MusicServiceState finalState, final LifecycleCallback callback) {
        if (PlaybackStateMachine.debugLogging) Logger2.info(logTag, "## requestLifecycleStateChange(): from " + musicServiceState.name() + " to " + finalState.name());

        if (isStateChangeInProgress()) {
            final boolean isTimedOut = (SystemClock.uptimeMillis() - stateChangeStartedMs) > stateChangeTimeoutMs;
            if (isTimedOut) {
                // Unlike the combined request, reaching the timeout here also triggers an
                // assertion failure before the marker is cleared.
                BaseApplication.assertFail();
                stateChangeStartedMs = 0;
                Logger2.error(logTag, "Request to change state while still transitioning! Resetting lastStateChange timestamp.");
            } else {
                Logger2.error(logTag, "Request to change state while still transitioning! Ignoring.");
            }
            return;
        }
        BaseApplication.assertCondition(stateChangeStartedMs == 0);
        stateChangeStartedMs = SystemClock.uptimeMillis();

        if (PlaybackStateMachine.debugLogging) Logger2.info(logTag, "    calling requestStateChange() at " + stateChangeStartedMs);

        // Lifecycle-only: no watchdog thread and no renderer log markers, and each transition runs
        // with isRendererUpdated false.
        dispatchStateChange(finalState, false, new LifecycleCallback() {
            @Override
            public void onResult(int errorCode, MusicServiceState newState) {
                if (PlaybackStateMachine.debugLogging) Logger2.info(logTag, "## zeroing mLastStateChangeStarted from " + stateChangeStartedMs);
                stateChangeStartedMs = 0;

                if (callback != null) callback.onResult(errorCode, newState);
            }
        });
    }

    private void dispatchStateChange(final MusicServiceState finalState, final boolean isRendererUpdated, final LifecycleCallback callback) {
        if (debugLogging) Logger2.verbose(logTag, "REQUEST STATE CHANGE FROM " + musicServiceState + " TO " + finalState);
        // Must run on the main thread; every state field is read and written here and in the
        // callbacks without any locking.
        ThreadUtils.assertMainThread();

        final LifecycleCallback finalCallback = (callback != null) ? callback : noOpCallback;
        // Same-state requests for playing, stopped and paused still do work rather than returning
        // at once: playing re-prepares the current track, while stopped and paused apply their
        // stop or pause again.
        if (musicServiceState == MusicServiceState.MSS_PLAYING && finalState == MusicServiceState.MSS_PLAYING) {
            transitionToPlaying(isRendererUpdated, new StateChangeCallback() {
                @Override
                public void onResult(int errorCode, boolean isRendererUpdated) {
                    finalCallback.onResult(errorCode, musicServiceState);
                }
            });
            return;
        }

        if (musicServiceState == MusicServiceState.MSS_STOPPED && finalState == MusicServiceState.MSS_STOPPED) {
            final int errorCode = stopPlayerForState(isRendererUpdated);
            finalCallback.onResult(errorCode, musicServiceState);
            return;
        }

        if (musicServiceState == MusicServiceState.MSS_PAUSED && finalState == MusicServiceState.MSS_PAUSED) {
            final int errorCode = pausePlayerForState(isRendererUpdated);
            finalCallback.onResult(errorCode, musicServiceState);
            return;
        }

        // The remaining same-state cases (uninitialised and preparing) succeed with no work.
        if (musicServiceState == finalState) {
            finalCallback.onResult(0, musicServiceState);
            return;
        }

        // Caps the walk at 10 steps; the longest ladder walk, from uninitialised to playing, needs
        // only 4.
        stepTowardsState(finalState, 10, isRendererUpdated, finalCallback);
    }

    private void stepTowardsState(final MusicServiceState finalState, final int maxNumTransitions, final boolean isRendererUpdated, final LifecycleCallback callback) {
        // Debug builds throw here, while release builds report error 1 with the current state.
        if (maxNumTransitions <= 0) {
            if (BaseApplication.isDebugBuild()) throw new IllegalStateException("too much recursion");
            callback.onResult(1, musicServiceState);
            return;
        }

        final MusicServiceState nextState = MusicServiceState.nextStateToward(musicServiceState, finalState);
        // The next step is started from inside the callback, so an asynchronous step (paused to
        // preparing) resumes the walk when the renderer completes, and synchronous steps recurse
        // on the same stack.
        performStateChange(nextState, isRendererUpdated, new StateChangeCallback() {
            @Override
            public void onResult(int errorCode, boolean isRendererUpdated) {
                if (errorCode != 0) {
                    if (debugLogging) Logger2.verbose(logTag, "non-success. mMusicServiceState=" + musicServiceState + ", finalState=" + finalState);
                    callback.onResult(errorCode, musicServiceState);
                    return;
                }

                // The walk ends as soon as the state matches the target. Because each step changes
                // the state, a walk between distinct states always moves.
                if (musicServiceState == finalState) {
                    callback.onResult(0, musicServiceState);
                    return;
                }

                stepTowardsState(finalState, maxNumTransitions - 1, isRendererUpdated, callback);
            }
        }, finalState);
    }

    /**
     * Maps each (current, next) pair to one transition method. Only the adjacent moves listed here
     * are accepted; any other pair logs an error and reports error 1. finalState is used only on
     * the preparing-to-paused move, to decide whether the renderer pauses or stops.
     */
    private void performStateChange(final MusicServiceState nextState, final boolean isRendererUpdated, final StateChangeCallback callback, final MusicServiceState finalState) {
        if (debugLogging) Logger2.verbose(logTag, "  PERFORMING STATE CHANGE FROM " + musicServiceState + " TO " + nextState);

        if (musicServiceState == MusicServiceState.MSS_UNITIALISED) {
            if (nextState == MusicServiceState.MSS_STOPPED) {
                callback.onResult(initialiseToStopped(isRendererUpdated), isRendererUpdated);
                return;
            }

        } else if (musicServiceState == MusicServiceState.MSS_STOPPED) {
            if (nextState == MusicServiceState.MSS_UNITIALISED) {
                callback.onResult(transitionStoppedToUninitialised(isRendererUpdated), isRendererUpdated);
                return;

            } else if (nextState == MusicServiceState.MSS_PAUSED) {
                callback.onResult(transitionStoppedToPaused(isRendererUpdated), isRendererUpdated);
                return;
            }

        } else if (musicServiceState == MusicServiceState.MSS_PAUSED) {
            if (nextState == MusicServiceState.MSS_STOPPED) {
                callback.onResult(transitionPausedToStopped(isRendererUpdated), isRendererUpdated);
                return;

            } else if (nextState == MusicServiceState.MSS_PREPARING) {
                // The only asynchronous step: the callback fires later from the renderer chain, or
                // immediately on the isPlaying gate or when the renderer is not driven.
                transitionPausedToPreparing(isRendererUpdated, new StateChangeCallback() {
                    @Override
                    public void onResult(int errorCode, boolean isRendererUpdated) {
                        callback.onResult(errorCode, isRendererUpdated);
                    }
                });
                return;
            }

        } else if (musicServiceState == MusicServiceState.MSS_PREPARING) {
            if (nextState == MusicServiceState.MSS_PLAYING) {
                callback.onResult(transitionPreparingToPlaying(isRendererUpdated), isRendererUpdated);
                return;

            } else if (nextState == MusicServiceState.MSS_PAUSED) {
                // Preparing to paused always passes stop as true, so the service is scheduled to
                // stop even when the walk continues down to stopped.
                callback.onResult(transitionToPaused(isRendererUpdated, true, finalState), isRendererUpdated);
                return;
            }

        } else if (musicServiceState == MusicServiceState.MSS_PLAYING) {
            if (nextState == MusicServiceState.MSS_PREPARING) {
                callback.onResult(transitionPlayingToPreparing(isRendererUpdated), isRendererUpdated);
                return;
            }
        }

        Log.e(logTag, "Invalid state transition from: " + musicServiceState + " to " + nextState);
        callback.onResult(1, isRendererUpdated);
    }

    /**
     * The marker text goes to the renderer's setSource; nothing happens when there is no service
     * or no renderer.
     */
    private void logStateChangeStart(String logMessage) {
        if (musicService == null) {
            return;
        }

        RendererBase rendererBase = musicService.getPlayback();
        if (rendererBase == null) {
            return;
        }

        if (debugLogging) logMessage += " (start)";
        rendererBase.setSource(logMessage);
    }

    /**
     * The closing marker goes to the renderer's setNextUri, with the same silent skip when there
     * is no service or no renderer.
     */
    private void logStateChangeEnd(String logMessage) {
        if (musicService == null) {
            return;
        }

        RendererBase rendererBase = musicService.getPlayback();
        if (rendererBase == null) {
            return;
        }

        if (debugLogging) logMessage += " (end)";
        rendererBase.setNextUri(logMessage);
    }

    /**
     * Debug builds only. -999 marks a value that could not be read, and it is printed as NULL
     * instead of being passed to stateName.
     */
    private void logStateNow(boolean isRendererUpdated) {
        if (!debugLogging) {
            return;
        }

        int mediaPlayerStateNo = -999;
        int playbackStateNo = -999;
        if (musicService != null) {
            RendererBase rendererBase = musicService.getPlayback();
            if (rendererBase != null) {
                mediaPlayerStateNo = rendererBase.getProgress();
            }

            if (musicService.getMediaSession() != null && musicService.getMediaSession().getController() != null) {
                PlaybackStateCompat playbackStateCompat = musicService.getMediaSession().getController().getPlaybackState();
                if (playbackStateCompat != null) {
                    playbackStateNo = playbackStateCompat.getState();
                }
            }
        }

        String mediaPlayerStateName = mediaPlayerStateNo != -999 ? PlaybackStates.stateName(mediaPlayerStateNo) : "NULL";
        String playbackStateName = playbackStateNo != -999 ? PlaybackStates.stateName(playbackStateNo) : "NULL";

        final String logString = "  STATE IS NOW " + musicServiceState + " (Player State=" + mediaPlayerStateName + ", PlaybackStateCompat=" + playbackStateName + ", updateMediaPlayer=" + isRendererUpdated + ")";
        Logger2.verbose(logTag, logString);
    }

}
