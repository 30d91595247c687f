/*
 * Runs background jobs for MusicService on its own HandlerThread. These jobs prepare upcoming
 * queue items for the renderer, send Last.fm now-playing updates and delayed scrobbles, and check
 * purchase state. Callers post messages through the small request methods, and handleMessage
 * dispatches each one on the single looper thread, so the handlers never overlap. Preparation
 * walks the queue in batches and, between items, polls for a pending cancel message and a change
 * of the current index. Scrobbles are scheduled for a computed future time and can be removed
 * before they fire.
 */
package com.evdelin.mediarenderer.service;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.evdelin.app.BaseApplication;
import com.evdelin.http.NetworkUtils2;
import com.evdelin.accounts.AdManager;
import com.evdelin.accounts.LastFmScrobbler;
import com.evdelin.media.model.AudioEntry;
import com.evdelin.mediarenderer.playback2.DeviceCapsProfile;
import com.evdelin.mediarenderer.playback2.RendererBase;
import com.evdelin.queue.PlayerController;
import com.evdelin.queue2.QueueItem;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.PurchaseManager;
import com.evdelin.util2.ThreadUtils;

import de.umass.lastfm.CallException;

class MusicServiceJobHandler extends Handler {
    private static final boolean debugEnabled = BaseApplication.isDebugBuild();
    private static final String TAG = "d";


    /**
     * Id of the last track passed to scrobbleTrack; -1 means none yet. It is read and written only
     * in handleScrobble on the looper thread, and it blocks a repeat only when the same id arrives
     * again straight after.
     */
    private long lastScrobbledId = -1L;

    private MusicService service;

    /**
     * getLooper waits until the new thread's looper exists and returns null if the thread has
     * already ended. In that case the thread is quit and null is returned, so callers must check
     * the result.
     */
    static MusicServiceJobHandler create(MusicService service) {
        HandlerThread thread = new HandlerThread("MusicServiceJobThread", 1);
        thread.start();
        Looper looper = thread.getLooper();
        if (looper != null) {
            return new MusicServiceJobHandler(looper, service);
        }
        else {
            thread.quit();
            return null;
        }
    }

    private MusicServiceJobHandler(Looper looper, MusicService service) {
        super(looper);
        this.service = service;
    }

    void quit() {
        // quitSafely lets messages already due finish but drops those scheduled for later, so any
        // pending delayed scrobble is discarded.
        getLooper().quitSafely();
    }

    void requestPrepareItems() {
        sendEmptyMessage(MSG_PREPARE_ITEMS_FOR_PLAYBACK);
    }

    void cancelPrepareItems() {
        // Cancellation is a marker left waiting in the queue: prepareBatch polls hasMessages for
        // it between items, and a later prepare request removes it.
        sendEmptyMessage(MSG_CANCEL_PREPARE_ITEMS_FOR_PLAYBACK);
    }

    void updateNowPlaying(long id) {
        Logger2.verbose(TAG, "lastfmUpdatePlayingNow()");

        // Queued at the front so the update runs before any preparation request already waiting;
        // the id travels boxed as a Long in obj.
        Message msg = Message.obtain(this, MSG_UPDATE_LASTFM_NOWPLAYING, id);
        sendMessageAtFrontOfQueue(msg);
    }

    void scrobble(QueueItem nowPlaying, long currentPosition) {
        Logger2.verbose(TAG, "lastfmScrobble()");

        long sizeBytes = nowPlaying.getTrack().getSizeBytes();
        long secondsPlayed = currentPosition / 1000;


        if (sizeBytes < 30) {
            if (debugEnabled) Logger2.verbose(TAG, "... not scrobbling. track too short");

            // track must be at least 30 secs long.
            return;
        }

        // The delay is min(half the size value, 240) minus the seconds already played. Example:
        // size 400 and position 50000 ms give min(200, 240) - 50 = 150, so the message is due 150
        // s from now.
        long halfTrack = sizeBytes / 2;
        long fourMinuteMark = 240;
        long toBePlayed = Math.min(halfTrack, fourMinuteMark);
        long secondsToScrobble = toBePlayed - secondsPlayed;
        if (debugEnabled) Logger2.verbose(TAG, "... secondsToScrobble=" + secondsToScrobble);

        // A negative delay puts the target time in the past, so the message is handled as soon as
        // the looper reaches it.
        long uptimeMillisToSend = SystemClock.uptimeMillis() + secondsToScrobble * 1000;

        // Only the id is posted; handleScrobble looks the item up again and checks it, so a track
        // change before the time arrives drops the scrobble even without cancelScrobble2.
        Message msg = Message.obtain(this, MSG_SCROBBLE_LASTFM, nowPlaying.getId());
        sendMessageAtTime(msg, uptimeMillisToSend);
    }

    void cancelScrobble2() {
        Logger2.verbose(TAG, "cancelScrobble()");

        // Removes every pending scrobble message, whichever track it was posted for.
        removeMessages(MSG_SCROBBLE_LASTFM);
    }

    void notifyIfPlaying() {
        // Runs on the caller's thread, not the looper. When the current collection is explicit and
        // the purchase check fails, it passes 99 to AdManager.consumeBudget.
        PlayerController playerController = PlayerController.getInstance();
        AudioEntry currSel = playerController.getCurrentCollection();
        if (currSel != null && currSel.isExplicit()) {
            if (!checkNetwork()) {
                AdManager.consumeBudget(99);
            }
        }
    }

    private static final int MSG_PREPARE_ITEMS_FOR_PLAYBACK = 1;
    /**
     * The cancel code is never acted on when dequeued; it only matters while it waits in the
     * queue.
     */
    private static final int MSG_CANCEL_PREPARE_ITEMS_FOR_PLAYBACK = 2;
    private static final int MSG_UPDATE_LASTFM_NOWPLAYING = 3;
    private static final int MSG_SCROBBLE_LASTFM = 4;
    private static final int MSG_CHECK_PURCHASE_STATE = 5;

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_PREPARE_ITEMS_FOR_PLAYBACK:
                // Clear any pending cancellation
                removeMessages(MSG_CANCEL_PREPARE_ITEMS_FOR_PLAYBACK);
                // Because this thread handles one message at a time, a cancel posted during
                // preparation stays queued, and prepareBatch sees it there.
                handlePrepareItems();
                break;
            case MSG_CANCEL_PREPARE_ITEMS_FOR_PLAYBACK:
                // Cancellation handled in handlePrepareItems()
                break;
            case MSG_UPDATE_LASTFM_NOWPLAYING:
                handleNowPlaying(msg);
                break;
            case MSG_SCROBBLE_LASTFM:
                handleScrobble(msg);
                break;
            case MSG_CHECK_PURCHASE_STATE:
                handleStateCheck();
                break;
            default:
                // Unknown message codes are ignored.
                return;
        }
    }

    /**
     * Select items from <code>queue</code> that are playable
     * by the renderer and request that they be prepared for
     * playback
     */
    private void handlePrepareItems()
    {
        // Exceptions are logged and reported here instead of propagating out of handleMessage into
        // the looper.
        try {
            doPrepareItems();
        }
        catch (Exception ex)
        {
            Logger2.error(TAG, "handlePrepareItemsMessage(): " + ex);

            BaseApplication.reportEvent(null, "handlePrepareItemsMessage()", ex.toString());
        }
    }

    private void doPrepareItems() {
        if (debugEnabled) Logger2.verbose(TAG, "Entering handlePrepareItemsMessage()");

        // Preparation needs both a renderer and its capability profile; without either, nothing is
        // done and the device queue is not touched.
        RendererBase renderer = service.getPlayback();
        if (renderer == null)
        {
            if (debugEnabled) Logger2.verbose(TAG, "  handlePrepareItemsMessage() : playback == null");

            return;
        }

        DeviceCapsProfile devCaps = renderer.getCapsProfile(false);
        if (devCaps == null) {
            if (debugEnabled) Logger2.verbose(TAG, "  handlePrepareItemsMessage() : devCaps == null");

            return;
        }

        PlayerController playerController = PlayerController.getInstance();
        int iSelectedItem = playerController.getCurrentIndex();
        // With no current item there is nothing ahead to prepare, but the device queue may still
        // need refreshing.
        if (iSelectedItem < 0) {
            if (debugEnabled) Logger2.verbose(TAG, "  handlePrepareItemsMessage() : iSelectedItem < 0");

            if (service.shouldUpdateDeviceQueue()) {
                if (debugEnabled) Logger2.info(TAG, "  handlePrepareItemsMessage() : updating device queue");

                renderer.updateDeviceQueue();
            }

            return;
        }

        boolean useTranscoding = service.isTranscodingEnabled();

        // The renderer's buffer percent is used as the number of items after the current one to
        // prepare. Example: current index 3, value 50 and queue size 30 give start 4 and end
        // min(29, 53) = 29, handled as batches 4 to 23 and 24 to 29.
        int phantomLookAhead = renderer.getBufferPercent();
        int startPositionToPrepare = iSelectedItem + 1;
        int endPositionToPrepare = Math.min(playerController.getQueueSize() - 1, iSelectedItem + phantomLookAhead);

        // Half-second pause before the batches begin; a cancel or index change arriving during it
        // is caught by the first item's checks.
        ThreadUtils.sleepQuietly(500L);

        // iBatch counts finished batches. It stays 0 when start exceeds end, for example when the
        // current item is last in the queue or the look-ahead is zero or less.
        int iBatch = 0;
        // Returns at the first batch that reports a change or cancellation, so later batches and
        // the final device queue update are skipped.
        for (int iStart = startPositionToPrepare; iStart <= endPositionToPrepare; iStart += BATCH_SIZE) {
            if (!prepareBatch(renderer, useTranscoding, iSelectedItem, iStart,
                    Math.min(endPositionToPrepare, iStart + BATCH_SIZE - 1), devCaps, playerController)) {
                return;
            }
            iBatch++;
        }


        // If nothing needed to be prepared, still let the renderer know that we're ready to go.
        if (iBatch == 0 && service.shouldUpdateDeviceQueue())
        {
            renderer.updateDeviceQueue();
        }

        if (debugEnabled) Logger2.verbose(TAG, "Leaving handlePrepareItemsMessage()");
    }


    /**
     * Returns true if the batch was processed, false if the selected item
     * changed or the operation was cancelled.
     */
    private boolean prepareBatch(RendererBase renderer, boolean useTranscoding,
                                 int iSelectedItem, int startPos, int endPos,
                                 final DeviceCapsProfile devCaps, final PlayerController playerController) {
        if (debugEnabled) Logger2.verbose(TAG, "  prepareBatchOfItems(): startIdx=" + startPos + ", endIdx=" + endPos);

        for (int idx = startPos; idx <= endPos; idx++) {
            QueueItem item = playerController.getSongAt(idx);
            // A null item ends the loop early, after which the final checks and the device queue
            // update still run for the items already handled.
            if (item == null) break;      // end of list

            // Checked before each item so that work stops as soon as the current index moves.
            if (iSelectedItem != playerController.getCurrentIndex()) {
                if (debugEnabled) Logger2.verbose(TAG, "  prepareBatchOfItems() : selected item index changed - stop selecting playable resources");

                return false;
            }

            if (hasMessages(MSG_CANCEL_PREPARE_ITEMS_FOR_PLAYBACK)) {
                if (debugEnabled) Logger2.verbose(TAG, "  prepareBatchOfItems() : operation cancelled - stop selecting playable resources");

                return false;
            }

            service.selectPlayableResource(item, devCaps, useTranscoding);

            // A full batch of 20 therefore spends at least five seconds in these pauses before its
            // device queue update.
            ThreadUtils.sleepQuietly(PREPARE_DELAY);
        }

        // Checked again after the loop, because the index or cancellation may have changed during
        // the last item's pause. The device queue is updated only for a batch that finished
        // unchanged.
        if (iSelectedItem != playerController.getCurrentIndex()) {
            if (debugEnabled) Logger2.verbose(TAG, "  prepareBatchOfItems() : selected item index changed - stop selecting playable resources");

            return false;
        }

        if (hasMessages(MSG_CANCEL_PREPARE_ITEMS_FOR_PLAYBACK)) {
            if (debugEnabled) Logger2.verbose(TAG, "  prepareBatchOfItems() : operation cancelled - returning without updating device queue");

            return false;
        }

        if (service.shouldUpdateDeviceQueue()) {
            if (debugEnabled) Logger2.verbose(TAG, "  prepareBatchOfItems() : updating device queue");

            renderer.updateDeviceQueue();
        }

        return true;
    }

    private static final long PREPARE_DELAY = 250L;     // delay after each resource is prepared
    private static final int BATCH_SIZE     = 20;       // number of items prepared per batch


    private void handleNowPlaying(Message msg) {
        try {
            if (debugEnabled) Logger2.verbose(TAG, "handleLastfmUpdatePlayingNow()");

            // The boxed id posted by updateNowPlaying; the item is looked up again because the
            // queue may have changed since posting.
            Long id = (Long) msg.obj;

            PlayerController playerController = PlayerController.getInstance();

            QueueItem nowPlaying = playerController.getSongById(id.longValue());
            if (nowPlaying == null) return;

            if (!LastFmScrobbler.isScrobblingEnabled(service)) {
                if (debugEnabled) Logger2.verbose(TAG, "... not updating now playing: scrobbling switched off");

                return;
            }

            if (!NetworkUtils2.isConnected(service)) {
                if (debugEnabled) Logger2.verbose(TAG, "... not updating now playing: network not available");

                return;
            }

            LastFmScrobbler.updateNowPlaying(service.getApplication(),
                    nowPlaying.getTrack());
        }
        catch (CallException ex) {
            // A CallException from the Last.fm library is treated as a credentials problem; any
            // other failure is only logged.
            LastFmScrobbler.notifyBadCredentials();
        }
        catch (Exception ex)
        {
            Logger2.error("lastfm playing now failed: " + ex.toString());
        }
    }

    private void handleScrobble(Message msg) {
        try {
            if (debugEnabled) Logger2.verbose(TAG, "handleLastfmScrobble()");

            Long id = (Long) msg.obj;

            // Skips a repeat of the immediately previous scrobble, for example when scrobble was
            // called twice for the same track.
            if (lastScrobbledId == id.longValue()) {
                if (debugEnabled) Logger2.verbose(TAG, "... not scrobbling: last scrobbled track is the same as this one");

                return;
            }

            PlayerController playerController = PlayerController.getInstance();

            QueueItem nowPlaying = playerController.getSongById(id.longValue());
            if (nowPlaying == null)
            {
                if (debugEnabled) Logger2.verbose(TAG, "... not scrobbling: nothing selected in queue");

                return;
            }

            QueueItem currentItem = PlayerController.getInstance().getNextSong();
            // The scrobble goes ahead only when getNextSong returns an item with the same id as
            // the one posted.
            if (currentItem == null || currentItem.getId() != nowPlaying.getId())
            {
                if (debugEnabled) Logger2.verbose(TAG, "... not scrobbling: different song now playing");

                return;
            }

            if (!LastFmScrobbler.isScrobblingEnabled(service)) {
                if (debugEnabled) Logger2.verbose(TAG, "... not scrobbling: scrobbling switched off");

                return;
            }

            if (!NetworkUtils2.isConnected(service)) {
                if (debugEnabled) Logger2.verbose(TAG, "... not scrobbling: network not available");

                return;
            }

            // Recorded before the call, so if the scrobble fails, a later message for this id is
            // skipped rather than retried.
            lastScrobbledId = nowPlaying.getId();

            LastFmScrobbler.scrobbleTrack(service.getApplication(),
                    nowPlaying.getTrack());
        }
        catch (CallException ex) {
            LastFmScrobbler.notifyBadCredentials();
        }
        catch (Exception ex)
        {
            Logger2.error(TAG, "lastfm scrobble failed: " + ex.toString());
        }
    }

    private void handleStateCheck() {
        // Acts only when the purchase check fails and the renderer is playing an explicit track.
        // Stopping playback and PurchaseManager.init are posted to the main thread rather than run
        // here.
        if (!checkNetwork() && hasPlayableTrack()) {
            ThreadUtils.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    RendererBase playback = service.getPlayback();
                    if (playback != null) {
                        playback.stop(true);
                    }

                    PurchaseManager.init(service);
                }
            });
        }
    }

    /**
     * True only when a renderer exists, is playing audio and has a current item whose track is
     * explicit.
     */
    private boolean hasPlayableTrack() {
        RendererBase renderer = service.getPlayback();
        if (renderer == null) return false;

        if (!renderer.isPlayingAudio()) return false;

        QueueItem state = renderer.getCurrentItem();
        if (state == null) return false;

        return state.getTrack().isExplicit();
    }

    private boolean checkNetwork() {
        // Returns the PurchaseManager purchase state for the application's analytics id.
        return PurchaseManager.isPurchased(service, BaseApplication.getAnalyticsIdOf(service.getApplication()));
    }
}
