package com.evdelin.mediarenderer.ui;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.TextView;

import com.evdelin.app.radio.R;
import com.evdelin.app.zooter.UpnpCastControllerAppWidgetProvider;
import com.evdelin.mediarenderer.SessionShadows;
import com.evdelin.mediarenderer.service.MusicService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home-screen widget, with MusicService behind it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SessionShadows.Session.class, SessionShadows.Controller.class, SessionShadows.Transport.class})
public class WidgetTest extends ScreenTest {

    /** The text the widget shows in this view, or null when it is hidden. */
    private static String shows(ShadowAppWidgetManager widgets, int widgetId, int id) {
        View root = widgets.getViewFor(widgetId);
        for (View view = root.findViewById(id); view != root; view = (View) view.getParent()) {
            if (view.getVisibility() != View.VISIBLE) {
                return null;
            }
        }
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Hands the intents the widget's buttons started the service with to it, as Android would. */
    private void deliverStartedIntents() throws InterruptedException {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (MusicService.class.getName().equals(intent.getComponent().getClassName())) {
                service.withIntent(intent).startCommand(0, 1);
            }
        }
        await(() -> true);
    }

    @Test
    public void showsTheCurrentSongAndItsButtonsReachMusicService() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int id = widgets.createWidget(UpnpCastControllerAppWidgetProvider.class, R.layout.appwidget_upnpcast_controller);
        await(() -> true);
        assertEquals("Tap to select music", shows(widgets, id, R.id.message));
        assertEquals(null, shows(widgets, id, R.id.title));

        queueAllMusic();
        await(() -> state() == PlaybackStateCompat.STATE_PLAYING && "Track 01".equals(shows(widgets, id, R.id.title)));
        assertEquals("Track 01", shows(widgets, id, R.id.title));

        assertTrue(widgets.getViewFor(id).findViewById(R.id.control_next).performClick());
        deliverStartedIntents();
        await(() -> "Track 02".equals(shows(widgets, id, R.id.title)));
        assertEquals("Track 02", shows(widgets, id, R.id.title));

        assertTrue(widgets.getViewFor(id).findViewById(R.id.control_play).performClick());
        deliverStartedIntents();
        await(() -> state() == PlaybackStateCompat.STATE_PAUSED);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
    }
}
