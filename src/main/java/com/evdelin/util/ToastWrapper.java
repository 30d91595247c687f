package com.evdelin.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.Toast;

import java.lang.ref.WeakReference;

/**
 * A simple wrapper around the widely used {@link android.widget.Toast}
 * class. This follows the same general pattern for usage.
 *
 * <p />
 *
 * This will optionally allow you to ensure only one toast is displayed
 * at a time.
 */
public class ToastWrapper {

    /**
     * Held weakly so the static field does not keep the last shown wrapper, or its toast, alive.
     * Volatile so a thread reads the latest wrapper stored by any thread.
     */
    private static volatile WeakReference<ToastWrapper> currentToast = null;

    /**
     * Returns null both before anything was shown and after the last shown wrapper has been
     * collected.
     */
    private static ToastWrapper getCurrent() {
        WeakReference<ToastWrapper> current = currentToast;
        return current == null ? null : current.get();
    }

    private static void setCurrent(ToastWrapper value) {
        currentToast = new WeakReference<>(value);
    }

    private Toast toast;

    private ToastWrapper(Toast child) {
        // Rejected here so that cancel and show never meet a null toast.
        if (child == null) {
            throw new NullPointerException("Boast.Boast(Toast) requires a non-null parameter.");
        }

        toast = child;
    }

    /**
     *  Make a standard {@link ToastWrapper} that just contains a text view.
     *
     * @param context The context to use.  Usually your {@link android.app.Application}
     * or {@link android.app.Activity} object.
     * @param text The text to show.  Can be formatted text.
     * @param duration How long to display the message, either {@link Toast#LENGTH_SHORT} or
     * {@link Toast#LENGTH_LONG}
     *
     */
    @SuppressLint("ShowToast")
    public static ToastWrapper makeText(final Context context, final CharSequence text, final int duration) {
        return new ToastWrapper(Toast.makeText(context, text, duration));
    }

    public static void showText(final Context context, final CharSequence text, final int duration) {
        makeText(context, text, duration).show();
    }

    public void cancel() {
        toast.cancel();
    }

    /**
     * Show the toast after canceling (and unsetting as current) any previously shown
     * toast.
     */
    public void show() {
        showCancelingPrevious(true);
    }

    /**
     *
     * @param cancelPrevious true to cancel any previously shown toast before showing this one.
     */
    public void showCancelingPrevious(boolean cancelPrevious) {

        if (cancelPrevious) {
            // If this same wrapper is already current, its toast is cancelled and then shown
            // again.
            final ToastWrapper currentBoast = getCurrent();

            if (currentBoast != null) {
                currentBoast.cancel();
            }
        }

        // Set even when cancelPrevious is false, so the next cancelling show cancels this toast
        // and not an earlier one.
        setCurrent(this);
        toast.show();
    }
}
