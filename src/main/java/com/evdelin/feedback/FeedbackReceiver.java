/*
 * Sends status broadcasts from back-end operations through LocalBroadcastManager and turns
 * received ones back into callbacks on a subclass. The static helpers info, warning, complete,
 * progress, sendWithExtra and error all end in broadcast, which packs an action type, category,
 * message, message id and optional Bundle into an Intent and also records them in static fields. A
 * subclass calls register and unregister around its lifetime, and onReceive unpacks each Intent so
 * dispatch can route it by type to one of the empty hook methods. resendLast replays the recorded
 * state through dispatch, so a receiver that registers late can still catch an in-progress or data
 * message.
 */
package com.evdelin.feedback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Simple helper class for activities that wish to receive notifications and results from
 * back-end operations.
 */
public abstract class FeedbackReceiver extends BroadcastReceiver {
    /**
     * Action that register filters on and that broadcast stamps on every Intent; the KEY_
     * constants name the extras broadcast writes and onReceive reads back.
     */
    private static final String BROADCAST_ACTION = "com.fhdm.br.FeedbackReceiver.BROADCAST_ACTION";
    private static final String KEY_ACTION_TYPE = "KEY_ACTION_TYPE";
    private static final String KEY_MESSAGE = "KEY_MESSAGE";
    private static final String KEY_MESSAGE_ID = "KEY_MESSAGE_ID";
    private static final String KEY_CUSTOM_EXTRA_ID = "KEY_CUSTOM_EXTRA_ID";
    private static final String KEY_CATEGORY = "KEY_CATEGORY";

    /**
     * Last broadcast state, shared by every receiver in the process because the fields are static;
     * broadcast writes them, while resendLast, isInProgress and reset read or clear them.
     */
    public static int actionType;
    public static String category;
    public static String message;
    public static Bundle extras;
    public static int messageId;

    /**
     * Codes carried in KEY_ACTION_TYPE; TYPE_NONE is the fallback onReceive uses when that extra
     * is absent, and dispatch has no case for it.
     */
    private static final int TYPE_NONE = 0;
    private static final int TYPE_IN_PROGRESS = 1;
    private static final int TYPE_WARNING = 2;
    private static final int TYPE_FINISHED = 3;
    private static final int TYPE_DATA = 4;
    private static final int TYPE_SHOW_PROGRESS = 5;
    private static final int TYPE_ERROR = 6;

    /** Broadcast indicating an operation has been started.
     * <p>
     * Usually sent along with a progress message.
     */
    public static void info(Context context, String category, String message) {
        broadcastType(context, TYPE_IN_PROGRESS, category, message);
    }

    /** Broadcast indicating that a warning condition exists.
     * <p>
     * Sent along with a message describing the condition.
     */
    public static void warning(Context context, String category, String message) {
        broadcastType(context, TYPE_WARNING, category, message);
    }

    /** Broadcast indicating an operation has completed */
    public static void complete(Context context, String category) {
        broadcastType(context, TYPE_FINISHED, category, null);
    }

    /** Broadcast a data message without a message id or extra. */
    public static void progress(Context context, String category, String message) {
        // Sent as TYPE_DATA, so the receiver's onData runs with message id 0 and a null extra, not
        // onProgress.
        sendWithExtra(context, category, message, 0, null);
    }

    /** Broadcast data/results from an operation. */
    public static void sendWithExtra(Context context, String category, String message,
                                     int messageId, Bundle extra) {
        broadcast(context, TYPE_DATA, category, message, messageId, extra);
    }

    /** Broadcast indicating an error has occurred. */
    public static void error(Context context, String category, String message) {
        broadcastType(context, TYPE_ERROR, category, message);
    }

    private static void broadcastType(Context context, int actionType, String category, String message) {
        broadcast(context, actionType, category, message, 0, null);
    }

    private static void broadcast(Context context, int actionType, String category, String message,
                                  int messageId, Bundle extra) {
        Intent intent = new Intent(BROADCAST_ACTION)
                .putExtra(KEY_ACTION_TYPE, actionType)
                .putExtra(KEY_CATEGORY, category)
                .putExtra(KEY_MESSAGE, message)
                .putExtra(KEY_MESSAGE_ID, messageId)
                ;

        // Added only when present; otherwise onReceive's getBundleExtra yields null.
        if (extra != null) {
            intent.putExtra(KEY_CUSTOM_EXTRA_ID, extra);
        }

        // Keep track of current state so it can be re-sent when the receiver re-registers.
        // Special case: Don't overwrite TYPE_DATA with TYPE_FINISHED.
        if (actionType != TYPE_FINISHED || FeedbackReceiver.actionType != TYPE_DATA) {
            // Skipped only when TYPE_FINISHED follows TYPE_DATA: after sendWithExtra then
            // complete, the recorded type stays TYPE_DATA with the data's fields, so resendLast
            // still replays the data. Any other sequence overwrites all five fields.
            FeedbackReceiver.actionType = actionType;
            FeedbackReceiver.category = category;
            FeedbackReceiver.message = message;
            FeedbackReceiver.messageId = messageId;
            FeedbackReceiver.extras = extra;
        }

        // Delivered only within the app's process, to receivers added through register.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Until this runs the receiver gets no broadcasts; only resendLast can push state to it. Pair
     * with unregister.
     */
    public void register(Context context) {
        IntentFilter intentFilter = new IntentFilter(BROADCAST_ACTION);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, intentFilter);
    }

    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    /**
     * Replays only TYPE_IN_PROGRESS or TYPE_DATA; after warning, error or reset nothing is sent,
     * while complete after data still replays the data.
     */
    public void resendLast() {
        // Re-send last in-memory "in-progress" or "data" state
        // Don't dispatch messages for completed data or error/warning states
        if (FeedbackReceiver.actionType == TYPE_IN_PROGRESS || FeedbackReceiver.actionType == TYPE_DATA) {
            dispatch(FeedbackReceiver.actionType, FeedbackReceiver.category,
                    FeedbackReceiver.message, FeedbackReceiver.messageId, FeedbackReceiver.extras);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Missing extras fall back to TYPE_NONE and id 0, so an Intent without a type dispatches
        // nothing.
        int actionType = intent.getIntExtra(KEY_ACTION_TYPE, TYPE_NONE);
        String message = intent.getStringExtra(KEY_MESSAGE);
        String category = intent.getStringExtra(KEY_CATEGORY);
        int messageId = intent.getIntExtra(KEY_MESSAGE_ID, 0);
        Bundle extra = intent.getBundleExtra(KEY_CUSTOM_EXTRA_ID);
        dispatch(actionType, category, message, messageId, extra);
    }

    /**
     * In-progress and warning share onMessage, told apart by the warning flag; TYPE_ERROR goes to
     * onResult, and any code without a case is dropped silently.
     */
    public void dispatch(int actionType, String category, String message, int messageId, Bundle extra) {
        switch (actionType) {
            case TYPE_IN_PROGRESS:
                onMessage(category, message, false);
                break;
            case TYPE_WARNING:
                onMessage(category, message, true);
                break;
            case TYPE_FINISHED:
                onComplete(category);
                break;
            case TYPE_SHOW_PROGRESS:
                onProgress(category, message, messageId, extra);
                break;
            case TYPE_DATA:
                onData(category, message, messageId, extra);
                break;
            case TYPE_ERROR:
                onResult(category, message, messageId, extra);
                break;
        }
    }

    /**
     * Clears the shared type, category and message for all receivers, so resendLast sends nothing
     * until a new broadcast is recorded.
     */
    public void reset() {
        actionType = TYPE_NONE;
        category = null;
        message = null;
    }

    /**
     * Reads the shared static state, not anything this instance received.
     */
    public boolean isInProgress() {
        return actionType == TYPE_DATA || actionType == TYPE_IN_PROGRESS;
    }

    /**
     * The hooks from here on do nothing by default; a subclass overrides the ones it needs.
     */
    public void onComplete(String category) {
        // Nothing to do.
    }

    public void onValue(String category, int messageId, Object value) {

    }

    public void onResult(String category, String message, int messageId, Bundle extra) {

    }

    public void onData(String category, String message, int messageId, Bundle extra) {

    }

    public void onMessage(String category, String message, boolean isWarning) {
        // Nothing to do.
    }

    public void onProgress(String category, String message, int messageId, Bundle extra) {

    }
}
