/*
 * Drives the app's settings activities under Robolectric: rows are found by their shown text
 * through Screens.row, list-dialog entries are picked through Screens.choose, and each change is
 * then read back through the helper that uses it or through the intent the activity started. Each
 * activity is built with Robolectric.setupActivity, so it is created, started and resumed before
 * the first click. The tall window from the qualifiers lets each settings list lay out its lower
 * rows too, so row() can find them. The language test restores the process-wide default locale in
 * a finally block, so the German choice does not carry into later tests.
 */
package com.evdelin.app.zooter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v14.preference.SwitchPreference;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

import com.evdelin.accounts.LastFmScrobbler;
import com.evdelin.activity.HelpActivity;
import com.evdelin.app.BaseApplication;
import com.evdelin.app.PreferenceHelper;
import com.evdelin.app.radio.R;
import com.evdelin.app.zooter.dialog.LastFmLoginDialog;
import com.evdelin.app.zooter.settings.AnimationSettings;
import com.evdelin.medialibraryui.settings.MediaLibrarySettingsActivity;
import com.evdelin.medialibraryui.settings.MediaLibrarySettingsHelper;
import com.evdelin.mediarenderer.ui.settings.ChromecastSettingsActivity;
import com.evdelin.mediarenderer.ui.settings.PlayingNowSettingsActivity;
import com.evdelin.mediarenderer.ui.settings.QueueSettingsActivity;
import com.evdelin.mediarenderer.ui.settings.UpnpSettingsActivity;
import com.evdelin.util2.LocaleManager;
import com.evdelin.util2.ThemeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Locale;

import static com.evdelin.app.zooter.Screens.choose;
import static com.evdelin.app.zooter.Screens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's own settings screens: each setting changed on screen and read back by the code that
 * uses it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class ShellSettingsTest {

    /**
     * Every row for a sub-screen must start that screen's activity, Last.fm is switched on and
     * then cancelled, and the fourth entry of the language list is picked.
     */
    @Test
    public void mainSettingsOpenTheirScreensAndSetTheLanguage() {
        AppCompatActivity activity = Robolectric.setupActivity(UpnpCastSettingsActivity.class);
        assertEquals("Settings", activity.getSupportActionBar().getTitle());
        String[][] screens = {
                {"Media browser", MediaLibrarySettingsActivity.class.getName()},
                {"Look and feel", UpnpCastLookAndFeelSettingsActivity.class.getName()},
                {"Now playing", PlayingNowSettingsActivity.class.getName()},
                {"Queue", QueueSettingsActivity.class.getName()},
                {"Chromecast", ChromecastSettingsActivity.class.getName()},
                {"UPnP/DLNA", UpnpSettingsActivity.class.getName()}};
        // getNextStartedActivity takes the oldest intent from Robolectric's queue of started
        // activities, so checking it right after each click pairs each intent with its row.
        for (String[] screen : screens) {
            row(activity, screen[0]).performClick();
            assertEquals(screen[1], shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }

        // Turning Last.fm on asks for the account; cancelling turns it off again.
        row(activity, "Last.fm scrobbling").performClick();
        // Idling lets the click's queued fragment transaction run, so the login dialog is attached
        // before it is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment login = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("lastfmusernamepassword");
        // instanceof is false for null, so this also fails if no dialog was added under that tag.
        assertTrue(login instanceof LastFmLoginDialog);
        ((AlertDialog) login.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(LastFmScrobbler.isScrobblingEnabled(activity));
        // The on-screen SwitchPreference, found in the settings fragment by its preference key,
        // must also be back to off, not only the stored flag.
        assertFalse(((SwitchPreference) ((PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.upnpcast_activity_settings_fragment))
                .findPreference(activity.getString(R.string.content_app_pref_key_lastfmscrobbling))).isChecked());

        // Saved because picking a language changes the process-wide default locale, as the second
        // assertion below checks.
        Locale before = Locale.getDefault();
        row(activity, "Language").performClick();
        // Entry 3 must store "de" under the language key in the default shared preferences and
        // also make German the default locale.
        choose(activity, 3);
        try {
            assertEquals("de", PreferenceManager.getDefaultSharedPreferences(activity)
                    .getString(activity.getString(R.string.pref_bcp47_lang_key), null));
            assertEquals("de", Locale.getDefault().getLanguage());
        } finally {
            LocaleManager.setLocaleOverride(activity, "default");
            Locale.setDefault(before);
        }
    }

    /**
     * The first assertion pins the dark theme as the starting point, so the later switch to the
     * light theme is a real change.
     */
    @Test
    public void lookAndFeelSetsThemeAndAnimations() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(R.style.DarkAppTheme_NoActionBar, ThemeUtils.getCurrentTheme(context));
        AppCompatActivity activity = Robolectric.setupActivity(UpnpCastLookAndFeelSettingsActivity.class);
        assertEquals("Look and Feel", activity.getSupportActionBar().getTitle());

        // One click turns the full-screen animation off; the now-playing animation must stay on,
        // showing the click changed only its own key.
        row(activity, "Animate to full-screen images").performClick();
        assertFalse(AnimationSettings.isFullscreenAnimationEnabled(context));
        assertTrue(AnimationSettings.isNowPlayingAnimationEnabled(context));

        row(activity, "Help").performClick();
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        // The help row opens HelpActivity with the page to show passed as a path in the key_path
        // extra.
        assertEquals("help/look_and_feel_settings.html", help.getStringExtra("key_path"));

        row(activity, "Theme").performClick();
        // Entry 0 of the theme list must set both the activity theme and the navigation drawer
        // theme.
        choose(activity, 0);
        // The screens read the light theme from now on.
        assertEquals(R.style.AppTheme_NoActionBar, ThemeUtils.getCurrentTheme(context));
        assertEquals(R.style.AppThemeNavDrawer, ThemeUtils.getNavDrawerTheme(context));
    }

    @Test
    public void mediaBrowserSettingsSetLayouts() {
        Context context = RuntimeEnvironment.getApplication();
        AppCompatActivity activity = Robolectric.setupActivity(MediaLibrarySettingsActivity.class);
        assertEquals("Media Browser Settings", activity.getSupportActionBar().getTitle());
        // Before any change, the layout type must equal the server-tabs value and list kind 2 must
        // not be in grid form.
        assertEquals(MediaLibrarySettingsHelper.getServerTabsValue(context),
                MediaLibrarySettingsHelper.getLayoutType(context));
        assertFalse(MediaLibrarySettingsHelper.isGridLayoutEnabled(context, 2));

        row(activity, activity.getString(R.string.pref_media_library_layout_type_title)).performClick();
        choose(activity, 1);
        row(activity, activity.getString(R.string.pref_media_library_listview_album_layout_title)).performClick();
        choose(activity, 1);

        // Entry 1 of the layout-type list must store the no-tabs entry value.
        assertEquals(activity.getString(R.string.pref_media_library_layout_type_entry_value_no_tabs),
                MediaLibrarySettingsHelper.getLayoutType(context));
        // Album lists show as a grid; other lists have no layout setting.
        assertTrue(MediaLibrarySettingsHelper.isGridLayoutEnabled(context, 2));
        // Kind 3 stays false, so the album layout choice did not turn on grids for every kind.
        assertFalse(MediaLibrarySettingsHelper.isGridLayoutEnabled(context, 3));
    }

    @Test
    public void generalSettingsSetTheWifiCheckAndAskForLastFm() {
        Context context = RuntimeEnvironment.getApplication();
        // The Wi-Fi check starts on, so the single click below must turn it off.
        assertTrue(PreferenceHelper.isWifiCheckEnabled(context));
        AppCompatActivity activity = Robolectric.setupActivity(UpnpCastGeneralSettingsActivity.class);
        assertEquals("General Settings", activity.getSupportActionBar().getTitle());

        row(activity, "Wi-Fi check").performClick();
        assertFalse(PreferenceHelper.isWifiCheckEnabled(context));
        // Without the check, browsing and playing go ahead with no network.
        assertTrue(BaseApplication.isUpnpEnabled(context));
        assertTrue(BaseApplication.isPlaybackEnabled(context));

        row(activity, "Last.fm scrobbling").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the login dialog's presence is checked; this screen opens the same dialog, under
        // the same tag, as the main settings screen.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("lastfmusernamepassword"));
    }
}
