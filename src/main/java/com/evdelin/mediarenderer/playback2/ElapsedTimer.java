/*
 * Tracks elapsed playback time as a stored total plus, while running, the wall-clock milliseconds
 * since the current run began. Every mutator and getElapsedMillis share one lock, so calls can
 * come from different threads. stop folds the running span into the total, so a later start
 * continues from it rather than from zero.
 */
package com.evdelin.mediarenderer.playback2;

/**
 * A class representing time elapsed since it was last reset and/or started. Used for renderer.
 */
@SuppressWarnings("WeakerAccess")
public class ElapsedTimer {

    // State
    long accumulatedMillis = 0;
    /**
     * -1 marks the stopped state; any other value is the currentTimeMillis at which the current
     * run began.
     */
    long startedAtMillis = -1;

    // Synchronization
    private final Object lock = new Object();

    //
    // Ctor
    //
    public ElapsedTimer() {
    }


    //
    // Public methods
    //

    public void resumeFrom(long elapsedMillis) {
        synchronized (lock) {
            // Overwrites the total and restarts the clock even if it was already running; e.g.
            // resumeFrom(5000) then 2000 ms later getElapsedMillis returns 7000.
            accumulatedMillis = elapsedMillis;
            startedAtMillis = System.currentTimeMillis();
        }
    }

    public void stopAt(long elapsedMillis) {
        synchronized (lock) {
            accumulatedMillis = elapsedMillis;
            startedAtMillis = -1;
        }
    }

    public void start() {
        synchronized (lock) {
            if (startedAtMillis == -1) {
                startedAtMillis = System.currentTimeMillis();
            } else {
                // Silently ignore re-start when started
            }
        }
    }

    public void stop() {
        synchronized (lock) {
            if (startedAtMillis != -1) {
                accumulatedMillis = computeElapsed();
                startedAtMillis = -1;
            } else {
                // Silently ignore re-stop when stopped
            }
        }
    }

    public void reset() {
        synchronized (lock) {
            accumulatedMillis = 0;
            startedAtMillis = -1;
        }
    }

    public long getElapsedMillis() {
        synchronized (lock) {
            return computeElapsed();
        }
    }

    public long getAccumulatedMillis() {
        return accumulatedMillis;
    }

    private long computeElapsed() {
        long elapsed = accumulatedMillis;

        if (startedAtMillis > 0L) {
            long millisSinceStart = System.currentTimeMillis() - startedAtMillis;
            elapsed += millisSinceStart;
        }

        return elapsed;
    }
}
