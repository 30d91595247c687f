package com.evdelin.app.zooter;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evdelin.app.zooter.httpserver.UpnpHttpServiceImpl;
import com.evdelin.mediarenderer.service.MusicService;
import com.evdelin.upnp.content.UpnpService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Finds what the user sees on a screen of the app, and picks from its dialogs.
 */
public final class Screens {
    private Screens() {
    }

    /**
     * Creates MusicService and hands it to whoever binds it (the mini player's media browser), as
     * Android would; Robolectric leaves bound services unstarted.
     */
    public static ServiceController<MusicService> bindMusicService() {
        Context context = RuntimeEnvironment.getApplication();
        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, MusicService.class),
                service.get().onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        return service;
    }

    /**
     * Creates the app's UPnP service, hands it to whoever binds it, as Android would, and has it find
     * this device (a stand-in on loopback) by unicast.
     */
    public static ServiceController<UpnpHttpServiceImpl> bindUpnpService(String udn, URL descriptor) {
        Context context = RuntimeEnvironment.getApplication();
        ServiceController<UpnpHttpServiceImpl> service = Robolectric.buildService(UpnpHttpServiceImpl.class, new Intent()).create();
        UpnpService.LocalBinder binder = (UpnpService.LocalBinder) service.get().onBind(new Intent());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, UpnpHttpServiceImpl.class), binder);
        binder.getService().discoverUnicast(udn, descriptor.toString());
        return service;
    }

    /** The row of a list on screen that shows this text. */
    public static View row(Activity activity, String text) {
        shadowOf(Looper.getMainLooper()).idle();
        View view = text(activity.getWindow().getDecorView(), text);
        assertNotNull("no row " + text, view);
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The shown text view with this text, or null. */
    public static TextView text(View view, String text) {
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

    /**
     * Runs what the main thread has queued and lets the background loads hand over their results.
     * The clock stands still: the app's start-up check ends an unverified app 5 s after it starts.
     */
    static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts shown on the screen, in layout order. */
    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Picks the entry at this position in the list dialog that a list setting opened. */
    public static void choose(AppCompatActivity activity, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        Fragment settings = activity.getSupportFragmentManager().getFragments().get(0);
        DialogFragment list = (DialogFragment) settings.getFragmentManager()
                .findFragmentByTag("android.support.v14.preference.PreferenceFragment.DIALOG");
        ListView items = ((AlertDialog) list.getDialog()).getListView();
        items.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
