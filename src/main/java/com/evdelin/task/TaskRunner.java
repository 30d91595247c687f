/*
 * Runs one BackgroundTask at a time and serves as its only JobListener, passing each job and the
 * finish event on to every registered listener. start registers the listener and starts the given
 * task only when none is running; otherwise it ignores the new task and wakes the running one from
 * any pause. onFinished clears the task before notifying, so isRunning is false and a new start
 * can begin inside a listener.
 */
package com.evdelin.task;

import android.content.Context;

import com.evdelin.app.BaseApplication;
import com.evdelin.task.BackgroundTask.JobListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

public abstract class TaskRunner implements JobListener {
    protected abstract Executor getExecutor();

    private final Set<JobListener> listeners = Collections.synchronizedSet(new HashSet<JobListener>());
    private BackgroundTask task;

    public void onJob(String type,
                      String identity,
                      String... extras) {
        // A synchronized set must be locked while iterated, or a concurrent add or remove could
        // break the loop.
        synchronized (listeners) {
            for (JobListener listener : listeners) {
                listener.onJob(type, identity, extras);
            }
        }
    }

    @Override
    public void onFinished(boolean cancelled, String errorMessage) {
        task = null;
        // Listeners are copied under the lock and called outside it, so one may remove itself
        // during onFinished.
        JobListener[] listenerArray = new JobListener[listeners.size()];
        synchronized (listeners) {
            listenerArray = listeners.toArray(listenerArray);
        }
        for (JobListener listener : listenerArray) {
            listener.onFinished(cancelled, errorMessage);
        }
    }

    public boolean isRunning() {
        return task != null;
    }

    public void addListener(JobListener listener) {
        listeners.add(listener);
    }

    public void removeListener(JobListener listener) {
        if (!listeners.contains(listener)) {
            BaseApplication.assertFail();
        }
        listeners.remove(listener);
    }

    public void clearListeners() {
        listeners.clear();
    }

    public void start(Context context,
                      BackgroundTask backgroundTask,
                      JobListener listener) {
        listeners.add(listener);

        if (task == null) {
            this.task = backgroundTask;
            task.attach(context, this);
            task.executeOnExecutor(getExecutor());
        } else {
            task.cancelSleep();
        }
    }

    public void cancel2() {
        if (task != null) {
            task.cancelFromUser(true);
        }
    }
}
