/*
 * Runs an AsyncTask and passes its outcome, whether finished or cancelled, as a code and a message
 * to the single ErrorCallback set with setListener. Both paths call onFailure, and only the code
 * tells them apart.
 */
package com.evdelin.util;

import android.os.AsyncTask;

public abstract class CallbackAsyncTask<Params, Progress, Result extends CallbackAsyncTask.TaskResult> extends AsyncTask<Params, Progress, Result> {
    private com.evdelin.util2.Callbacks.ErrorCallback listener;

    /**
     * The factory methods use code 0 for success, with a null message, and code 1 for failure.
     */
    public static class TaskResult {
        public static TaskResult success() {
            return new TaskResult(0, null);
        }

        public static TaskResult failure(String message) {
            return new TaskResult(1, message);
        }

        private final int code;
        private final String message;

        public TaskResult(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getCode() { return code; }

        public String getMessage() {
            return message;
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        deliverResult(result);
    }

    @Override
    protected void onCancelled(Result result) {
        deliverCancellation(result);
    }

    public void setListener(com.evdelin.util2.Callbacks.ErrorCallback listener) {
        this.listener = listener;
    }

    /**
     * A null result is reported as code 0 with no message; if no listener is set, the result is
     * dropped.
     */
    protected void deliverResult(Result result) {
        if (listener != null) {
            listener.onFailure(result == null ? 0 : result.getCode(), result == null ? null : result.getMessage());
        }
    }

    /**
     * A cancelled task with no result reports code 2, which differs from the factory codes 0 and
     * 1.
     */
    protected void deliverCancellation(Result result) {
        if (listener != null) {
            listener.onFailure(result == null ? 2 : result.getCode(), result == null ? null : result.getMessage());
        }
    }
}
