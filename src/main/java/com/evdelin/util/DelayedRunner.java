/*
 * Merges bursts of trigger calls into at most one onTick per delayMillis, then calls onIdle once
 * the triggers stop.
 */
package com.evdelin.util;

/**
 * Call trigger whenever an update should happen, for minimum of delayMillis interval between events.
 *
 */
public class DelayedRunner {
    final private long delayMillis;
    private boolean firstRun = true;
    private boolean pending = false;
    private boolean scheduled = false;

    public DelayedRunner(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    /**
     * After an idle period the first tick comes a fixed 1000 ms after the trigger; a trigger made
     * while a run is scheduled only sets pending.
     */
    public synchronized void trigger() {
        pending = true;
        if (!scheduled) {
            if (firstRun) {
                firstRun = false;
            }
            scheduled = true;
            com.evdelin.util2.ThreadUtils.scheduleDelayed(new Runnable() {
                @Override
                public void run() {
                    fire();
                }
            }, 1000);
        }
    }

    /**
     * With delayMillis 500 and one trigger at time 0, onTick runs at 1000; with no new trigger,
     * onIdle runs at 1500 and the runner goes idle.
     */
    private synchronized void fire() {
        if (pending) {
            pending = false;
            onTick();
            scheduled = true;
            com.evdelin.util2.ThreadUtils.scheduleDelayed(new Runnable() {
                @Override
                public void run() {
                    fire();
                }
            }, delayMillis);
        } else {
            onIdle();
            scheduled = false;
        }
    }

    protected void onTick() {
    }

    protected void onIdle() {
    }
}
