/*
 * Keeps one shared runner that executes CastDeviceConnectTask on the renderer executor and turns
 * its status messages and outcome into FeedbackReceiver calls and an optional completion callback.
 * prepare creates the runner on first use. If a task is already running, prepare only attaches
 * another listener, so concurrent callers share one run. reset cancels the run, drops the
 * listeners and discards the instance. isCastReady and routeMatches check, without starting
 * anything, whether the saved route is selected and the cast manager is connected with a remote
 * media player.
 */
package com.evdelin.mediarenderer.service;

import android.content.Context;
import android.text.TextUtils;

import com.evdelin.app.BaseApplication;
import com.evdelin.feedback.FeedbackReceiver;
import com.evdelin.mediarenderer.playback2.MediaRouterHelper;
import com.evdelin.mediarenderer.playback2.RendererBase;
import com.evdelin.mediarenderer.playback2.RouteUtil;
import com.evdelin.task.BackgroundTask;
import com.evdelin.task.TaskRunner;
import com.evdelin.util2.Callbacks;
import com.evdelin.util2.Logger2;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

import java.util.concurrent.Executor;

/**
 * <p>Runs the {@link CastDeviceConnectTask} and provides helper methods for cast-related
 * checks.</p>
 */
public class CastPrepareHelper extends TaskRunner {

    private final static String logTag = "b";
    private static final boolean debugEnabled = BaseApplication.isDebugBuild();

    /**
     * Shared runner, created lazily by prepare and cleared by reset.
     */
    private static CastPrepareHelper instance;

    public static void reset() {
        if (instance != null) {
            instance.cancel2();
            instance.clearListeners();
            instance = null;
        }
    }

    @Override
    protected Executor getExecutor() {
        // Tasks run on the renderer's shared executor.
        return RendererBase.executor;
    }

    /**
     * A null context or a missing cast manager fails an assertion and gives false. Otherwise all
     * three must hold: the router's selected route has the saved id, the manager is connected, and
     * a remote media player exists.
     */
    public static boolean isCastReady(Context context) {
        if (context == null) {
            BaseApplication.assertFail();
            return false;
        }

        VideoCastManager castManager = VideoCastManager.getInstance();
        if (castManager == null) {
            BaseApplication.assertFail();
            return false;
        }

        String wantedRouteId = RouteUtil.getSelectedRouteId(context);
        return routeMatches(MediaRouterHelper.getMediaRouter(), wantedRouteId) &&
                castManager.isConnected() && castManager.getRemoteMediaPlayer() != null;
    }

    public static boolean routeMatches(android.support.v7.media.MediaRouter mediaRouter,
                                       String wantedRouteId) {
        // TextUtils.equals treats two nulls as equal, so a null saved id matches only a selected
        // route whose id is also null.
        return TextUtils.equals(wantedRouteId, mediaRouter.getSelectedRoute().getId());
    }

    public static boolean isPreparing() {
        // False when prepare was never called or after reset.
        return instance != null && instance.isRunning();
    }

    /**
     * Starts preparing the cast device, or attaches to the preparation already running.
     *
     * @param callback  optional; called with 1 on success and 0 otherwise
     */
    public static void prepare(final Callbacks.CompletionCallback callback) {
        Context context = BaseApplication.getAppContext();
        if (context == null) {
            BaseApplication.assertFail();
            return;
        }

        if (instance == null) {
            instance = new CastPrepareHelper();
        }

        final CastPrepareHelper helper = instance;

        // One listener per prepare call; each one removes itself from the runner when its run
        // finishes.
        BackgroundTask.JobListener jobListener = new BackgroundTask.JobListener() {

            @Override
            public void onJob(String msgType, String message, String... args) {
                if (debugEnabled) {
                    Logger2.verbose(logTag, "CastPrepareTask.onStatusUpdate(): msgType="
                            + msgType);
                }
                // Each status message from the task is shown as a warning in the prepare-renderer
                // category.
                FeedbackReceiver.warning(context,
                        RendererBase.categoryPrepareRenderer, message);
            }

            @Override
            public void onFinished(boolean cancelled, String message) {
                FeedbackReceiver.complete(context, RendererBase.categoryPrepareRenderer);

                boolean failed;
                // Failure is reported when the task was cancelled or when a non-empty error message
                // is present. The message is also shown as progress.
                if (cancelled || !TextUtils.isEmpty(message)) {
                    failed = true;
                    if (!TextUtils.isEmpty(message)) {
                        FeedbackReceiver.progress(context,
                                RendererBase.categoryPrepareRenderer, message);
                    }
                } else {
                    failed = false;
                }

                if (callback != null) {
                    // The callback receives 1 when failed is true, and 0 after a run that was
                    // neither cancelled nor ended with a message.
                    callback.onComplete(failed ? 1 : 0);
                }

                helper.removeListener(this);
            }
        };

        // A running task is shared: the new listener receives its updates and outcome instead of a
        // second task starting.
        if (CastPrepareHelper.instance.isRunning()) {
            Logger2.warn(logTag, "... the cast prepare task is already running: "
                    + "attaching callback");
            CastPrepareHelper.instance.addListener(jobListener);
            return;
        }

        // Each new run gets a new task object, so its counters, phase and messages start from
        // their initial values.
        CastDeviceConnectTask connectTask = new CastDeviceConnectTask();
        CastPrepareHelper.instance.start(context, connectTask, jobListener);
    }

}
