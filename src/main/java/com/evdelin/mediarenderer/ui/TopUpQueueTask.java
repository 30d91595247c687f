/*
 * Runs in the background and keeps asking `PlayerController` to add to the queue until the queue
 * has grown by the requested number of items. It blocks on a fresh latch for each request until a
 * callback arrives. The loop ends when a stop is requested, the task is cancelled, the target size
 * is reached, the attempts exceed the requested count plus ten, or the player has nothing next.
 * Every callback except `onComplete` and `onStarted` cancels the task, so the loop stops after
 * that request. Start and completion are reported through `FeedbackReceiver`.
 */
package com.evdelin.mediarenderer.ui;

import android.content.Context;
import android.os.AsyncTask;

import com.evdelin.feedback.FeedbackReceiver;
import com.evdelin.queue.PlayerController;
import com.evdelin.queue2.BrowseNode;
import com.evdelin.queue2.QueueItem;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TopUpQueueTask extends AsyncTask<Integer, Void, Void> {

    public static final String TAG = TopUpQueueTask.class.getSimpleName() + "TOPUP_QUEUE";
    private Context context;
    /**
     * Static, so `requestStop` from any thread stops whichever task is currently running. `topUp`
     * resets the flag when it starts, so a stop requested before that has no effect.
     */
    private static volatile boolean stopRequested;

    @Override
    protected Void doInBackground(Integer... params) {
        return topUp(params);
    }

    public TopUpQueueTask(Context context) {
        this.context = context;
    }

    public static void requestStop() {
        stopRequested = true;
    }

    protected Void topUp(Integer... numItems) {

        // The first parameter is required. Executing with no arguments throws here, and a null
        // value throws when it is unboxed in the target sum.
        final Integer desiredNum = numItems[0];
        stopRequested = false;

        FeedbackReceiver.warning(context, TAG, "Topping up queue");
        int attempts = 0;
        PlayerController player = PlayerController.getInstance();
        int origQueueSize = player.getQueueSize();
        // For example, a queue of 20 and a request of 5 give a target of 25, allowing at most 15
        // attempts.
        int desTotal = origQueueSize + desiredNum;
        while (!stopRequested && !isCancelled() && player.getQueueSize() < desTotal && attempts < desiredNum + 10 && player.hasNext()) {
            attempts++;

            // A new latch for each request, so each iteration waits only for the callback of its
            // own `addToQueue` call.
            final CountDownLatch latch = new CountDownLatch(1);
            PlayerController.getInstance().addToQueue(context, PlayerController.PlayAction.NONE, new PlayerController.QueueCallback() {
                @Override
                public void onStarted() {
                }

                @Override
                public void onComplete(List<QueueItem> items, List<BrowseNode> nodes) {
                    latch.countDown();
                }

                @Override
                public void onError(String message) {
                    FeedbackReceiver.progress(context, TAG, message);
                    // Abort the top-up
                    TopUpQueueTask.this.cancel(false);
                    latch.countDown();
                }

                @Override
                public void onFull() {
                    FeedbackReceiver.progress(context, TAG, "Queue Full");
                    // Abort the top-up
                    TopUpQueueTask.this.cancel(false);
                    latch.countDown();
                }

                @Override
                public void onCancelled() {
                    FeedbackReceiver.progress(context, TAG, "Error topping up queue");
                    // Abort the top-up
                    TopUpQueueTask.this.cancel(false);
                    latch.countDown();
                }
            });

            try {
                // Waits at most five seconds, and the return value is ignored. On timeout or
                // interruption the loop re-checks its conditions and may send another request
                // while the earlier one is still pending.
                latch.await(5L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Reported however the loop ended: target reached, cancelled, stopped or out of attempts.
        FeedbackReceiver.complete(context, TAG);

        return null;
    }

}
