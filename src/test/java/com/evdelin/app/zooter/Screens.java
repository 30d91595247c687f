package com.evdelin.app.zooter;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Finds what the user sees on a screen of the app, and picks from its dialogs.
 */
final class Screens {
    private Screens() {
    }

    /** The row of a list on screen that shows this text. */
    static View row(Activity activity, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        View view = text(activity.getWindow().getDecorView(), text);
        assertNotNull("no row " + text, view);
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The shown text view with this text, or null. */
    static TextView text(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = text(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Picks the entry at this position in the list dialog that a list setting opened. */
    static void choose(AppCompatActivity activity, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        Fragment settings = activity.getSupportFragmentManager().getFragments().get(0);
        DialogFragment list = (DialogFragment) settings.getFragmentManager()
                .findFragmentByTag("android.support.v14.preference.PreferenceFragment.DIALOG");
        ListView items = ((AlertDialog) list.getDialog()).getListView();
        items.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
