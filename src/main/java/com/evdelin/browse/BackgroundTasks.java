/*
 * Runs a background task that may detach a media node that lacks metadata from the renderer found
 * by its device id. For audio entries it also asks BookmarkManager for the bookmark position. It
 * then reports code 0 to a callback when it finishes, or code 2 when it was cancelled.
 */
package com.evdelin.browse;

import android.os.AsyncTask;

import com.evdelin.app.BaseApplication;
import com.evdelin.accounts.BookmarkManager;
import com.evdelin.accounts.RendererManager;
import com.evdelin.media.model.AudioEntry;
import com.evdelin.media.model.MediaNode;
import com.evdelin.util2.Callbacks;
import com.evdelin.util2.ThreadUtils;

import java.util.concurrent.Executor;

public class BackgroundTasks {

    public static class MediaSaveTask extends AsyncTask<Void, Void, Void> {
        /**
         * One static executor shared by every MediaSaveTask instance.
         */
        public static final Executor executor = new ThreadUtils.SerialExecutor();

        MediaNode media;
        Callbacks.CompletionCallback callback;

        public MediaSaveTask(MediaNode media, Callbacks.CompletionCallback callback) {
            this.media = media;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A task cancelled before its work starts skips both steps, and AsyncTask then calls
            // onCancelled rather than onPostExecute.
            if (isCancelled()) {
                return null;
            }

            if (media.isMissingMetadata()) {
                RendererManager.getRendererByDescriptor(media.getDeviceId()).detachItem(media);
            }

            if (media instanceof AudioEntry) {
                BookmarkManager.getBookmarkPosition(BaseApplication.getAppContext(), (AudioEntry)media);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // The callback is used without a null check; 0 marks a normal finish.
            callback.onComplete(0);
        }

        @Override
        protected void onCancelled(Void v) {
            callback.onComplete(2);
        }
    }
}
