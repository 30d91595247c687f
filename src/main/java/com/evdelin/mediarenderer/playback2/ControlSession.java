/*
 * Keeps a local picture of a UPnP renderer's transport state, current URI, track position and
 * volume, and passes each update to the RendererController. The renderer's AVTransport and
 * RenderingControl event callbacks store new values as pending fields. A one-second scheduled tick
 * takes those pending values under a shared lock and calls poll. poll issues GetTransportInfo,
 * GetPositionInfo, GetMediaInfo or GetVolume only for values that arrived by neither event nor
 * earlier poll and whose per-value deadline has passed. Each result goes through onInfoReceived,
 * which sets the next deadlines, switches between event and polling modes, and disconnects after
 * too many errors or a long idle time.
 */
package com.evdelin.mediarenderer.playback2;

import android.text.TextUtils;

import com.evdelin.app.BaseApplication;
import com.evdelin.queue2.QueueItem;
import com.evdelin.upnp.client.LastChangeReader;
import com.evdelin.upnp.service2.AvTransportService;
import com.evdelin.upnp.service2.DeviceServiceManager;
import com.evdelin.upnp.service2.RenderingControlDao;
import com.evdelin.upnp.util.UpnpUtils;
import com.evdelin.util2.Callbacks;
import com.evdelin.util2.Holders;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.ThreadUtils;

import java.net.URI;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.jupnp.support.avtransport.lastchange.AVTransportVariable;
import org.jupnp.support.lastchange.EventedValue;
import org.jupnp.support.model.Channel;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.renderingcontrol.lastchange.ChannelVolume;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlVariable;

/**
 * Start and stop calls and the play and pause hooks expect the main thread. The tick, the event
 * handlers, poll and disconnect run off it.
 */
public class ControlSession {
    public static final String TAG = Logger2.tagFor(ControlSession.class);
    public static final boolean DEBUG = BaseApplication.isDebugBuild();
    /**
     * Only poll reads this, as the idle timeout while paused; the other states use fixed timeouts.
     */
    private static long idleTimeoutMillis = (1000 * 60) * 10;// 10 minutes
    /** @noinspection WeakerAccess*/
    ScheduledFuture<?> monitorTask;
    private final DeviceServiceManager deviceServiceManager;
    private volatile String currentUri;
    // Deadline for the next expected TransportState event; -1 while polling
    private volatile long nextTransportStateTime = -1;
    /**
     * Wall-clock millis after which poll issues GetTransportInfo if no state is pending. soonerOf
     * only pulls it earlier, laterOf only pushes it later, and Long.MAX_VALUE means not due.
     */
    private volatile long nextTransportStateUpdateTime;
    // Deadline for the next expected CurrentUri event; -1 while polling
    private volatile long nextCurrentUriTime = -1;
    /**
     * Same scheme as the transport deadline, for GetPositionInfo.
     */
    private volatile long nextPositionUpdateTime;
    /**
     * Same scheme, for GetMediaInfo, or GetPositionInfo once the URI is known to come from
     * position info.
     */
    private volatile long nextCurrentUriUpdateTime;
    /**
     * Same scheme, for GetVolume; the constructor leaves it at Long.MAX_VALUE, so volume is not
     * polled until something brings it in.
     */
    private volatile long nextVolumeUpdateTime;
    /**
     * The last state accepted by onInfoReceived; it is compared with each new state to detect
     * changes.
     */
    private volatile TransportState transportState = TransportState.STOPPED;
    /**
     * Reset whenever the state or the URI changes. poll measures the idle timeout from it.
     */
    private volatile long lastStateChangeTime = System.currentTimeMillis();
    private RendererController controller;
    /**
     * monitorTick and onInfoReceived do nothing unless both flags are true. In debug builds the
     * main flag asserts the main thread and the cmd flag asserts a background thread.
     */
    private volatile boolean mainEventsEnabled = true;
    private volatile boolean cmdEventsEnabled = true;
    /**
     * Seconds used in event mode as the fallback poll interval; 19 here, 21 for the URI. The
     * poll-mode counterparts are 1 second.
     */
    private volatile int transportEventSec = 2 * 9 + 1;// 19 secs
    private volatile int transportPollSec = 1;
    private volatile int uriEventSec = 2 * 10 + 1;// 21 secs
    private volatile int uriPollSec = 1;
    /**
     * Position and volume have no event or poll mode split; these are their re-poll intervals
     * after a value arrives.
     */
    private volatile int positionSec = 2 * 11 + 1;// 23 secs
    private volatile int volumeSec = 2 * 13 + 1;//  27 secs
    /**
     * One counter shared by every action. Any success sets it to zero. Above 30, the failing
     * action's deadline is pushed later; above 200, poll disconnects.
     */
    private volatile int consecutiveErrors = 0;
    /**
     * Three states: null means not yet decided, true means the URI is read from GetPositionInfo's
     * track URI, and false means it is read from GetMediaInfo.
     */
    private Boolean uriFromPositionInfo = null;
    /**
     * When true and the state is PLAYING, GetPositionInfo also runs with each transport check, and
     * a position that stops moving is treated as STOPPED.
     */
    private boolean trackPlayingPosition = false;
    /**
     * Last position seen while PLAYING, and the time it last changed; -1 when not tracking. Used
     * for the stuck-position check in poll.
     */
    private long lastPlayingPosition = -1;
    private long lastPlayingPositionTime = -1;
    /**
     * Values handed in by event callbacks or the fetch methods. The next monitorTick passes them
     * to poll, then clears them whatever poll does. -1 or null means nothing pending.
     */
    private volatile TransportState pendingState = null;
    private volatile String pendingUri = null;
    private volatile long pendingPosition = -1;
    private volatile int pendingVolume = -1;
    /**
     * Held by both event handlers and by monitorTick, so an event never updates pending values
     * while a tick is reading or clearing them.
     */
    private final Object monitorLock = new Holders();
    /**
     * The task scheduled each second by startMonitor.
     */
    final Runnable monitorRunnable = new Runnable() {
        @Override
        @SuppressWarnings("Convert2MethodRef")
        public void run() {
            monitorTick();
        }
    };
    /**
     * A single thread, so ticks never overlap. Once shutdownMonitor has shut it down, startMonitor
     * returns without scheduling.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * AVTransport LastChange handler. It turns each event into pending state, URI and position
     * values and switches those values into event mode.
     */
    public final Callbacks.ResultCallback<LastChangeReader> avtCallback = new Callbacks.ResultCallback<LastChangeReader>() {
        @Override
        public void onError(int numMissed) {
            if (DEBUG) {
                Logger2.verbose("EVENTING", "mAvtServiceCallback.onEventsMissed(): numMissed=" + numMissed);
            }
            if (DEBUG) Logger2.verbose("EVENTING", "  need to get transportState, currentUri and trackPos");
            nextTransportStateUpdateTime = soonerOf(nextTransportStateUpdateTime, 1);
            nextCurrentUriUpdateTime = soonerOf(nextCurrentUriUpdateTime, 2);
            nextPositionUpdateTime = soonerOf(nextPositionUpdateTime, 3);
        }

        @Override
        public void onResult(LastChangeReader lastChangeReader) {
            if (lastChangeReader == null) return;

            synchronized (monitorLock) {
                handleUpdate(lastChangeReader);
            }
        }

        // The caller holds monitorLock. Exceptions are logged and swallowed, so one bad event does
        // not stop later ones.
        private void handleUpdate(LastChangeReader lastChangeReader) {
            if (DEBUG) Logger2.verbose("EVENTING", "mAvtServiceCallback.onUpdate()");
            if (DEBUG) ThreadUtils.assertNotMainThread();
            try {
                TransportState newTransportState = readTransportState(lastChangeReader);
                if (newTransportState != null) {
                    // A state event puts TransportState into event mode with no deadline.
                    // onInfoReceived later sets a deadline based on remaining time while playing.
                    pendingState = newTransportState;
                    if (!isTransportEventing()) {
                        if (DEBUG) Logger2.warn("EVENTINGMODE", "Recv event for TransportState: Entering event mode.");
                    }
                    if (DEBUG) Logger2.verbose("EVENTING", "Got TransportState event: setting next expected time=MAX");
                    nextTransportStateTime = Long.MAX_VALUE;
                }
                if (DEBUG) Logger2.debug("EVENTING", "  transportState=" + newTransportState);
                String newUri = readCurrentUri(lastChangeReader);
                if (DEBUG) Logger2.verbose("EVENTING", "  CurrentURI=" + newUri);
                if (newUri != null) {
                    // readUri has already filtered the URI. Only http-prefixed values, which
                    // include https, count as a valid event. Anything else forces the URI back to
                    // polling.
                    if (newUri.startsWith("http")) {
                        pendingUri = newUri;
                        if (!isUriEventing()) {
                            if (DEBUG) Logger2.warn("EVENTINGMODE", "Recv event for CurrentURI: Entering event mode.");
                        }
                        if (DEBUG) Logger2.verbose("EVENTING", "Got CurrentUri event: setting next expected time=MAX");
                        nextCurrentUriTime = Long.MAX_VALUE;
                    } else {
                        if (DEBUG) Logger2.warn("EVENTINGMODE", "Recv event for CurrentURI: URI is invalid...ignoring and reverting to polling mode");
                        nextCurrentUriTime = -1;
                    }
                }
                long pos = readPosition(lastChangeReader);
                // readPosition returns -1 when neither time variable gives a parsable position, so
                // a pending position is only replaced by a real one.
                if (pos != -1) {
                    pendingPosition = pos;
                }
                if (DEBUG) Logger2.debug("EVENTING", "  pos=" + pos);
            } catch (Exception ex) {
                Logger2.error("EVENTING", "AvtServiceCallback: " + ex.toString());
            }
        }
    };
    /**
     * Checked in this order by readUri; CurrentTrackURI is only used when AVTransportURI gives
     * nothing usable.
     */
    private final Class[] uriVariables = new Class[]{
            AVTransportVariable.AVTransportURI.class,
            AVTransportVariable.CurrentTrackURI.class
    };
    /**
     * RenderingControl LastChange handler; only the master-channel volume is taken from each
     * event.
     */
    public final Callbacks.ResultCallback<LastChangeReader> renderingControlCallback = new Callbacks.ResultCallback<LastChangeReader>() {
        @Override
        public void onError(int numMissed) {
            // Unlike the AVTransport handler, missed events here bring no volume poll forward.
            if (DEBUG) Logger2.verbose("EVENTING", "mRenderingControlServiceCallback.onEventsMissed(): numMissed=" + numMissed);
        }

        @Override
        public void onResult(LastChangeReader lastChangeReader) {
            if (lastChangeReader == null) return;
            synchronized (monitorLock) {
                handleUpdate(lastChangeReader);
            }
        }

        private void handleUpdate(LastChangeReader lastChangeReader) {
            if (DEBUG) Logger2.verbose("EVENTING", "mRenderingControlServiceCallback.onUpdate()");
            if (DEBUG) ThreadUtils.assertNotMainThread();
            try {
                int newVolume = readVolume(lastChangeReader);
                // readVolume returns -1 for a missing or non-master value, so only a real volume
                // becomes pending.
                if (newVolume >= 0) {
                    if (DEBUG) Logger2.verbose("EVENTING", "Got Volume event: vol=" + newVolume);
                    pendingVolume = newVolume;
                }
            } catch (Exception ex) {
                Logger2.error("EVENTING", "RcServiceCallback: " + ex.toString());
            }
        }
    };

    /**
     * State, position and URI are due at once, so the first tick polls all three. Volume waits
     * until refreshVolumeTime or a play or pause hook brings it in.
     */
    public ControlSession(RendererController controller, DeviceServiceManager deviceServiceManager) {
        this.controller = controller;
        this.deviceServiceManager = deviceServiceManager;
        long justNow = System.currentTimeMillis();
        nextTransportStateUpdateTime = justNow;
        nextPositionUpdateTime = justNow;
        nextCurrentUriUpdateTime = justNow;
        nextVolumeUpdateTime = Long.MAX_VALUE;
        ThreadUtils.assertMainThread();
    }

    /**
     * Shuts the scheduler down for good, so a later startMonitor does nothing. The scheduler is
     * only shut down if a tick was running; stopMonitor is the reversible form.
     */
    public void shutdownMonitor() {
        ThreadUtils.assertMainThread();
        if (monitorTask != null) {
            monitorTask.cancel(false);
            monitorTask = null;
            scheduler.shutdown();// cannot schedule after shutdown
        }
    }

    public TransportState getTransportState() {
        return transportState;
    }

    /**
     * Drops pending state, URI and position; a pending volume is kept for the next tick.
     */
    public void resetPending() {
        pendingState = null;
        pendingUri = null;
        pendingPosition = -1;       
    }

    /**
     * The main-thread half of the two switches checked by monitorTick and onInfoReceived.
     */
    public void disableMainEvents(String reason) {
        if (DEBUG) {
            Logger2.verbose(TAG, "disabling monitor event notifications (main): " + reason);
            ThreadUtils.assertMainThread();
        }
        mainEventsEnabled = false;
    }

    public void enableMainEvents(String reason) {
        if (DEBUG) {
            Logger2.verbose(TAG, "enabling monitor event notifications (main): " + reason);
            ThreadUtils.assertMainThread();
        }
        mainEventsEnabled = true;
    }

    /**
     * The background-thread half; a command can mute updates while it runs without touching the
     * main flag.
     */
    public void disableCmdEvents(String reason) {
        if (DEBUG) {
            Logger2.verbose(TAG, "disabling monitor event notifications (cmd): " + reason);
            ThreadUtils.assertNotMainThread();
        }
        cmdEventsEnabled = false;
    }

    public void enableCmdEvents(String reason) {
        if (DEBUG) {
            Logger2.verbose(TAG, "enabling monitor event notifications (cmd): " + reason);
            ThreadUtils.assertNotMainThread();
        }
        cmdEventsEnabled = true;
    }

    /**
     * After a play command, the state is polled at once. The URI lands at about two seconds from
     * now. Position lands between two and three seconds: if due at MAX, soonerOf gives now+3 and
     * laterOf keeps it; if due at now+1, laterOf pushes it to now+2. Volume moves at least two
     * seconds out. Clearing the last playing position restarts the stuck-position check.
     */
    public void onPlaySuccess() {
        if (DEBUG) Logger2.verbose(TAG, "onPlaySuccess()");
        ThreadUtils.assertMainThread();
        lastPlayingPositionTime = -1;
        lastPlayingPosition = -1;
        pendingUri = null;
        // Expect state/position/uri to be updated soon
        if (DEBUG) Logger2.verbose(TAG, "   expecting TransportState to be updated ASAP");
        nextTransportStateUpdateTime = soonerOf(nextTransportStateUpdateTime, 0);
        nextCurrentUriUpdateTime = soonerOf(nextCurrentUriUpdateTime, 2);
        nextPositionUpdateTime = soonerOf(nextPositionUpdateTime, 3);
        // allow 2 seconds for state to be updated
        nextPositionUpdateTime = laterOf(nextPositionUpdateTime, 2);
        nextCurrentUriUpdateTime = laterOf(nextCurrentUriUpdateTime, 2);
        nextVolumeUpdateTime = laterOf(nextVolumeUpdateTime, 2);

        // Restart monitor if it was previously shut down due to idle-timeout
        startMonitor();
    }

    /**
     * Same as play, except the URI deadline is only pushed later, never pulled in, and the
     * position window is exactly two seconds.
     */
    public void onPauseSuccess() {
        if (DEBUG) Logger2.verbose(TAG, "onPauseSuccess()");
        ThreadUtils.assertMainThread();
        if (DEBUG) Logger2.verbose(TAG, "   expecting TransportState to be updated ASAP");
        nextTransportStateUpdateTime = soonerOf(nextTransportStateUpdateTime, 0);
        nextPositionUpdateTime = soonerOf(nextPositionUpdateTime, 2);
        // allow 2 seconds for state to be updated
        nextPositionUpdateTime = laterOf(nextPositionUpdateTime, 2);
        nextCurrentUriUpdateTime = laterOf(nextCurrentUriUpdateTime, 2);
        nextVolumeUpdateTime = laterOf(nextVolumeUpdateTime, 2);

        // Restart monitor if it was previously shut down due to idle-timeout
        startMonitor();
    }

    /**
     * Drops pending state and position so the next tick cannot report them, then has position
     * polled at once and state within a second.
     */
    public void onStateInvalidated() {
        pendingState = null;
        pendingPosition = -1;
        nextTransportStateUpdateTime = soonerOf(nextTransportStateUpdateTime, 1);
        nextPositionUpdateTime = soonerOf(nextPositionUpdateTime, 0);
    }

    /**
     * Makes volume due now, only when the controller reports a valid volume range; otherwise the
     * deadline is left as it was.
     */
    public void refreshVolumeTime() {
        if (controller.isVolumeRangeValid()) {
            nextVolumeUpdateTime = System.currentTimeMillis();
        }
    }

    /**
     * Brings the volume poll to no later than three seconds from now; a nearer deadline is kept.
     */
    public void deferVolumeUpdate() {
        nextVolumeUpdateTime = soonerOf(nextVolumeUpdateTime, 3);
    }

    /**
     * Turns both switches back on and has state polled now and position within a second.
     */
    public void resumeMonitoring() {
    	// Expect state/position to be updated soon
    	nextTransportStateUpdateTime = soonerOf(nextTransportStateUpdateTime, 0);
    	nextPositionUpdateTime = soonerOf(nextPositionUpdateTime, 1);
    	cmdEventsEnabled = true;
    	mainEventsEnabled = true;
    }

    /**
     * Called from poll on the scheduler thread with monitorLock and this held. It stores new state
     * and URI, plans the next deadlines from them, and forwards everything to the controller. A
     * value of null or -1 means that item is unknown in this update.
     */
    public void onInfoReceived(TransportState newTransportState, long newTrackPositionMillis, String newCurrentUri, int newVolume) {
        if (DEBUG) Logger2.verbose(TAG, "infoReceived() monitor() thread: transportState=" + newTransportState+ ", pos=" + newTrackPositionMillis + ", vol=" + newVolume + ", uri=" + newCurrentUri);
        if (!mainEventsEnabled || !cmdEventsEnabled) {
            if (DEBUG) Logger2.warn(TAG, "Monitor not enabled (infoReceived): ignore message: mainEnabled=" + mainEventsEnabled + ", cmdEnabled=" + cmdEventsEnabled);
            return;
        }
        if (newCurrentUri != null && newCurrentUri.startsWith("fasthttp://")) {
            newCurrentUri = newCurrentUri.substring(4);// Strip the "fast" prefix
        }
        boolean stateHasChanged = false;
        if (newTransportState != null) {
            if (newTransportState != transportState) {
                stateHasChanged = true;
            }
            if (newTransportState == TransportState.PLAYING) {
                // startMonitor asserts the main thread, so the restart is posted there rather than
                // run here.
                if (monitorTask == null) {// turn monitor back on because we have played something
                    // Call post, since this is running in its own thread
                    ThreadUtils.postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            startMonitor();
                        }
                    });
                }
            } else {
                // For any non-playing state the next transport check is 19 seconds away when
                // eventing and 1 second when polling.
                long transportInterval = isTransportEventing() ? transportEventSec : transportPollSec;
                if (newTransportState == TransportState.TRANSITIONING) {
                    if (isTransportEventing()) {
                        if (DEBUG) Logger2.verbose("EVENTING", "state==TRANSITIONING so expecting TransportState event within 10 secs");
                        // A transition should end with a state event within ten seconds; otherwise
                        // poll reverts to polling.
                        nextTransportStateTime = deadlineIn(10);
                    }
                    if (isUriEventing()) {
                        // Falls back to the stored URI when this update has none. A -1 result, for
                        // an unknown track, sets no deadline.
                        long remainingSeconds = remainingSeconds(newCurrentUri != null ? newCurrentUri : currentUri);
                        if (remainingSeconds >= 0) {
                            if (DEBUG) Logger2.verbose("EVENTING", "state==TRANSITIONING so expecting CurrentUri event within " + (remainingSeconds + 2) + " secs");
                            nextCurrentUriTime = deadlineIn(remainingSeconds + 2);
                        }
                    }
                } else if (newTransportState == TransportState.PAUSED_PLAYBACK || newTransportState == TransportState.STOPPED || newTransportState == TransportState.NO_MEDIA_PRESENT) {
                    if (isTransportEventing()) {
                        nextTransportStateTime = Long.MAX_VALUE;// don't expect anything while not playing
                    }
                    if (isUriEventing()) {
                        nextCurrentUriTime = Long.MAX_VALUE;// don't expect anything while not playing
                    }
                }
                // soonerOf never delays a check that is already due sooner.
                nextTransportStateUpdateTime = soonerOf(nextTransportStateUpdateTime, transportInterval);
            }
            if (transportState != newTransportState) {
                transportState = newTransportState;
                lastStateChangeTime = System.currentTimeMillis();
            }
        }
        if (newCurrentUri != null) {
            // A PLAYING URI is scheduled in the block below, which depends on remaining time.
            if (transportState == TransportState.PLAYING) {
                // NOP
            } else if (transportState == TransportState.PAUSED_PLAYBACK || transportState == TransportState.STOPPED || transportState == TransportState.NO_MEDIA_PRESENT) {
                long nextUriSecs = isUriEventing() ? uriEventSec : 10;
                nextCurrentUriUpdateTime = soonerOf(nextCurrentUriUpdateTime, nextUriSecs);
            } else {
                long nextUriSecs = isUriEventing() ? uriEventSec : 10;
                nextCurrentUriUpdateTime = soonerOf(nextCurrentUriUpdateTime, nextUriSecs);
            }
            // Only a real URI change counts as activity for the idle timeout.
            if (!newCurrentUri.equals(currentUri)) {
                currentUri = newCurrentUri;
                lastStateChangeTime = System.currentTimeMillis();
            }
        }
        // Runs when the state turns PLAYING, or when a URI arrives while already PLAYING. Polling
        // intervals shrink as the track nears its end. For example, 45 seconds left gives a state
        // check in 5 seconds and a URI check in 7, and 8 seconds left gives 1 and 1.
        if ((newTransportState != null && newTransportState == TransportState.PLAYING) || (newCurrentUri != null && transportState == TransportState.PLAYING)) {
            long uriInterval = isUriEventing() ? uriEventSec : uriPollSec;
            long transportInterval = isTransportEventing() ? transportEventSec : transportPollSec;
            long remainingSeconds = remainingSeconds(newCurrentUri != null ? newCurrentUri : currentUri);
            if (remainingSeconds >= 0) {
                if (isTransportEventing()) {
                    // With a state event already received and under five seconds left, no new
                    // deadline is set. This keeps the end of the track from pushing the deadline
                    // just past it.
                    if (nextTransportStateTime == Long.MAX_VALUE && remainingSeconds < 5) {
                        if (DEBUG) Logger2.verbose("EVENTING", "Got TransportState event near end of song...do nothing for now");
                    } else {
                        if (DEBUG) Logger2.verbose("EVENTING", "state==PLAYING so expecting TransportState event within " + (remainingSeconds + 2) + " secs");
                        // For example, 12 seconds left expects an event by now+14s and a fallback
                        // check in min(15, 19) = 15 seconds.
                        nextTransportStateTime = deadlineIn(remainingSeconds + 2);
                        transportInterval = Math.min(remainingSeconds + 3, transportInterval);
                    }
                } else {
                    if (remainingSeconds > 60) {
                        transportInterval = 10;
                    } else if (remainingSeconds > 20) {
                        transportInterval = 5;
                    } else if (remainingSeconds > 10) {
                        transportInterval = 2;
                    } else {
                        transportInterval = 1;
                    }
                }
                if (isUriEventing()) {
                    if (nextCurrentUriTime == Long.MAX_VALUE && remainingSeconds < 5) {
                        if (DEBUG) Logger2.verbose("EVENTING", "Got CurrentUri event near end of song...do nothing for now");
                    } else {
                        if (DEBUG) Logger2.verbose("EVENTING", "state==PLAYING so expecting CurrentUri event within " + (remainingSeconds + 2) + " secs");
                        nextCurrentUriTime = deadlineIn(remainingSeconds + 2);
                        uriInterval = Math.min(remainingSeconds + 3, uriInterval);
                    }
                } else {
                    // A state change polls the URI on the next tick, since the track may have
                    // changed with it.
                    if (stateHasChanged) {// do immediate uri poll
                        uriInterval = 0;
                    } else if (remainingSeconds > 60) {
                        uriInterval = 11;
                    } else if (remainingSeconds > 20) {
                        uriInterval = 7;
                    } else if (remainingSeconds > 10) {
                        uriInterval = 3;
                    } else {
                        uriInterval = 1;
                    }
                }
            }
            // When remainingSeconds is -1, the plain event or poll intervals apply here.
            nextCurrentUriUpdateTime = soonerOf(nextCurrentUriUpdateTime, uriInterval);
            nextTransportStateUpdateTime = soonerOf(nextTransportStateUpdateTime, transportInterval);
        }
        if (newTrackPositionMillis != -1) {
            if (transportState == TransportState.PLAYING) {
                // Position is refreshed every 23 seconds while playing and every 60 otherwise.
                nextPositionUpdateTime = soonerOf(nextPositionUpdateTime, positionSec);
            } else {
                nextPositionUpdateTime = soonerOf(nextPositionUpdateTime, 60);
            }
        }
        if (newVolume != -1) {
            nextVolumeUpdateTime = soonerOf(nextVolumeUpdateTime, volumeSec);
        }
        // stateCode turns a null state into 0. The URI is passed after the fasthttp prefix is
        // stripped.
        controller.onDeviceStateChanged2(stateCode(newTransportState), newTrackPositionMillis, newCurrentUri, newVolume, true);
    }

    /**
     * Returns -1 when there is no current item, no URI, no source, or a source URI that does not
     * match the given one. A mismatch means the queue has not caught up with the renderer. For
     * example, a total of 200 with 150000 elapsed millis gives 200 - 150 = 50; a negative result
     * is clamped to 0.
     */
    private long remainingSeconds(String uri) {
        QueueItem item = controller.getCurrentItem();
        if (item == null) {
            return -1;
        }
        if (uri == null) {
            if (DEBUG) Logger2.verbose("EVENTING", "Can't get remaining seconds for unknown url");
            return -1;
        }
        QueueItem.StreamSource res = item.getSource();
        if (res == null) {
            if (DEBUG) Logger2.verbose("EVENTING", "Can't get remaining seconds for unknown playable resource");
            return -1;
        }
        if (!uri.equals(res.getUri().toString())) {
            if (DEBUG) Logger2.verbose("EVENTING", "Can't get remaining seconds: queue item not yet updated");
            return -1;
        }
        long totalSecs = item.getTrack().getSizeBytes();
        // A track with no positive total that reports isExplicit returns 9999, so every interval
        // branch treats it as far from its end.
        if (totalSecs <= 0 && item.getTrack().isExplicit()) {// no duration for a stream
            return 9999;
        }
        long playedSecs = controller.timekeeper.getElapsedMillis()/1000;
        long remainingSecs = totalSecs - playedSecs;
        return (remainingSecs < 0) ? 0 : remainingSecs;
    }

    /**
     * Runs each second on the scheduler thread. When either switch is off it returns before the
     * finally, so pending values survive until monitoring resumes. Otherwise pending values are
     * cleared even if poll throws, so each one is used once.
     */
    private void monitorTick() {
        if (!mainEventsEnabled || !cmdEventsEnabled) {
            if (DEBUG) Logger2.warn(TAG, "Monitor not enabled (monitor): ignore message: mainEnabled=" + mainEventsEnabled + ", cmdEnabled=" + cmdEventsEnabled);
            return;
        }
        synchronized (monitorLock) {
            try {
                poll(pendingState, pendingPosition, pendingUri, pendingVolume);
            } catch (Exception ex) {
                Logger2.error(TAG, "monitor() exception: " + ex);
            } catch (final Throwable t) {
                Logger2.error(TAG, "monitor() throwable exception: " + t);
                // In debug builds any Throwable that is not an Exception is rethrown on the main
                // thread. The generic cast lets a checked Throwable pass without being wrapped.
                if (DEBUG) ThreadUtils.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // rethrow on the main thread
                        throw rethrow(t);
                    }

                    @SuppressWarnings("unchecked")
                    private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                        throw (T) thrown;
                    }
                });
            } finally {
                pendingState = null;
                pendingPosition = -1;
                pendingUri = null;
                pendingVolume = -1;
            }
        }
    }

    /**
     * Checks the state of the player, polls whatever info is past due and passes any new info on.
     */
    private synchronized void poll(TransportState transportStateIn, long pos, String currentUri, int volume) {
        if (DEBUG) ThreadUtils.assertNotMainThread();

        TransportState newTransportState = transportStateIn;

        // Only query this info if it is a required part of the cycle
        boolean isGetTransportInfoRequired = false;
        boolean isGetPositionInfoRequired = false;
        boolean isGetMediaInfoRequired = false;
        boolean isGetVolumeRequired = false;
        // true once the current uri has been queried, even if it came back empty
        boolean isUriFetched = false;
        PositionInfo positionInfo = null;
        long now = System.currentTimeMillis();
        if (newTransportState == null) {// only for fallback operations
            if (now > nextTransportStateUpdateTime) {
                if (DEBUG) Logger2.verbose(TAG, "  nextTransportStateUpdateTime past-due by " + (now - nextTransportStateUpdateTime) + " millis. GetTransportInfo required.");
                isGetTransportInfoRequired = true;
            }
        }
        long newTrackPositionMillis = pos;
        if (newTrackPositionMillis == -1) {// only for fallback operations
            if (now > nextPositionUpdateTime) {
                if (DEBUG) Logger2.verbose(TAG, "  nextTrackPositionUpdateTime past-due by " + (now - nextPositionUpdateTime) + " millis. GetPositionInfo required.");
                isGetPositionInfoRequired = true;
            }
        }
        String newCurrentUri = currentUri;
        if (newCurrentUri == null) {// only for fallback operations
            if (now > nextCurrentUriUpdateTime) {
                if (DEBUG) Logger2.verbose(TAG, "  nextCurrentUriUpdateTime past-due by " + (now - nextCurrentUriUpdateTime) + " millis. GetMediaInfo required.");
                // Once position info is known to carry the URI, a past-due URI is read through
                // GetPositionInfo instead of GetMediaInfo.
                if (uriFromPositionInfo != null && uriFromPositionInfo) {
                    isGetPositionInfoRequired = true;
                    if (DEBUG) Logger2.warn(TAG, "isGetPositionInfoRequired==true because mGetCurrentUriFromPositionInfo=true");
                } else {
                    isGetMediaInfoRequired = true;
                }
            }
        }
        int newVolume = volume;
        if (newVolume == -1) {
            if (now > nextVolumeUpdateTime) {
                if (DEBUG) Logger2.verbose(TAG, "  nextVolumeUpdateTime past-due by " + (now - nextVolumeUpdateTime) + " millis. GetVolume required.");
                isGetVolumeRequired = true;
            }
        }

        if (isGetVolumeRequired) {
            // No RenderingControl service means no volume query. The deadline stays past due, so
            // the check repeats each tick.
            RenderingControlDao rendCtl = deviceServiceManager.getSecondaryService();
            if (rendCtl != null) {
                try {
                    if (controller.isVolumeRangeValid()) {
                        if (DEBUG) Logger2.verbose(TAG, "  calling GetCurrentVolume action");
                        newVolume = rendCtl.getVolume();

                        if (DEBUG) Logger2.verbose(TAG, "    current volume=" + newVolume);
                        consecutiveErrors = 0;
                    } else {
                        if (DEBUG)
                            Logger2.verbose(TAG, "  NOT calling GetCurrentVolume action: volume is not adjustable");
                        // Parks volume polling until refreshVolumeTime or a play or pause hook
                        // moves the deadline again.
                        nextVolumeUpdateTime = Long.MAX_VALUE;
                    }
                } catch (Exception ex) {
                    ++consecutiveErrors;
                    // A failed volume read waits at least 27 seconds before the next try.
                    nextVolumeUpdateTime = laterOf(nextVolumeUpdateTime, volumeSec);
                    Logger2.error(TAG, "UPSVM: Error in GetCurrentVolume(): " + ex);
                }
            }
        }

        if (isGetTransportInfoRequired || isGetPositionInfoRequired || isGetMediaInfoRequired) {
            AvTransportService avtDao = deviceServiceManager.getPrimaryService();
            if (avtDao != null) {
                if (isGetTransportInfoRequired) {
                    try {    // Must be called first, so as to update isGetPositionInfoRequired, etc
                        if (DEBUG) Logger2.verbose(TAG, "  calling TransportInfo action");
                        newTransportState = avtDao.getTransportInfo().getCurrentTransportState();
                        if (DEBUG) Logger2.verbose(TAG, "    newTransportState=" + newTransportState);
                        consecutiveErrors = 0;

                        // A PLAYING result pulls in the media query while the URI source is
                        // undecided, and the position query when stuck-position tracking is on.
                        if (newTransportState != null && newTransportState == TransportState.PLAYING) {
                            if (uriFromPositionInfo == null) {
                                isGetMediaInfoRequired = true;
                            }
                            if (trackPlayingPosition) {
                                isGetPositionInfoRequired = true;
                            }
                        }
                    } catch (Exception ex) {
                        ++consecutiveErrors;
                        // Under 31 errors the deadline stays past due and the call is retried next
                        // tick. Beyond that it waits at least five seconds.
                        if (consecutiveErrors > 30) {
                            nextTransportStateUpdateTime = laterOf(nextTransportStateUpdateTime, 5);
                        }
                        Logger2.error(TAG, "UPSVM: Error in getTransportInfo(): " + ex);
                    }
                }

                if (isGetPositionInfoRequired) {
                    try {
                        if (DEBUG) Logger2.verbose(TAG, "  calling getPositionInfo action");
                        positionInfo = avtDao.getPositionInfo();
                        // newCurrentUri is only replaced here when the URI comes from position
                        // info; filterUri may make it null.
                        newTrackPositionMillis = UpnpUtils.parseTrackPositionMillis(positionInfo);
                        if (uriFromPositionInfo != null && uriFromPositionInfo) {
                            String newUriPosInfo = positionInfo.getTrackURI();
                            newCurrentUri = filterUri(newUriPosInfo);
                            isUriFetched = true;
                        }

                        boolean isPlaying = trackPlayingPosition && newTransportState != null
                                && newTransportState == TransportState.PLAYING;
                        if (isPlaying) {
                            now = System.currentTimeMillis();
                            if (DEBUG) Logger2.warn(TAG, "mLastPlayingPosition=" + lastPlayingPosition 
                                    + ", newPosition=" + newTrackPositionMillis + ", mLastPlayingPositionTime=" + lastPlayingPositionTime + ", now=" + now);
                            if (newTrackPositionMillis != lastPlayingPosition) {
                                if (DEBUG) Logger2.warn(TAG, "    resetting mLastPlayingPositionTime to " + now);
                                lastPlayingPositionTime = now;
                                lastPlayingPosition = newTrackPositionMillis;
                            } else if (lastPlayingPositionTime > 0 && lastPlayingPosition > 0) {
                                long since = now - lastPlayingPositionTime;
                                if (DEBUG) Logger2.warn(TAG, "    since=" + since);
                                if (since > 1000 * 2) {// position stuck while reported as playing
                                    if (DEBUG) Logger2.warn(TAG, "      setting transport state to STOPPED");
                                    newTransportState = TransportState.STOPPED;
                                }
                            }
                        }
                        consecutiveErrors = 0;
                    } catch (Exception ex) {
                        ++consecutiveErrors;
                        if (consecutiveErrors > 30) {
                            nextPositionUpdateTime = laterOf(nextPositionUpdateTime, 15);
                        }
                        Logger2.error(TAG, "UPSVM: Error in getPositionInfo(): " + ex);
                    }
                }

                if (isGetMediaInfoRequired) {
                    try {
                        if (DEBUG) Logger2.verbose(TAG, "  calling getMediaInfo action");
                        MediaInfo mediaInfo = avtDao.getMediaInfo();
                        if (DEBUG) {
                            Logger2.verbose(TAG, "    getMediaInfo: currentUri=" + mediaInfo.getCurrentURI());
                            Logger2.verbose(TAG, "    getMediaInfo: nextUri=" + mediaInfo.getNextURI());
                        }
                        newCurrentUri = filterUri(mediaInfo.getCurrentURI());
                        isUriFetched = true;
                        // Decided only once. A non-null media URI settles on GetMediaInfo.
                        // Otherwise, while this session believes it is PLAYING, position info is
                        // tried. A positive position with a usable track URI settles on position
                        // info, and one with no usable URI settles on media info. A position of
                        // zero or less leaves it undecided for a later tick.
                        if (uriFromPositionInfo == null) {
                            if (newCurrentUri != null) {
                                if (DEBUG) Logger2.warn(TAG, "set mGetCurrentUriFromPositionInfo=false: newCurrentUri != NULL");
                                uriFromPositionInfo = false;
                            } else if (newTransportState != null && transportState == TransportState.PLAYING) {
                                // Only worth trying the position info while we think we are playing
                                if (DEBUG) Logger2.warn(TAG, "mGetCurrentUriFromPositionInfo == NULL");

                                if (positionInfo == null) {
                                    // Reuses a position already fetched this tick instead of
                                    // calling GetPositionInfo a second time.
                                    positionInfo = avtDao.getPositionInfo();
                                    newTrackPositionMillis = UpnpUtils.parseTrackPositionMillis(positionInfo);
                                }
                                if (newTrackPositionMillis > 0) {
                                    String newUriPosInfo = positionInfo.getTrackURI();
                                    newCurrentUri = filterUri(newUriPosInfo);
                                    if (newCurrentUri != null) {
                                        if (DEBUG) Logger2.warn(TAG, "set mGetCurrentUriFromPositionInfo=true");
                                        uriFromPositionInfo = true;
                                    } else {
                                        if (DEBUG) Logger2.warn(TAG, "set mGetCurrentUriFromPositionInfo=false: positionInfoUri == NULL");
                                        uriFromPositionInfo = false;
                                    }
                                }
                            }
                        }
                        consecutiveErrors = 0;
                    } catch (Exception ex) {
                        ++consecutiveErrors;
                        if (consecutiveErrors > 30) {
                            nextCurrentUriUpdateTime = laterOf(nextCurrentUriUpdateTime, 10);
                        }
                        Logger2.error(TAG, "UPSVM: Error in getMediaInfo(): " + ex);
                    }
                }
            } else {
                if (DEBUG) Logger2.warn(TAG, "AvtServiceDao not available");
            }
        }

        // Each value known after this tick parks its deadline at MAX until onInfoReceived plans
        // the next one. A value still unknown stays past due and is retried on the next tick.
        if (newTransportState != null) {
            nextTransportStateUpdateTime = Long.MAX_VALUE;
            if (newTransportState != TransportState.PLAYING) {
                lastPlayingPosition = -1;
                lastPlayingPositionTime = -1;
            }
        }
        if (newTrackPositionMillis != -1) {
            nextPositionUpdateTime = Long.MAX_VALUE;
        }
        if (isUriFetched || newCurrentUri != null || getTransportState() == TransportState.NO_MEDIA_PRESENT) { // null is a known state when the transport state is no-media-present
            nextCurrentUriUpdateTime = Long.MAX_VALUE;
        }
        if (newVolume != -1) {
            nextVolumeUpdateTime = Long.MAX_VALUE;
        }

        // Checked before the idle timeout, so a renderer that keeps failing disconnects even while
        // state looks unchanged.
        if (consecutiveErrors > 200) {
            Logger2.error(TAG, "Disconnecting because too many consecutive errors");
            disconnect();
            return;
        }
        // The idle clock only applies when nothing new differs from what is stored. The base
        // timeout is 5 minutes while transitioning, idleTimeoutMillis while paused, 2 hours while
        // playing and 10 minutes otherwise.
        if ((newTransportState == null || transportState == newTransportState)
                && (newCurrentUri == null || newCurrentUri.equals(this.currentUri))) { // only time out if state isn't changing
            long idleTime = now - lastStateChangeTime;
            long timeout = 1000 * 60 * 10;// 10 minutes
            if (transportState == TransportState.TRANSITIONING) {
                timeout = 1000 * 60 * 5;
            } else if (transportState == TransportState.PAUSED_PLAYBACK) {
                timeout = idleTimeoutMillis;
            } else if (transportState == TransportState.PLAYING) {
                timeout = 1000 * 60 * 60 * 2;// 2 hours
            }
            // Outside debug builds, with both values eventing, the timeout doubles while playing
            // (4 hours) and is multiplied by five otherwise, for example 50 minutes for STOPPED.
            if (isTransportEventing() && isUriEventing() && !DEBUG) {
                if (transportState == TransportState.PLAYING) {
                    timeout = 2*timeout; 
                } else {
                    timeout = 5*timeout; 
                }
            }
            if (idleTime > timeout) {
                if (DEBUG) Logger2.verbose(TAG, "Disconnecting because idle time exceeded: state=" + transportState);
                // disconnect clears both switches, so later ticks skip polling while the main
                // thread stops the monitor.
                disconnect();
                return;
            }
        }
        // A missed event deadline drops that value back to polling, with a poll within a second.
        if (isTransportEventing() && now > nextTransportStateTime) {
            if (DEBUG) Logger2.warn("EVENTINGMODE", "Event for TransportState not recvd within required time. Reverting to polling mode!!!!");
            nextTransportStateTime = -1;
            nextTransportStateUpdateTime = soonerOf(nextTransportStateUpdateTime, transportPollSec);
        }
        if (isUriEventing() && now > nextCurrentUriTime) {
            if (DEBUG) Logger2.warn("EVENTINGMODE", "Event for CurrentUri not recvd within required time. Reverting to polling mode!!!!");
            nextCurrentUriTime = -1;
            nextCurrentUriUpdateTime = soonerOf(nextCurrentUriUpdateTime, uriPollSec);
        }

        // onInfoReceived runs only when something is known, and it sets the deadlines that were
        // parked at MAX above.
        if (newTransportState != null || newTrackPositionMillis != -1 || newCurrentUri != null || newVolume != -1) {
            onInfoReceived(newTransportState, newTrackPositionMillis, newCurrentUri, newVolume);
        }
    }

    /**
     * Both switches go off here on the scheduler thread so ticks stop at once. stopMonitor asserts
     * the main thread and is posted there with the controller's disconnect.
     */
    private void disconnect() {
        ThreadUtils.assertNotMainThread();
        Logger2.verbose(TAG, "disabling monitor event notifications (main|cmd): disconnect");
        mainEventsEnabled = false;
        cmdEventsEnabled = false;
        ThreadUtils.postToMainThread(new Runnable() {
            @Override
            public void run() {
                stopMonitor();
                controller.disconnect();
            }
        });
    }

    /**
     * The earlier of the current deadline and now plus the given seconds. For example, MAX with 3
     * gives now+3000.
     */
    private long soonerOf(long nextPositionUpdate, long deltaSecsDeadline) {
        long deadline = deadlineIn(deltaSecsDeadline);
        return Math.min(nextPositionUpdate, deadline);
    }

    /**
     * The later of the current deadline and now plus the given seconds; MAX stays MAX.
     */
    private long laterOf(long nextPositionUpdate, long deltaSecsDeadline) {
        long deadline = deadlineIn(deltaSecsDeadline);
        return (nextPositionUpdate > deadline) ? nextPositionUpdate : deadline;
    }

    /**
     * Wall-clock millis the given number of seconds from now; 0 means now.
     */
    private long deadlineIn(long deltaSecsDeadline) {
        return System.currentTimeMillis() + deltaSecsDeadline*1000;
    }

    /**
     * Runs GetTransportInfo synchronously and stores the state as pending, so the next tick
     * reports it without polling again. Returns null when there is no service or the call gives
     * nothing.
     */
    public TransportInfo fetchTransportInfo() {
        AvTransportService avtDao = deviceServiceManager.getPrimaryService();
        if (avtDao == null) {
            return null;
        }
        TransportInfo transportInfo = avtDao.getTransportInfoSafe("getTransportInfoNow");
        if (transportInfo == null) {
            // No error, just will leave state as before.
            return null;
        }
        pendingState = transportInfo.getCurrentTransportState();
        return transportInfo;
    }

    public MediaInfo fetchMediaInfo() {
        AvTransportService avtDao = deviceServiceManager.getPrimaryService();
        if (avtDao == null) {
            return null;
        }
        // When the URI comes from position info, the result is built from the filtered track URI
        // and pendingUri is left alone. Any failure or filtered-out URI returns null.
        if (uriFromPositionInfo != null && uriFromPositionInfo) {
            try {
                PositionInfo pi = avtDao.getPositionInfo();
                String newUriPosInfo = pi.getTrackURI();
                String newCurrentUri = filterUri(newUriPosInfo);
                return (newCurrentUri != null) ? new MediaInfo(newCurrentUri, null) : null;
            } catch (Exception ex) {
                return null;// stick with the old uri
            }
        }
        MediaInfo mediaInfo = avtDao.getMediaInfoSafe("getMediaInfoNow");
        if (mediaInfo == null) {
            // No error, just will leave state as before.
            return null;
        }
        // filterUri may make this null, which leaves no URI pending.
        pendingUri = filterUri(mediaInfo.getCurrentURI());
        return mediaInfo;
    }

    /**
     * Does nothing once the scheduler is shut down, and only schedules when the controller reports
     * isSeekable. The first tick comes after one second, then one per second.
     */
    public void startMonitor() {
        ThreadUtils.assertMainThread();
        if (scheduler.isShutdown()) {
            return;
        }
        if (monitorTask == null || monitorTask.isCancelled() || monitorTask.isDone()) {
            if (controller.isSeekable()) {
                if (DEBUG) Logger2.verbose(TAG, "Starting monitor");
                monitorTask = scheduler.scheduleAtFixedRate(monitorRunnable, 1, 1, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * cancel(false) lets a tick already running finish. Unlike shutdownMonitor, startMonitor can
     * schedule again afterwards.
     */
    public void stopMonitor() {
        ThreadUtils.assertMainThread();
        if (monitorTask != null) {
            if (DEBUG) Logger2.verbose(TAG, "Stopping monitor");
            monitorTask.cancel(false);
            monitorTask = null;
        }
    }

    private TransportState readTransportState(LastChangeReader lastChangeReader) {
        EventedValue eventedValue = lastChangeReader.getEventedValue(AVTransportVariable.TransportState.class);
        if (eventedValue != null) {
            //noinspection CastToConcreteClass
            return (TransportState) eventedValue.getValue();
        }
        return null;
    }

    private String readCurrentUri(LastChangeReader lastChangeReader) {
        return readUri(lastChangeReader, uriVariables, "CurentTrackURI");
    }

    @SuppressWarnings("rawtypes")
    private String readUri(LastChangeReader lastChangeReader, Class[] variables, String desc) {
        String uri = null;
        for (Class uriVar : variables) {
            EventedValue eventedValue = lastChangeReader.getEventedValue(uriVar);

            if (eventedValue != null) {
                URI uri1 = (URI) eventedValue.getValue();
                if (DEBUG) Logger2.debug("EVENTING", "    " + desc + ": " + uriVar.getSimpleName() + "=" + uri1);
                if (uri1 != null) {
                    uri = uri1.toString();
                    uri = filterUri(uri);
                }
            }
            if (!TextUtils.isEmpty(uri)) {
                return uri;
            }
        }
        return null;
    }

    /**
     * RelativeTimePosition is used first; AbsoluteTimePosition only when the relative value is
     * missing or parses to a negative number. Any exception is logged and gives -1.
     */
    private long readPosition(LastChangeReader lastChangeReader) {
        try {
            EventedValue eventedValue = lastChangeReader.getEventedValue(AVTransportVariable.RelativeTimePosition.class);
            if (eventedValue != null) {
                String positionStr = (String) eventedValue.getValue();
                if (DEBUG) Logger2.debug(TAG, "  relativeTimePos=" + positionStr);
                long millis = UpnpUtils.parseDurationMillis(positionStr);
                if (millis >= 0) {
                    return millis;
                }
            }
            eventedValue = lastChangeReader.getEventedValue(AVTransportVariable.AbsoluteTimePosition.class);
            if (eventedValue != null) {
                String positionStr = (String) eventedValue.getValue();
                if (DEBUG) Logger2.debug(TAG, "  absTimePos=" + positionStr);
                long millis = UpnpUtils.parseDurationMillis(positionStr);
                if (millis >= 0) {
                    return millis;
                }
            }
        } catch (Exception ex) {
            Logger2.error(TAG, "UPSVM: getPosition: " + ex);
        }
        return -1;
    }

    // Maps a transport state to the state code passed to the controller
    @SuppressWarnings("NullableProblems")
    private int stateCode(TransportState state) {
        // A null state, meaning no state in this update, maps to the same 0 as any state not
        // listed below.
        if (state == null) {
            return 0;
        }

        switch (state) {
            case PLAYING:
                return 3;
            case PAUSED_PLAYBACK:
                return 2;
            case STOPPED:
            case NO_MEDIA_PRESENT:
                return 1;
            case TRANSITIONING:
                return 6;
            default:
                return 0;
        }
    }

    /**
     * Any value but -1, including MAX, means eventing.
     */
    private boolean isTransportEventing() {
        return nextTransportStateTime != -1;
    }

    private boolean isUriEventing() {
        return nextCurrentUriTime != -1;
    }

    /**
     * qplay and invalidHost URIs count as no URI, the same as null, so callers go on to other
     * sources or leave the URI unknown.
     */
    private String filterUri(String uri) {
        if (uri == null) {
            return null;
        }
        if (uri.startsWith("qplay://") || uri.startsWith("http://invalidHost.com/")) {
            return null;
        }
        return uri;
    }

    /**
     * Returns -1 when the event has no volume or it is not for the master channel.
     */
    private int readVolume(LastChangeReader lastChangeReader) {
        EventedValue eventedValue = lastChangeReader.getEventedValue(RenderingControlVariable.Volume.class);
        if (eventedValue != null) {
            ChannelVolume channelVolume = (ChannelVolume) eventedValue.getValue();
            if (channelVolume != null) {
                return masterVolume(channelVolume.getChannel(), channelVolume.getVolume());
            }
        }
        return -1;
    }

    /**
     * The channel name is lower-cased with Locale.US, so "MASTER" matches regardless of the device
     * locale.
     */
    private int masterVolume(Channel channel, Integer volume) {
        if (channel != null && volume != null) {
            String channelName = channel.name();
            if (channelName != null && TextUtils.equals(channelName.toLowerCase(Locale.US), "master")) {
                return volume;
            }
        }
        return -1;
    }
}
