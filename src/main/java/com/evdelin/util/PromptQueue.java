/*
 * Holds prompts by id in one lazily created, process-wide instance and shows them as dialogs.
 * markPending flags a stored prompt for display. showNext, given an activity, shows at most one
 * flagged prompt per call and clears its flag. Both methods lock the queue, so the flags and the
 * prompt state change together.
 */
package com.evdelin.util;

import android.content.Context;
import android.text.TextUtils;

import com.evdelin.app.BaseApplication;
import com.evdelin.dialog.DialogHelper;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A singleton queue of messages to display to the user.
 */
public class PromptQueue {
    private static PromptQueue instance;

    /**
     * queue maps each id to its Prompt, and pendingIds holds the ids waiting to be shown.
     */
    final private android.support.v4.util.SparseArrayCompat<Prompt> queue = new android.support.v4.util.SparseArrayCompat<>();
    final private Set<Integer> pendingIds = new HashSet<>();

    protected PromptQueue() {
    }

    public static synchronized PromptQueue getInstance() {
        if (instance == null) {
            instance = new PromptQueue();
        }
        return instance;
    }

    /**
     * The id is added only if queue.get(id) returns a non-null prompt. Any other id is ignored.
     */
    public void markPending(int id) {
        synchronized (queue) {
            if (queue.get(id) != null) {
                pendingIds.add(id);
            }
        }
    }

    public void showNext(android.support.v4.app.FragmentActivity activity) {
        synchronized (queue) {
            if (pendingIds.isEmpty()) {
                return;
            }

            Prompt toShow = null;
            // HashSet iteration order decides which eligible prompt goes first. A blocking prompt
            // that was already shown, or one that is not eligible now, is skipped but stays
            // pending.
            for (int id : pendingIds) {
                Prompt prompt = queue.get(id);
                if (prompt == null || (prompt.blocking && prompt.shown)) {
                    continue;
                }
                if (!prompt.isEligible(activity.getApplicationContext())) {
                    continue;
                }
                toShow = prompt;
                break;
            }
            if (toShow != null) {
                showPrompt(activity, toShow);
            }

            if (toShow != null) {
                toShow.shown = true;
                pendingIds.remove(toShow.id);
            }
        }
    }

    /**
     * A prompt with no text only calls assertFail; one without a title shows as a plain message,
     * and otherwise it shows as a titled dialog.
     */
    protected void showPrompt(final android.support.v4.app.FragmentActivity activity, final Prompt msg) {
        if (TextUtils.isEmpty(msg.text)) {
            BaseApplication.assertFail();
        } else if (TextUtils.isEmpty(msg.title)) {
            DialogHelper.showMessage(activity, msg.text);
        } else {
            DialogHelper.showDialog(activity, msg.title, msg.text);
        }
    }

    public static class Prompt {
        int id;
        String title;
        String text;
        boolean blocking;
        boolean shown;

        /**
         * Returns true here; subclasses can override it to hold a prompt back for a given context.
         */
        protected boolean isEligible(Context context) {
            return true;
        }
    }
}
