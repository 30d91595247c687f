/*
 * Delivers a finished command's result on the main thread: it passes the code and message to the
 * command's ErrorCallback, which receives code 0 on success too, then invalidates the session's
 * cached state and, only for a non-zero code, resumes session monitoring.
 */
package com.evdelin.mediarenderer.playback2;

class CommandResultPoster implements Runnable {
    private final AsyncCommandRunnable runnable;
    private final int code;
    private final String message;

    CommandResultPoster(AsyncCommandRunnable runnable, int code, String message) {
        this.runnable = runnable;
        this.code = code;
        this.message = message;
    }

    @Override
    public void run() {
        runnable.callback.onFailure(code, message);

        ControlSession session = runnable.controller.getControlSession();
        if (session != null) {
            session.onStateInvalidated();
        }

        if (code != 0 && session != null) {
            session.resumeMonitoring();
        }
    }
}
