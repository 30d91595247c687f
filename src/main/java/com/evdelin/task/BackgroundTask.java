/*
 * Provides an AsyncTask base on which subclasses do work off the UI thread and talk to a
 * JobListener through progress updates. Every update passes through dispatchProgress on the UI
 * thread: "run_in_ui_thread" updates call runJob while the background thread waits on a latch for
 * up to 10 seconds, and all other updates go to the listener as a job. Cancelling sets AsyncTask's
 * flag and also counts down the latch a pause waits on, so a sleeping task wakes at once. At the
 * end the listener set by attach gets onFinished with the cancelled flag and any error stored by
 * abortWithError.
 */
package com.evdelin.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.evdelin.util2.Logger2;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class BackgroundTask extends AsyncTask<Void, String, Void> {
    private final static String logTag = "a";
    /**
     * Shared by every task in the process; ids run 1, 2, 3 and serve only to match a UI job with
     * its latch.
     */
    private static int jobCounter = 1;

    private Context context;
    private JobListener listener;
    private String lastError;
    private volatile String uiJobId;
    private volatile CountDownLatch uiLatch;
    private CountDownLatch sleepLatch;

    /**
     * Attaches the context and the listener that receives jobs and the finish notification.
     */
    public void attach(Context context, JobListener listener) {
        this.context = context;
        this.listener = listener;
    }

    // Following is for task to indicate cancellation from inside task.
    protected boolean abortWithError(String errorMessage) {
        // Stored for handleCancelled to pass to onFinished; the method always returns false.
        lastError = errorMessage;
        cancel(false);
        cancelSleep();
        return false;
    }

    public void cancelFromUser(boolean cancel) {
        Logger2.verbose(logTag, "promptButtonClicked(cancel=" + cancel + "): task.getStatus()=" + this.getStatus());

        if (cancel)   {
            // cancel(false) does not interrupt the background thread, so cancelSleep is still
            // needed to end a pause early.
            if (this.cancel(false)) {
                Logger2.verbose(logTag, "  cancel succeed");
            } else {
                Logger2.verbose(logTag, "  cancel failed");
            }
            cancelSleep();
        }
    }

    public Context getContext() {
        return context;
    }

    protected abstract void runJob(String jobType,
                                    String jobId,
                                    String... args);

    @Override
    protected void onPreExecute() {
        Logger2.verbose(logTag, "onPreExecute");
        // Runs before any background work and does not check for null, so attach must have been
        // called first.
        listener.onJob("show_busy_b_none", "Initialising...");
    }

    protected boolean publishBusyMessage(String message) {
        if (isCancelled()) {
            return false;
        } else {
            // Arrives in dispatchProgress with the message in the identity slot, so
            // publishBusyMessage("Loading") gives listener.onJob("show_busy_b_none", "Loading")
            // with no extras.
            publishProgress("show_busy_b_none", message);
            return true;
        }
    }

    protected boolean runInUiThread(String jobType,
                                    String... args) {
        String jobId = "" + jobCounter++;

        Logger2.verbose(logTag, "Entered publishRunJobInUiThread: " +
                "jobType=" + jobType +
                ", jobId=" + jobId);

        if (isCancelled()) {
            Logger2.verbose(logTag, "  aborting job....task is cancelled");
            return false;
        }

        // With jobType "t" and args {"x"} the array is {"run_in_ui_thread", "t", id, "x"};
        // dispatchProgress strips the first three.
        String[] params = new String[3 + args.length];
        params[0] = "run_in_ui_thread";  // This goes to onProgressUpdate
        params[1] = jobType;
        params[2] = jobId;
        System.arraycopy(args, 0, params, 3, args.length);

        // Block here until the work is complete (at most 10 seconds). The simplest way to do
        // that is a latch.
        uiJobId = jobId;
        // Both uiJobId and this latch are set before publishProgress so the UI thread finds them
        // when runJob returns.
        uiLatch = new CountDownLatch(1);
        publishProgress(params);
        try {
            uiLatch.await(10, TimeUnit.SECONDS);
            uiLatch = null;
        }   catch (InterruptedException ex) {
            Log.e(logTag, "UI Job Interrupted Out: jobId=" + jobId);
        }
        // Returns true even when the wait timed out or was interrupted; false only when the task
        // was already cancelled.
        return true;
    }

    protected void dispatchProgress(String... values) {
        String jobType = values[0];

        if (jobType.equals("run_in_ui_thread")) {
            String[] trimmedValues = new String[values.length - 3];
            String type = values[1];
            String id = values[2];
            System.arraycopy(values, 3, trimmedValues, 0, values.length - 3);
            runJob(type, id, trimmedValues);

            // This is null once the background side has stopped waiting, and a late job must not
            // release a later job's latch.
            CountDownLatch latch = uiLatch;
            if (latch != null && id.equals(uiJobId)) {
                latch.countDown();
            }
        } else {
            String jobId = values[1];
            String[] params = new String[values.length - 2];
            System.arraycopy(values, 2, params, 0, values.length - 2);
            sendToListener(jobType, jobId, params);
        }
    }

    @Override
    protected void onCancelled(Void aVoid) {
        // AsyncTask calls onCancelled(Void) instead of onPostExecute once the task was cancelled,
        // so only one of the two finish paths reaches notifyFinished.
        handleCancelled(aVoid);
    }

    protected void handleCancelled(Void aVoid) {
        Logger2.verbose(logTag, "onCancelled(Void aVoid)");
        notifyFinished(true, lastError);
    }

    @Override
    protected void onCancelled() {
        Logger2.verbose(logTag, "onCancelled()");
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        handlePostExecute(aVoid);
    }

    protected void handlePostExecute(Void aVoid) {
        Logger2.verbose(logTag, "onPostExecute");
        notifyFinished(false, null);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        dispatchProgress(values);
    }

    private void notifyFinished(boolean cancelled,
                                String errorMessage) {
        if (listener != null) {
            listener.onFinished(cancelled, errorMessage);
        }
    }

    /**
     * synchronized lets only one thread sleep at a time; await returns early when cancelSleep
     * counts the latch down, an interrupt is swallowed, and the latch is cleared afterwards.
     */
    private synchronized void sleepInterruptibly(long millis) {
        // 1. Cancel any prior sleep.
        if (this.sleepLatch != null) {
            for (int i = 0; this.sleepLatch.getCount() > 0 && i < 10; i += 1) {
                this.sleepLatch.countDown();
            }
        }

        // 2. Create new and wait.
        this.sleepLatch = new CountDownLatch(1);
        try {
            Logger2.verbose(logTag, "Sleeping: interval=" + millis);
            this.sleepLatch.await(millis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        } finally {
            this.sleepLatch = null;
        }
    }

    /**
     * A true result does not mean the task is still running, since a cancel can wake the sleep
     * early.
     */
    protected boolean pause(long duration) {
        if (isCancelled()) {
            return false;
        }
        sleepInterruptibly(duration);
        return true;
    }

    protected void cancelSleep() {
        Logger2.verbose(logTag, "Cancelling sleep");
        // Read once into a local because the sleeper clears the field in its finally block; with
        // no sleeper this does nothing.
        CountDownLatch sleepLatch = this.sleepLatch;
        if (sleepLatch != null) {
            sleepLatch.countDown();
        }
    }

    protected void cancelTask() {
        if (this.cancel(false)) {
            Logger2.verbose(logTag, "  cancel succeed");
        } else {
            Logger2.verbose(logTag, "  cancel failed");
        }
        cancelSleep();
    }

    public void sendToListener(String type,
                               String identity,
                               String... extras) {
        // Jobs are dropped once the task is cancelled or has no listener.
        if (listener == null || isCancelled()) {
            return;
        }
        listener.onJob(type, identity, extras);
    }

    public interface JobListener {
        void onJob(String command, String identity, String... extras);
        void onFinished(boolean cancelled, String errorMessage);
    }
}
