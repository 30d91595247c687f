/*
 * Robolectric tests of the app as it launches: a directory from RadioStations and a bound
 * MusicService are started before MainActivity is set up and settled, and both are stopped after
 * each test. The tests check the first-run settings, the root lists, the drawer and the mini
 * player; the drawer's destinations, including the help pages in the app's assets and the feedback
 * context; switching between the bottom sections; and that the app ends itself through
 * DialogTasks.CrashTask a few seconds after it starts.
 */
package com.evdelin.app.zooter;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.evdelin.accounts.DialogTasks;
import com.evdelin.activity.FeedbackActivity;
import com.evdelin.activity.HelpActivity;
import com.evdelin.app.BaseApplication;
import com.evdelin.app.radio.R;
import com.evdelin.mediarenderer.service.MusicService;
import com.evdelin.mediarenderer.ui.PlaybackFragmentSmallItem;
import com.evdelin.sources.RadioStations;
import com.evdelin.standin.RadioDirectoryStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.evdelin.app.zooter.Screens.settle;
import static com.evdelin.app.zooter.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app as it starts: its Application, then the launcher with the drawer, the browse tabs of
 * the shown section and the mini player. The radio directories are the stand-in's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1200dp")
public class MainScreenTest {
    private RadioDirectoryStandIn directory;
    private ServiceController<MusicService> music;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // The directory and the service are started before the activity, so its first lists can
        // load during settle().
        directory = RadioStations.start();
        music = Screens.bindMusicService();
        activity = Robolectric.setupActivity(MainActivity.class);
        settle();
    }

    @After
    public void stop() {
        music.destroy();
        directory.stop();
    }

    @Test
    public void startsOnTheLibraryTabsWithDrawerAndMiniPlayer() {
        // The running application is the app's own UpnpCastApplication subclass.
        assertTrue(activity.getApplication() instanceof UpnpCastApplication);
        // First run: the dark theme is chosen and the starting settings are recorded.
        assertEquals("dark", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(activity.getString(R.string.pref_theme_key), null));
        // The preferences file is named by adding "_analyticsutil" to the package name and is
        // opened in private mode (0).
        assertTrue(activity.getSharedPreferences(activity.getPackageName() + "_analyticsutil", 0)
                .contains("up_play_count"));
        // launcherComponent is a static field of BaseApplication that must name MainActivity once
        // the app has started.
        assertEquals(new ComponentName(activity, MainActivity.class), BaseApplication.launcherComponent);

        // "Radios" is the title of the library section shown at start.
        assertEquals("Radios", activity.getSupportActionBar().getTitle());
        List<String> shown = texts(activity);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Shoutcast Radio", "OnRad.io",
                "Top Stations", "Genres", "Search", "Library", "Favorites", "My Stations")));
        // The mini player is the PlaybackFragmentSmallItem placed in the playback holder of the
        // main layout.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(
                R.id.upnp_cast_activity_main_playback_fragment_holder) instanceof PlaybackFragmentSmallItem);
        // At start the drawer is closed on the start edge.
        assertFalse(((DrawerLayout) activity.findViewById(R.id.nav_drawer_layout_id)).isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void theIntegrityCheckEndsThisUnverifiedBuildFiveSecondsAfterItsStart() throws Exception {
        // The check runs in the background once the app starts; this build's package is not one
        // the app knows.
        Thread.sleep(500);
        try {
            // idleFor runs everything due on the main looper within five seconds; the task the
            // check schedules throws an Error out of this call.
            shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
            // Reaching this line means nothing threw within the five seconds.
            fail("the app kept running");
        } catch (Error ended) {
            // The Error's top frame must belong to CrashTask; the AssertionError from fail() is
            // also an Error, but its top frame lies in JUnit, so it still fails the test.
            assertEquals(DialogTasks.CrashTask.class.getName(), ended.getStackTrace()[0].getClassName());
        }
    }

    /** Runs the drawer's slide frame by frame to its end, as drawing the screen would. */
    private static void slide(DrawerLayout drawer) {
        // Thirty frames of 16 ms, about 480 ms in all, with computeScroll stepping the drawer's
        // scroller after each frame.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
    }

    @Test
    public void drawerOpensItsScreens() throws Exception {
        DrawerLayout drawer = activity.findViewById(R.id.nav_drawer_layout_id);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Every ImageButton child of the toolbar is clicked, the navigation button that opens the
        // drawer among them.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton) {
                child.performClick();
            }
        }
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // Back with the drawer open closes the drawer and leaves the activity running.
        activity.onBackPressed();
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());

        NavigationView navigation = activity.findViewById(R.id.nav_drawer_nav_view_id);
        // performIdentifierAction runs the item's action as a tap would, and each started intent
        // is then taken with getNextStartedActivity.
        navigation.getMenu().performIdentifierAction(R.id.nav_drawer_settings, 0);
        assertEquals(UpnpCastSettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        navigation.getMenu().performIdentifierAction(R.id.nav_drawer_help, 0);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        // The help screen is told which page to open through the "key_path" extra.
        assertEquals("help/index.html", help.getStringExtra("key_path"));
        // The help screen finds its page in the app's assets, and each page the index links to.
        HelpActivity page = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        String url = shadowOf((WebView) page.findViewById(R.id.help_webview)).getLastLoadedUrl();
        // The "\A" delimiter makes the Scanner read the whole stream as one token.
        String index = new Scanner(page.getAssets().open(url.replace("file:///android_asset/", "")),
                "UTF-8").useDelimiter("\\A").next();
        assertTrue(index.contains("<h1>Raydio help</h1>"));
        // Each href is taken as a path relative to "help/"; opening it throws if no such asset
        // exists, and six links are expected.
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(index);
        int pages = 0;
        for (; link.find(); pages++) {
            page.getAssets().open("help/" + link.group(1)).close();
        }
        assertEquals(6, pages);

        // Feedback carries the details of the list on screen.
        navigation.getMenu().performIdentifierAction(R.id.nav_drawer_send_feedback, 0);
        Intent feedback = shadowOf(activity).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        // The feedback intent carries the title of the list on screen, the root list at start.
        assertTrue(feedback.getStringExtra(Intent.EXTRA_TEXT).contains("Title: Shoutcast Radio"));

        navigation.getMenu().performIdentifierAction(R.id.nav_drawer_music_library, 0);
        // Choosing the music library starts no activity, so no started intent is queued.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void sectionsShowFavouritesAndMyStations() {
        BottomNavigationView sections = activity.findViewById(R.id.upnp_cast_activity_main_sections);
        // setSelectedItemId switches sections as a tap on the bottom bar would.
        sections.setSelectedItemId(R.id.upnp_cast_activity_main_section_favourites);
        settle();
        assertEquals("Favorites", activity.getSupportActionBar().getTitle());
        // Nobody is signed in, so there are no favourites; these lists cannot be searched.
        assertTrue(texts(activity).contains(activity.getString(R.string.zmp_zooter_no_favs)));
        // The search item is hidden while the favourites section is shown.
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.upnp_cast_main_app_bar_search).isVisible());

        sections.setSelectedItemId(R.id.upnp_cast_activity_main_section_my_stations);
        settle();
        assertEquals("My Stations", activity.getSupportActionBar().getTitle());

        sections.setSelectedItemId(R.id.upnp_cast_activity_main_section_library);
        settle();
        assertEquals("Radios", activity.getSupportActionBar().getTitle());
        // Back in the library section, the search item is shown again.
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.upnp_cast_main_app_bar_search).isVisible());
    }
}
