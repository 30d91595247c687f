/*
 * Counts down a sleep duration and tells a stop listener when playback should halt, either at once
 * or after the current song. It is a single lazily created instance. startTimer saves the enabled
 * flag, the duration and the play-to-end choice to the default shared preferences, records an
 * uptime-based expiry, and schedules a one-shot expiry task; while a status listener is set, a
 * repeating task also posts a tick to it. When the expiry fires, both scheduled tasks are
 * cancelled, and onExpired either arms stop-at-song-end (play-to-end set and a stop listener
 * present) or clears the state; onSongEnded clears an armed stop. The stop listener receives 1 or
 * 2 from expiry and 3 from stopTimer, always posted to the main thread.
 */
package com.evdelin.mediarenderer.playback;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.evdelin.app.BaseApplication;
import com.evdelin.mediarenderer.R;
import com.evdelin.util2.Callbacks;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.ThreadUtils;
import com.evdelin.util2.TimeUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Stops playback after a fixed amount of time, with optional playback of end of last song.
 */
public class SleepTimer {

    /**
     * Created on the first getInstance call; the static synchronized getter keeps it to one
     * instance.
     */
    private static SleepTimer instance;

    /**
     * A single thread runs both the expiry task and the status task, so the two never run at the
     * same time.
     */
    private final ScheduledExecutorService scheduler;
    /**
     * Non-null while an expiry is pending; scheduleExpiry asserts that it is null before
     * scheduling.
     */
    private ScheduledFuture<?> expiryFuture;
    /**
     * Non-null while status ticks repeat; callers check it so that they do not schedule twice.
     */
    private ScheduledFuture<?> statusUpdateFuture;

    private final boolean debug = false;
    private final String tag = Logger2.tagFor(SleepTimer.class);

    private Callbacks.CompletionCallback onStopListener;
    private Callbacks.CompletionCallback statusListener;
    /**
     * Set by onExpired when play-to-end applies, and reset only by clearState.
     */
    private boolean stopAtSongEnd = false;
    /**
     * Measured on SystemClock.uptimeMillis, the same clock getRemainingText reads; -1 means no
     * countdown is pending.
     */
    private long expiryTimeMillis = -1;

    private SleepTimer() {
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
    }

    public synchronized static SleepTimer getInstance() {
        if (instance == null) {
            instance = new SleepTimer();
        }
        return instance;
    }

    /**
     * If a stop at song end is already armed, registering a listener calls onSongEnded at once,
     * which clears that armed state.
     */
    public synchronized void setListener(Context context, Callbacks.CompletionCallback onStop) {
        this.onStopListener = onStop;
        if (stopAtSongEnd) {
            onSongEnded(context);
        }
    }

    /**
     * Ticks run only with a non-null listener and context and with the enabled preference set; in
     * every other case they are stopped.
     */
    public synchronized void setStatusListener(Context context, Callbacks.CompletionCallback onUpdate) {
        this.statusListener = onUpdate;
        if (statusListener != null && context != null && isEnabled(context)) {
            if (statusUpdateFuture == null) {
                scheduleStatusUpdates();
            }
        } else {
            stopStatusUpdates();
        }
    }

    public synchronized void startTimer(Context context, int durationSeconds, boolean playUntilEnd) {
        if (debug) Logger2.verbose(tag, "on(): seconds=" + durationSeconds
                + ", playToEndOfLastSong=" + playUntilEnd);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        // Settings are persisted so that isEnabled, getDurationSeconds and getPlayToEnd read them
        // back later.
        editor.putBoolean(getEnabledKey(context), true);
        editor.putInt(getDurationKey(context), durationSeconds);
        editor.putBoolean(getPlayToEndKey(context), playUntilEnd);
        editor.apply();

        // For example, 900 seconds puts the expiry 900,000 ms after the current uptime.
        expiryTimeMillis = SystemClock.uptimeMillis() + durationSeconds * 1000;
        // scheduleExpiry asserts that no expiry is pending, so a second startTimer needs a
        // stopTimer in between.
        scheduleExpiry(context, durationSeconds);
        if (statusUpdateFuture == null && statusListener != null) {
            scheduleStatusUpdates();
        }
    }

    public synchronized void stopTimer(Context context) {
        if (debug) Logger2.verbose(tag, "off()");
        stopSchedulers();
        // Cancelling the tasks before clearing the state keeps a pending expiry from firing after
        // the stop.
        clearState(context);
        notifyListener(3);
    }

    /**
     * Runs on the scheduler thread after its task has already cancelled both scheduled tasks.
     */
    private synchronized void onExpired(Context context) {
        expiryTimeMillis = -1;
        // Reads the persisted preference, so the value from the last startTimer decides the
        // outcome.
        final boolean playToEnd = getPlayToEnd(context);
        // Without a stop listener, play-to-end cannot be carried out, so the timer clears at once.
        if (playToEnd && onStopListener != null) {
            stopAtSongEnd = true;
        } else {
            clearState(context);
            Logger2.error(tag, "Sleep timer expired");
        }
        // Sends 2 whenever play-to-end is set, even when the timer cleared because no listener was
        // registered; notifyListener then does nothing.
        notifyListener(playToEnd ? 2 : 1);
        notifyStatus();
    }

    public synchronized void onSongEnded(Context context) {
        if (debug) Logger2.verbose(tag, "songEnded()");
        // A null context falls back to the application context, so the preferences can still be
        // written.
        clearState(context != null ? context : BaseApplication.getAppContext());
        notifyStatus();
        Logger2.error(tag, "Sleep timer song ended");
    }

    public synchronized boolean isStoppingAtSongEnd() {
        return stopAtSongEnd;
    }

    /**
     * For example, an expiry 60,500 ms ahead gives remaining/1000 = 60 for formatDuration. A
     * negative remaining, when expiry has passed but onExpired has not yet run, gives "?", and no
     * timer gives null.
     */
    public synchronized String getRemainingText() {
        if (stopAtSongEnd) {
            return "Stopping at the end of this song";
        } else if (expiryTimeMillis > 0) {
            long remaining = expiryTimeMillis - SystemClock.uptimeMillis();
            if (remaining >= 0) {
                return TimeUtil.formatDuration(remaining / 1000);
            } else {
                return "?";
            }
        } else {
            return null;
        }
    }

    private synchronized void clearState(Context context) {
        // Only the enabled flag is reset in the preferences; the duration and the play-to-end
        // choice are kept for the next use.
        expiryTimeMillis = -1;
        stopAtSongEnd = false;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(getEnabledKey(context), false);
        editor.apply();
    }

    private synchronized void notifyListener(final int state) {
        if (onStopListener != null) {
            // The listener is read again when the posted task runs, so one cleared in the meantime
            // is skipped.
            ThreadUtils.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (this) {
                        if (onStopListener != null) {
                            onStopListener.onComplete(state);
                        }
                    }
                }
            });
        }
    }

    // -------------------------------------------------------------------------
    // Preferences
    // -------------------------------------------------------------------------

    private synchronized boolean isEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(getEnabledKey(context), false);
    }

    private String getEnabledKey(Context context) {
        return context.getString(R.string.pref_renderer_sleep_timer_key);
    }

    public int getDurationSeconds(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Without a stored value the duration is 900 seconds.
        return prefs.getInt(getDurationKey(context), 900);
    }

    private String getDurationKey(Context context) {
        return context.getString(R.string.pref_renderer_sleep_timer_seconds_key);
    }

    public synchronized boolean getPlayToEnd(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Without a stored value, play-to-end defaults to true.
        return prefs.getBoolean(getPlayToEndKey(context), true);
    }

    private String getPlayToEndKey(Context context) {
        return context.getString(R.string.pref_renderer_sleep_timer_playtoend_key);
    }

    // -------------------------------------------------------------------------
    // Schedulers
    // -------------------------------------------------------------------------

    private synchronized void notifyStatus() {
        if (statusListener != null) {
            ThreadUtils.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (this) {
                        if (statusListener != null) {
                            // Status listeners always receive 0; they are expected to poll
                            // getRemainingText for the content.
                            statusListener.onComplete(0);
                        }
                    }
                }
            });
        }
    }

    private synchronized void scheduleExpiry(final Context context, long delaySeconds) {
        BaseApplication.assertCondition(expiryFuture == null);
        // Once the scheduler is shut down, no expiry is scheduled and expiryFuture stays null.
        if (!scheduler.isShutdown()) {
            if (debug) Logger2.verbose(tag, "Starting expiry scheduler");
            expiryFuture = scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    stopSchedulers();
                    onExpired(context);
                }
            }, delaySeconds, TimeUnit.SECONDS);
        }
    }

    private synchronized void scheduleStatusUpdates() {
        BaseApplication.assertCondition(statusUpdateFuture == null);
        if (!scheduler.isShutdown()) {
            if (debug) Logger2.verbose(tag, "Starting status update scheduler");
            statusUpdateFuture = scheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    // Each tick moves to a background thread, so the scheduler thread never waits
                    // for the SleepTimer lock that notifyStatus takes.
                    ThreadUtils.executeBackground(new Runnable() {
                        @Override
                        public void run() {
                            notifyStatus();
                        }
                    });
                }
            }, 100, 900, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Not synchronized itself, but each of the two methods it calls is.
     */
    private void stopSchedulers() {
        stopStatusUpdates();
        stopExpiry();
    }

    private synchronized void stopStatusUpdates() {
        if (statusUpdateFuture != null) {
            if (debug) Logger2.verbose(tag, "Stopping status update scheduler");
            // cancel(false) lets a tick that is already running finish.
            statusUpdateFuture.cancel(false);
            statusUpdateFuture = null;
        }
    }

    private synchronized void stopExpiry() {
        if (expiryFuture != null) {
            if (debug) Logger2.verbose(tag, "Stopping expiry scheduler");
            expiryFuture.cancel(false);
            expiryFuture = null;
        }
    }
}
