/*
 * Static helpers: a regex test for classical-music genre names, and two schedulers that post
 * DialogTasks runnables to the main handler after a fixed delay.
 */
package com.evdelin.accounts;

import android.os.Handler;

import com.evdelin.util2.ThreadUtils;

public class GenreHelper {

    private static java.util.regex.Pattern classicalPattern;

    public static synchronized boolean isClassical(String genre) {
        if (genre == null)
            return false;

        // The pattern is compiled on first use. The method is synchronized, so two threads cannot
        // both compile and assign it.
        if (classicalPattern == null) {
            // "classical" in several languages and spellings
            classicalPattern = java.util.regex.Pattern.compile("\\b(classi\\S|klass[izí]\\S|klas[iy]\\S|cl.ss?ica)",
                    java.util.regex.Pattern.CASE_INSENSITIVE);
        }

        // find() matches anywhere after a word boundary, so "Modern Classical" matches, while
        // "Neoclassical" has no boundary before the c and does not.
        return classicalPattern.matcher(genre)
                .find();
    }

    public static void scheduleDelayedTask(final int dummy, final boolean allowExit) {
        Handler handler = ThreadUtils.getMainHandler();
        // With allowExit true the app exits after 5000 ms; with false an Error is thrown after
        // 5000 ms.
        Runnable task = allowExit ? new DialogTasks.DismissTask() : new DialogTasks.CrashTask();
        handler.postDelayed(task, 5000);
    }

    public static void scheduleUpdateDialog(final android.support.v4.app.FragmentActivity fm) {
        DialogTasks.ShowDialogTask task = new DialogTasks.ShowDialogTask(fm);
        Handler handler = ThreadUtils.getMainHandler();
        handler.postDelayed(task, 2000);
    }
}
