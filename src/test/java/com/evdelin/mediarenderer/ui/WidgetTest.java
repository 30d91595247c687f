/*
 * Creates the home-screen widget through Robolectric's widget-manager shadow and checks that it
 * follows MusicService's session. It shows an idle message first and the current track title once
 * music is queued. Its next and play buttons must reach the service. After each button click,
 * deliverStartedIntents passes the started intents to the service controller from ScreenTest
 * before the test waits on the result.
 */
package com.evdelin.mediarenderer.ui;

import android.appwidget.AppWidgetManager;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.TextView;

import com.evdelin.app.radio.R;
import com.evdelin.app.zooter.UpnpCastControllerAppWidgetProvider;
import com.evdelin.mediarenderer.SessionShadows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static com.evdelin.mediarenderer.PlaybackTests.deliverStartedIntents;
import static com.evdelin.mediarenderer.PlaybackTests.queueAllMusic;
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
        // Walks from the view up through its parents and stops before the root, so a hidden
        // container also makes the text count as hidden; the root's own visibility is never
        // checked.
        for (View view = root.findViewById(id); view != root; view = (View) view.getParent()) {
            if (view.getVisibility() != View.VISIBLE) {
                return null;
            }
        }
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheCurrentSongAndItsButtonsReachMusicService() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // The widget is laid out from the provider's controller layout, and the provider fills its
        // views.
        int id = widgets.createWidget(UpnpCastControllerAppWidgetProvider.class, R.layout.appwidget_upnpcast_controller);
        await(() -> true);
        assertEquals("Tap to select music", shows(widgets, id, R.id.message));
        // With nothing queued, the title view or one of its parents is hidden, so shows returns
        // null.
        assertEquals(null, shows(widgets, id, R.id.title));

        queueAllMusic(context);
        // Waits for both the playing state and the title, since the widget may be updated after
        // the session already reports playing.
        await(() -> state() == PlaybackStateCompat.STATE_PLAYING && "Track 01".equals(shows(widgets, id, R.id.title)));
        assertEquals("Track 01", shows(widgets, id, R.id.title));

        assertTrue(widgets.getViewFor(id).findViewById(R.id.control_next).performClick());
        // The service acts on the widget's click only once the intents it started are handed over
        // here, so without this call the title would stay on Track 01.
        deliverStartedIntents(service);
        await(() -> "Track 02".equals(shows(widgets, id, R.id.title)));
        assertEquals("Track 02", shows(widgets, id, R.id.title));

        // While a song is playing, the same play control pauses it, so the expected state is
        // paused.
        assertTrue(widgets.getViewFor(id).findViewById(R.id.control_play).performClick());
        deliverStartedIntents(service);
        await(() -> state() == PlaybackStateCompat.STATE_PAUSED);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
    }
}
