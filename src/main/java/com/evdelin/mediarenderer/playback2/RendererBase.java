/*
 * Abstract base for playback renderers bound to a MusicService. Subclasses supply playback
 * control, queue handling, state queries and a DeviceCapsProfile. The base turns a play request
 * into a route selection and derives station status from the current queue item. Progress and
 * errors flow back through the Listener and Callback interfaces, and one static executor is shared
 * by every renderer.
 */
package com.evdelin.mediarenderer.playback2;

import android.support.v7.media.MediaRouter;

import com.evdelin.mediarenderer.service.MusicService;
import com.evdelin.queue2.QueueItem;
import com.evdelin.queue.impl.QueueItemImpl;
import com.evdelin.util.PlayerControlView;
import com.evdelin.util2.Callbacks;
import com.evdelin.util2.ThreadUtils;

import java.util.concurrent.Executor;

public abstract class RendererBase {
    public static String categoryPrepareRenderer = "FR_CATEGORY_PREPARE_RENDERER";

    /**
     * Protected and mutable so subclasses, including AudioNoisyGuard, use it to start services,
     * register receivers and select routes; playRequest does nothing while it is null.
     */
    protected MusicService service;

    /**
     * Static, so every renderer instance submits work to this single SerialExecutor.
     */
    public static final Executor executor = new ThreadUtils.SerialExecutor();

    /**
     * Source for isReadyToPlay and isStation, both of which handle a null result.
     */
    public abstract QueueItem getCurrentItem();

    public RendererBase(MusicService service) {
        this.service = service;
    }

    protected void playRequest(PlayerControlView playerControlView) {
        if (service == null) {
            return;
        }

        // With a view, its state is refreshed and the first router route whose id contains its
        // label is selected as a non-local route; if no route matches, nothing changes. A null
        // view switches back to the local route.
        if (playerControlView != null) {
            playerControlView.refreshState();
            MediaRouter.RouteInfo route = MediaRouterHelper.findRouteByIdPart(playerControlView.getLabel());
            if (route != null) {
                if (service != null) {
                    service.selectNonLocalRoute(route);
                }
            }
        } else {
            service.selectLocalRoute2();
        }
    }

    public interface Listener {
        void onEventCode(String category, int code);
        void onEvent(String code);
        void onEventDetail(String category, long code, String error, Object extra);
        void onEventTimed(String code, String error, int extra, long timeSinceStartMillis);
        void onWarning(String warning);
    }

    public abstract void setListener(Listener listener);

    /**
     * Completion hook passed to loadMediaAt and setCompletionCallback, reporting either success or
     * a failure message.
     */
    public interface Callback {
        void onComplete();
        void onFailure(String error);
    }

    public abstract void setSource(String source);

    public abstract void connect(Callbacks.CompletionCallback callback);

    public abstract void setCompletionCallback(Callback callback);
    public abstract boolean isActive();

    public abstract boolean applyFlags(boolean checkView, boolean checkAudioFocus);

    /**
     * Returns the DeviceCapsProfile that decides which tracks this renderer accepts.
     */
    public abstract DeviceCapsProfile getCapsProfile(boolean checkView);

    public abstract boolean isSupported(int feature);

    public abstract void release();

    public abstract void stop2();

    public abstract void restart();
    public abstract void resume();

    public abstract void setQueueItem(QueueItem queueItem);
    public abstract void prepare2();
    public abstract void loadMedia2(QueueItem queueItem);
    public abstract void setNextUri(String uri);
    public abstract boolean isPaused();
    public abstract void pause2();
    public abstract boolean isSeekable();
    public abstract void seekTo2(int seconds);
    public abstract void skipNext();
    public abstract void rewind();
    public abstract void fastForward();

    public abstract void loadMediaAt(QueueItem queueItem, long resumePoint, Callback callback);

    public abstract boolean hasNext();
    public abstract boolean hasPrevious();
    public abstract void notifyEvent(QueueItemImpl queueItem, Object event);
    public abstract int getProgress();
    public abstract void stop(boolean notifyListeners);
    public abstract void setVolume(int proportion);
    public abstract int getBufferPercent();
    public abstract int getState();
    /**
     * Checked by AudioNoisyGuard's receiver before it sends a pause command.
     */
    public abstract boolean isPlayingAudio();
    public abstract long getPosition();
    public abstract void updateDeviceQueue();

    /**
     * True when there is no current item; otherwise whether it is a live broadcast, which never
     * completes.
     */
    protected boolean isReadyToPlay() {
        // Example: no item gives true, an item whose track is explicit gives true, and any other
        // item gives false.
        QueueItem queueItem = getCurrentItem();
        return queueItem != null ? queueItem.getTrack().isExplicit() : true;
    }

    /**
     * A live station is an explicit (broadcast) item.
     */
    protected boolean isStation() {
        // Unlike isReadyToPlay, a missing item gives false here.
        QueueItem queueItem = getCurrentItem();
        return queueItem != null && queueItem.getTrack().isExplicit();
    }
}
