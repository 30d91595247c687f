/*
 * Opens each renderer settings screen with Robolectric, clicks its rows through the row and choose
 * helpers, and then reads every changed value back through the class that uses it: the player
 * controller, the cast, playing-now and UPnP settings, and the bookmark manager. Each test starts
 * from forgetQueue, so the controller singleton is rebuilt from what the preferences hold. The
 * tall 400 by 1600 dp screen gives the preference lists room to lay out the rows the tests look
 * up. Screens that open other screens are checked through the intents Robolectric records, and the
 * target screen is never opened.
 */
package com.evdelin.mediarenderer.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.evdelin.accounts.BookmarkManager;
import com.evdelin.activity.HelpActivity;
import com.evdelin.mediarenderer.R;
import com.evdelin.mediarenderer.playback2.RouteRecord;
import com.evdelin.mediarenderer.playback2.RouteUtil;
import com.evdelin.mediarenderer.playback3.CastPlaybackSettings;
import com.evdelin.mediarenderer.playback3.PlayingNowPrefs;
import com.evdelin.mediarenderer.playback3.UpnpSettings;
import com.evdelin.queue.PlayerController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static com.evdelin.app.zooter.Screens.choose;
import static com.evdelin.app.zooter.Screens.row;
import static com.evdelin.mediarenderer.PlaybackTests.forgetQueue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The renderer settings screens as the app opens them, each setting changed on screen and read
 * back by the code that uses it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class SettingsScreensTest {

    @Before
    public void setUp() throws Exception {
        // A new start of the app: the queue is made afresh from the stored settings.
        forgetQueue();
    }

    /**
     * Reads the summary line of a preference row, the standard android.R.id.summary text view
     * inside it; a row without that view ends in a NullPointerException.
     */
    private static String summary(View row) {
        return ((TextView) row.findViewById(android.R.id.summary)).getText().toString();
    }

    @Test
    public void queueSettingsReachTheQueue() {
        // setupActivity takes the screen through create, start and resume, so its preference rows
        // exist before any click.
        Activity activity = Robolectric.setupActivity(QueueSettingsActivity.class);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The variable is typed as Activity, so it is cast to reach the support action bar.
        assertEquals("Queue Settings", ((android.support.v7.app.AppCompatActivity) activity)
                .getSupportActionBar().getTitle());
        // Save-on-exit starts on, which is what lets the click below show up as a change to off.
        assertTrue(PlayerController.getInstance().isBuffering());

        row(activity, activity.getString(R.string.routes_pref_title_save_queue_on_exit)).performClick();
        row(activity, activity.getString(R.string.routes_pref_title_show_shuffle_repeat_icons)).performClick();

        // isBuffering() reports the queue's save-on-exit flag.
        assertFalse(PlayerController.getInstance().isBuffering());
        // The default passed here is true, so false can only come from a value the click stored.
        assertFalse(prefs.getBoolean(activity.getString(R.string.pref_key_save_queue_on_exit), true));
        assertFalse(CastPlaybackSettings.isShowShuffleRepeatIcons(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void playingNowSettingsReachThePlayingNowScreen() {
        Context context = RuntimeEnvironment.getApplication();
        // These are checked before the screen opens: background mode 2 and bookmarking off are the
        // starting values the clicks below move away from.
        assertEquals(2, PlayingNowPrefs.getBackgroundMode(context));
        assertFalse(BookmarkManager.isEnabled(context));
        AppCompatActivity activity = Robolectric.setupActivity(PlayingNowSettingsActivity.class);
        assertEquals("Now Playing Settings", activity.getSupportActionBar().getTitle());

        row(activity, activity.getString(R.string.routes_pref_title_background_image)).performClick();
        // With the background-image list open, choose(activity, 2) moves the stored mode from 2 to
        // 3, and the row's summary then shows the hide entry title.
        choose(activity, 2);
        row(activity, activity.getString(R.string.routes_pref_title_volume_slider_increment)).performClick();
        // The same pick on the volume-increment list stores 10.
        choose(activity, 2);
        row(activity, activity.getString(R.string.pref_title_playing_now_bookmarking_enabled)).performClick();

        // The playing-now screen reads the new values, not the ones it kept.
        assertEquals(3, PlayingNowPrefs.getBackgroundMode(context));
        assertEquals(10, PlayingNowPrefs.getVolumeIncrement(context));
        assertTrue(BookmarkManager.isEnabled(context));
        assertEquals(activity.getString(R.string.pref_entrytitle_common__hide),
                summary(row(activity, activity.getString(R.string.routes_pref_title_background_image))));
        // The summary is built as the fixed description, a newline, then the chosen value, e.g.
        // the text followed by "\n10".
        assertEquals(activity.getString(R.string.pref_summary_playing_now_volume_slider_increment) + "\n10",
                summary(row(activity, activity.getString(R.string.routes_pref_title_volume_slider_increment))));
    }

    @Test
    public void chromecastSettingsStoreTheCastPlaybackModes() {
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the bitrate is stored before the screen reads it to
        // build the max-bitrate summary.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(CastPlaybackSettings.getMaxBitrateKey(context), "2822400").commit();
        AppCompatActivity activity = Robolectric.setupActivity(ChromecastSettingsActivity.class);
        assertEquals("Chromecast Settings", activity.getSupportActionBar().getTitle());
        // The stored 2822400 is shown as 2822 kbps, so the summary gives the value in thousands
        // with the fraction dropped.
        assertEquals("Songs greater than 2822 kbps will not play gapless",
                summary(row(activity, activity.getString(R.string.routes_pref_title_cc_max_bitrate))));

        row(activity, activity.getString(R.string.routes_pref_title_cc_gapless_mode)).performClick();
        // The note on gapless playback shows with the choice.
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog fragment is added by a posted transaction, which is why the main looper is
        // idled before the fragment is looked up by its tag.
        assertNotNull(activity.getSupportFragmentManager()
                .findFragmentByTag("ChromecastSettingsFragment.GaplessModeClick"));
        choose(activity, 2);
        // Both values are read without a context after the pick, and the bitrate stored before the
        // screen opened comes back as a long.
        assertTrue(CastPlaybackSettings.isGaplessEnabled());
        assertEquals(2822400L, CastPlaybackSettings.getGaplessMaxBitrate());

        row(activity, activity.getString(R.string.routes_pref_title_help)).performClick();
        // The help row is checked through the intent Robolectric recorded; HelpActivity itself is
        // not started.
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("help/chromecast_settings.html", help.getStringExtra("key_path"));
    }

    @Test
    public void upnpRendererSettingsAreKeptPerRenderer() {
        Context context = RuntimeEnvironment.getApplication();
        String kitchen = "UPNP:uuid:kitchen";
        // The route is saved first so the renderer screen can find its name for the "Kitchen
        // Settings" title.
        RouteUtil.saveRoute(context, new RouteRecord(kitchen, "Kitchen", "upnp-avtransport"));
        // As the output-device screen opens it for a renderer.
        Activity host = Robolectric.setupActivity(Activity.class);
        // The screen is started through its own start method from a plain host activity, and the
        // recorded intent is then used to build it, so it gets the same extras the app sends.
        UpnpPlaybackDeviceSettingsActivity.start(host, kitchen);
        Intent start = shadowOf(host).getNextStartedActivity();
        AppCompatActivity activity = Robolectric.buildActivity(
                UpnpPlaybackDeviceSettingsActivity.class, start).setup().get();
        assertEquals("Kitchen Settings", activity.getSupportActionBar().getTitle());

        row(activity, activity.getString(R.string.routes_pref_title_upnp_gapless)).performClick();
        row(activity, activity.getString(R.string.routes_pref_title_upnp_eventing)).performClick();
        row(activity, activity.getString(R.string.routes_pref_title_upnp_max_volume)).performClick();
        choose(activity, 2);

        // The two toggles flip gapless to on and eventing to off for this renderer, and the
        // max-volume pick stores 50, which the summary shows as 50%.
        assertTrue(UpnpSettings.isGaplessEnabled(context, kitchen));
        assertFalse(UpnpSettings.isEventingEnabled(context, kitchen));
        assertTrue(UpnpSettings.isVolumeEnabled(context, kitchen));
        assertEquals(50, UpnpSettings.getMaxVolume(context, kitchen));
        assertEquals(activity.getString(R.string.pref_summary_upnp_playback_device_max_volume) + "\n50%",
                summary(row(activity, activity.getString(R.string.routes_pref_title_upnp_max_volume))));
        // Another renderer keeps its defaults.
        assertFalse(UpnpSettings.isGaplessEnabled(context, "UPNP:uuid:hall"));
        // The hall id was never saved as a route or changed, so these are plain defaults, showing
        // the kitchen values are stored under the kitchen id only.
        assertTrue(UpnpSettings.isEventingEnabled(context, "UPNP:uuid:hall"));

        // Songs that advance by their duration leave no gapless choice.
        View gapless = row(activity, activity.getString(R.string.routes_pref_title_upnp_gapless));
        // Gapless starts enabled, so the disabled state checked below comes from the duration
        // click alone.
        assertTrue(gapless.isEnabled());
        row(activity, activity.getString(R.string.routes_pref_title_upnp_duration_track_advance)).performClick();
        assertTrue(UpnpSettings.isDurationTa(context, kitchen));
        // The row is fetched again after the click; it is now disabled and its summary switches to
        // the gapless-disabled text.
        gapless = row(activity, activity.getString(R.string.routes_pref_title_upnp_gapless));
        assertFalse(gapless.isEnabled());
        assertEquals(activity.getString(R.string.pref_summary_upnp_playback_device_gapless_disabled), summary(gapless));
    }

    @Test
    public void upnpSettingsReachTheRenderers() {
        Context context = RuntimeEnvironment.getApplication();
        AppCompatActivity activity = Robolectric.setupActivity(UpnpSettingsActivity.class);
        assertEquals("UPnP Settings", activity.getSupportActionBar().getTitle());
        assertFalse(UpnpSettings.isMultiCpModeEnabled(context));

        row(activity, activity.getString(R.string.routes_pref_title_multi_cp_mode)).performClick();
        row(activity, activity.getString(R.string.routes_pref_title_incompatible_audio_notification)).performClick();

        assertTrue(UpnpSettings.isMultiCpModeEnabled(context));
        assertFalse(UpnpSettings.isIncompatibleAudioNotificationEnabled(context));
        row(activity, activity.getString(R.string.routes_pref_title_help)).performClick();
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals("help/upnp_settings.html", help.getStringExtra("key_path"));

        // The renderers' own settings: the output-device screen, to configure UPnP renderers.
        row(activity, activity.getString(R.string.routes_pref_title_upnp_renderer_specific)).performClick();
        Intent renderers = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectOutputDeviceActivity.class.getName(), renderers.getComponent().getClassName());
        // The default of 0 makes a missing extra fail the check instead of matching by chance.
        assertEquals(2, renderers.getIntExtra("mode_key", 0));
    }
}
