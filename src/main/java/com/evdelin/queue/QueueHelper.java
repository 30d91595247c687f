/*
 * Provides a QueueCallback that reports queue progress through FeedbackReceiver and toast
 * messages. A context must be attached before the operation starts, because every callback returns
 * at once while the context is null. Each final callback calls release, which ends the feedback
 * begun in onStarted and then detaches the context and tag. A new attach is therefore needed for
 * each operation.
 */
package com.evdelin.queue;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.evdelin.app.radio.R;
import com.evdelin.feedback.FeedbackReceiver;
import com.evdelin.queue2.BrowseNode;
import com.evdelin.queue2.QueueItem;

import java.util.List;

public class QueueHelper {
    private static final String TAG = QueueHelper.class.getSimpleName() + ".QUEUE";

    public static class ToastQueueCallback implements PlayerController.QueueCallback {

        protected Context context;
        /**
         * The tag sent to FeedbackReceiver. When it is null or empty, no start or completion
         * feedback is sent, and the success toast is also skipped.
         */
        protected String _call;

        public ToastQueueCallback() {
        }

        public void attachContext(Context context) {
            this.context = context;
        }

        protected void setQueueTag(String type) {
            this._call = type;
        }

        public void attachWithTag(Context context, String type) {
            attachContext(context);
            setQueueTag(type);
        }

        /**
         * The resource is resolved with context.getString, so context must be non-null here.
         */
        public void attachWithTagResource(Context context, int type) {
            attachContext(context);
            setQueueTag(context.getString(type));
        }

        /**
         * Does not release, because more callbacks are expected to follow.
         */
        @Override
        public void onStarted() {
            if (context == null) {
                return;
            }
            if (!TextUtils.isEmpty(_call)) {
                FeedbackReceiver.info(context, TAG, _call);
            }
        }

        @Override
        public void onComplete(List<QueueItem> tracks, List<BrowseNode> queues) {
            if (context == null) {
                return;
            }
            // Both lists must be non-null. The no-songs toast shows even without a tag, while the
            // success toast needs one.
            if ((tracks.size() == 0) && (queues.size() == 0)) {
                Toast.makeText(context, R.string.zmp_no_songs_were_found, Toast.LENGTH_LONG).show();
            } else {
                if (!TextUtils.isEmpty(_call)) {
                    Toast.makeText(context, R.string.zmp_songs_added_to_queue, Toast.LENGTH_SHORT).show();
                }
            }

            release();
        }

        /**
         * Shows nothing, but still releases so the feedback started in onStarted is closed.
         */
        @Override
        public void onCancelled() {
            if (context == null) {
                return;
            }
            release();
        }

        @Override
        public void onError(String errorMessage) {
            if (context == null) {
                return;
            }
            Toast.makeText(context, "Could not add songs(s) to queue: "
                    + errorMessage, Toast.LENGTH_LONG).show();
            release();
        }

        @Override
        public void onFull() {
            if (context == null) {
                return;
            }
            Toast.makeText(context, "Queue is already full",
                    Toast.LENGTH_LONG).show();

            release();
        }

        /**
         * Sends the completion only when both a tag and a context are present, which matches the
         * info sent in onStarted. Clearing both afterwards makes any later callback return early.
         */
        protected void release() {
            if (!TextUtils.isEmpty(_call) && (context != null)) {
                FeedbackReceiver.complete(context, TAG);
            }

            this.context = null;
            this._call = null;
        }
    }
}
