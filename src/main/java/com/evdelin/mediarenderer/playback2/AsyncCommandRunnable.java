/*
 * Runs one queued playback command for RendererController on the controller's single-thread
 * executor: it submits the command as a CommandTask to the controller's thread pool, waits up to
 * 30 seconds for the result, and turns a timeout or exception into code 1 with a message. Whatever
 * the outcome, it posts the code and message to the main thread through CommandResultPoster,
 * re-enables the session's events for the command and decrements the scheduled-command counter
 * that runAsyncCommand incremented.
 */
package com.evdelin.mediarenderer.playback2;

import com.evdelin.util2.Logger2;
import com.evdelin.util2.ThreadUtils;
import com.evdelin.util2.Callbacks.ErrorCallback;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

class AsyncCommandRunnable extends RendererController.CommandRunnable {
    final RendererController controller;
    final PlaybackCommander.Command sourceCommand;
    final ErrorCallback callback;

    AsyncCommandRunnable(RendererController controller, PlaybackCommander.Command cmdToExecute, PlaybackCommander.Command cmdAtInception, ErrorCallback callback) {
        // CommandRunnable is an inner class of RendererController, so its constructor needs the
        // enclosing controller instance, supplied by the qualified super call.
        controller.super(cmdToExecute);
        this.controller = controller;
        this.sourceCommand = cmdAtInception;
        this.callback = callback;
    }

    @Override
    public void run() {
        if (RendererController.DEBUG) Logger2.verbose("ASYNCCMDRUNNABLE", "Start: AsyncUpnpCmdRunnable.run(): Cmd=" + sourceCommand.getName());
        ControlSession session = controller.getControlSession();
        if (session != null) {
            // Suppresses the session's command events under this command's name while it runs; the
            // finally block turns them back on, on every exit path.
            session.disableCmdEvents(sourceCommand.getName());
        }

        PlaybackCommander.CommandTask task = controller.commands.new CommandTask(command);
        Future<PlaybackCommander.CommandResult> future = controller.commandExecutor.submit(task);
        PlaybackCommander.CommandResult result = new PlaybackCommander.CommandResult();
        try {
            // Waiting here blocks only the single command thread, so queued commands run one at a
            // time while a pool thread does the work; no result within 30 seconds is reported as a
            // timeout.
            result = future.get(30, TimeUnit.SECONDS);
            if (RendererController.DEBUG) Logger2.verbose("ASYNCCMDRUNNABLE", "Got result: Cmd=" + sourceCommand.getName());
        } catch (TimeoutException e) {
            result.code = 1;
            result.message = "Timeout waiting for " + command.getName() + " action to complete";
            if (RendererController.DEBUG) Logger2.verbose("ASYNCCMDRUNNABLE", "Timeout: Cmd=" + sourceCommand.getName());
        } catch (Exception e) {
            result.code = 1;
            result.message = "Exception running action " + command.getName() + ": " + e.toString();
            if (RendererController.DEBUG) Logger2.verbose("ASYNCCMDRUNNABLE", "Exception: Cmd=" + sourceCommand.getName());
        } finally {
            ThreadUtils.postToMainThread(new CommandResultPoster(this, result.code, result.message));

            if (session != null) {
                session.enableCmdEvents(sourceCommand.getName());
            }

            // Balances the increment in runAsyncCommand; without it the count would stay high and
            // runAsyncCommand would refuse new commands once it exceeds 3.
            controller.scheduledCommandCount.decrementAndGet();
            if (RendererController.DEBUG) Logger2.verbose("ASYNCCMDRUNNABLE", "Finally: Cmd=" + sourceCommand.getName() +
                    ", decremented counter: mNumScheduledAndOrRunningCommands=" + controller.scheduledCommandCount);
        }
        if (RendererController.DEBUG) Logger2.verbose("ASYNCCMDRUNNABLE", "End: AsyncUpnpCmdRunnable.run(): Cmd=" + sourceCommand.getName());
    }
}
