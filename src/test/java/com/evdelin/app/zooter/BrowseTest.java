/*
 * Robolectric tests of browsing on MainActivity against a radio directory started by RadioStations
 * and a local HTTP server that serves the stations' streams. start() brings up the stream server
 * first, points the station list's stream URLs at it, starts the directory, binds MusicService and
 * hands its media session to SessionShadows before the activity is built; stop() undoes these
 * steps in reverse. The tests drive the screen through row, settle and texts from Screens and
 * inspect the list fragment returned by shownList. Every test runs at 411 by 1200 dp.
 */
package com.evdelin.app.zooter;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.evdelin.app.radio.R;
import com.evdelin.mediarenderer.SessionShadows;
import com.evdelin.mediarenderer.service.MusicService;
import com.evdelin.browse.MediaLibraryStore;
import com.evdelin.queue.PlayerController;
import com.evdelin.fake.MediaFolder;
import com.evdelin.fake.MediaStoreProvider;
import com.evdelin.media.model2.ContainerEntryImpl;
import com.evdelin.medialibraryui.container.MediaLibraryContainerFragment;
import com.evdelin.sources.RadioStations;
import com.evdelin.standin.RadioDirectoryStandIn;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.evdelin.app.zooter.Screens.row;
import static com.evdelin.app.zooter.Screens.settle;
import static com.evdelin.app.zooter.Screens.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Browsing on the main screen: opening a list and going back, playing from a list, search, the list's menu (filter,
 * refresh, sort), the storage permission of the phone's library and the album grid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1200dp", shadows = {SessionShadows.Session.class,
        SessionShadows.Controller.class, SessionShadows.Transport.class})
public class BrowseTest {
    // Each test gets a fresh folder, deleted afterwards, which the phone-library test fills with
    // its audio files.
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // Started in start() and stopped in stop(); two tests stop it midway to make the next load
    // fail.
    private RadioDirectoryStandIn directory;
    /** The stations' streams, on this machine: each answers with an audio type. */
    private HttpServer streams;
    // Base URL of the stream server with its bound host and port, ending in a slash, so a stream's
    // file name can be appended directly.
    private String streamsUrl;
    // Kept so that stop() can destroy the service that start() bound.
    private ServiceController<MusicService> music;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, read back later through getAddress; a backlog
        // of 0 uses the system default.
        streams = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path answers 200 with an audio content type, and the length -1 means no body; the
        // tests only check which URL the player is handed.
        streams.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/aacp");
            exchange.sendResponseHeaders(200, -1);
        });
        streams.start();
        streamsUrl = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + streams.getAddress().getPort() + "/";
        directory = RadioStations.start(RadioStations.STATIONS.replace("http://radio.test/", streamsUrl));
        music = Screens.bindMusicService();
        // The session is handed over before the activity is built and cleared first in stop(), so
        // the session shadows named in @Config act on this service's session for the whole test.
        SessionShadows.use(music.get().getMediaSession());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Settling lets the root lists load before any test reads the screen.
        settle();
    }

    @After
    public void stop() throws Exception {
        // Cleared before the service is destroyed, so no later test sees this service's session.
        SessionShadows.use(null);
        music.destroy();
        directory.stop();
        streams.stop(0);
    }

    private MediaLibraryContainerFragment shownList() {
        // The list currently on top in the library browser; tests read its name, its view and the
        // menu it shows.
        return activity.mediaLibrary.getCurrentBrowseFragment();
    }

    @Test
    public void opensAListAndGoesBack() {
        row(activity, "Top Stations").performClick();
        settle();
        List<String> shown = texts(activity);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList(
                "Harbour Jazz", "Indie Garage", "Classic Stones", "Night Jazz Lounge")));
        // The opened list covers the root, so the root's rows are no longer among the texts on
        // screen.
        assertFalse(shown.contains("Shoutcast Radio"));

        // Made anew (as on rotation), the screen still shows the open list
        controller.recreate();
        // recreate builds a new activity instance, so the field must be read again before the
        // screen is checked.
        activity = controller.get();
        settle();
        assertTrue(texts(activity).contains("Harbour Jazz"));

        // Back closes the open list and returns to the root instead of finishing the activity.
        activity.onBackPressed();
        settle();
        assertTrue(texts(activity).containsAll(Arrays.asList("Shoutcast Radio", "Top Stations")));
        assertFalse(activity.isFinishing());
    }

    /** Taps a station and waits until the phone's player is handed a stream; gives what it was handed. */
    private List<DataSource> tapAndPlay(String station) {
        // Collects every DataSource the shadow player is set to, in order.
        List<DataSource> played = new ArrayList<>();
        // The provider is asked whenever the shadow player gets a data source; answering with a
        // 10000 ms duration and no preparation delay lets playback go ahead.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(10000, 0);
        });
        row(activity, station).performClick();
        // The loop stops at the first stream handed to the player or after 40 rounds of settling;
        // in the latter case the list comes back empty and the caller's assertion fails.
        for (int i = 0; i < 40 && played.isEmpty(); i++) {
            settle();
        }
        return played;
    }

    @Test
    public void tappingAStationQueuesTheListAndPlaysTheStation() throws Exception {
        row(activity, "Top Stations").performClick();
        settle();
        List<DataSource> played = tapAndPlay("Indie Garage");
        PlayerController queue = PlayerController.getInstance();
        // Four is the number of stations shown in that list: the whole list is queued, and the
        // tapped station is the next song.
        assertEquals(4, queue.getQueueSize());
        assertEquals("Indie Garage", queue.getNextSong().getTrack().getTitle());
        // The directory's tune-in playlist is read: the player gets the station's stream
        assertEquals(List.of(DataSource.toDataSource(streamsUrl + "indie.aac")), played);
    }

    @Test
    public void tappingASearchResultPlaysIt() throws Exception {
        row(activity, "By City").performClick();
        settle();
        ((EditText) activity.findViewById(R.id.rv_mymusic_basic_search_term)).setText("leeds");
        activity.findViewById(R.id.rv_mymusic_basic_search_go).performClick();
        settle();
        List<DataSource> played = tapAndPlay("Indie Garage");
        // A search can't be listed again without its text: the station alone is queued; its stream plays
        PlayerController queue = PlayerController.getInstance();
        assertEquals(1, queue.getQueueSize());
        assertEquals("Indie Garage", queue.getNextSong().getTrack().getTitle());
        assertEquals(List.of(DataSource.toDataSource(streamsUrl + "indie.aac")), played);
    }

    @Test
    public void eachListKeepsItsOwnSearchText() {
        row(activity, "By Station Name").performClick();
        settle();
        ((EditText) activity.findViewById(R.id.rv_mymusic_basic_search_term)).setText("jazz");
        activity.findViewById(R.id.rv_mymusic_basic_search_go).performClick();
        settle();
        assertTrue(texts(activity).contains("Harbour Jazz"));
        activity.onBackPressed();
        settle();

        row(activity, "By City").performClick();
        settle();
        // A different list opens with an empty search box and none of the earlier results, so the
        // text and results stay with the list where they were searched.
        assertEquals("", ((EditText) activity.findViewById(R.id.rv_mymusic_basic_search_term)).getText().toString());
        assertFalse(texts(activity).contains("Harbour Jazz"));
    }

    @Test
    public void anOpenedListCoversTheListBelow() {
        row(activity, "Genres").performClick();
        settle();
        row(activity, "Rock").performClick();
        settle();
        // The row's view is taken while its list is still showing, so that its place on screen is
        // known once another list covers it.
        View indie = row(activity, "Indie");
        // With the directory stopped, the next list fails to load and shows only an error message
        // with empty space around it.
        directory.stop();
        row(activity, "[ALL]").performClick();
        settle();
        assertTrue(texts(activity).contains("Error getting Genre Stations: Unable to connect to server"));
        // The failed list's background must be opaque, so the list below cannot be seen through
        // it.
        assertEquals(PixelFormat.OPAQUE, shownList().getView().getBackground().getOpacity());

        // A tap on the empty space around the message, over the row "Indie" below, stays on this list
        int[] at = new int[2];
        // Window coordinates of the covered row; the touch lands 100 px right of and 10 px below
        // its top-left corner.
        indie.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point form a tap; both go through the activity,
        // so the view hierarchy decides which view handles it.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + 100, at[1] + 10, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + 100, at[1] + 10, 0));
        settle();
        // Had the tap reached the covered row, a different list would now be on top.
        assertEquals("[ALL]", shownList().getFragmentName());
    }

    @Test
    public void searchOpensTheResultsOfTheLibrary() {
        // newIntent delivers the search to the running activity; the spaces around the query are
        // gone in the list's name.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra("query", " jazz "));
        settle();
        assertEquals("Search: jazz", shownList().getFragmentName());
        // The radio directory has no search of its own.
        assertTrue(texts(activity).containsAll(Arrays.asList("NOT IMPLEMENTED", "Reload")));

        // Back from the results returns to the root lists.
        activity.onBackPressed();
        settle();
        assertTrue(texts(activity).contains("Top Stations"));
    }

    @Test
    public void listMenuFiltersAndRefreshes() {
        row(activity, "Top Stations").performClick();
        settle();
        // The filter item shows in the menu once a list is open.
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.music_container_filter).isVisible());
        shadowOf(activity).clickMenuItem(R.id.music_container_filter);
        settle();
        Spinner format = activity.findViewById(R.id.rv_mymusic_filter_spinner1);
        // Selecting position 2 of the format spinner filters the list to AAC stations: the label
        // "AAC" appears and the non-AAC station drops out.
        format.setSelection(2);
        settle();
        List<String> shown = texts(activity);
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("AAC", "Indie Garage", "Night Jazz Lounge")));
        assertFalse(shown.contains("Harbour Jazz"));

        // Closing the filter brings the full list back and removes the filter's label.
        activity.findViewById(R.id.rv_mymusic_filter_close).performClick();
        settle();
        assertTrue(texts(activity).contains("Harbour Jazz"));
        assertFalse(texts(activity).contains("AAC"));

        // The directory is stopped so that a refresh can only succeed by reading the data it
        // already has.
        directory.stop();
        shadowOf(activity).clickMenuItem(R.id.mymusic_refresh_menu_item_id);
        settle();
        // The refresh asks the directory again, which is gone now.
        assertFalse(texts(activity).contains("Harbour Jazz"));
    }

    @Test
    public void phoneLibraryAsksForStorageAndShowsAlbumsAsGrid() throws Exception {
        // Two album folders, each with one FLAC file, inside the test's temporary folder.
        MediaFolder folder = new MediaFolder(tmp.newFolder("Music"));
        folder.flac("Alpha/01 Intro.flac", 3);
        folder.flac("Beta/Tune.flac", 2);
        folder.register(false);
        // Entry for the root of the phone's own library, opened below as if it had been tapped in
        // the browser.
        ContainerEntryImpl phone = new ContainerEntryImpl(MediaStoreProvider.providerId, "ROOT:0", 1, "This device");

        activity.mediaLibrary.onItemAction(null, null, phone);
        settle();
        row(activity, activity.getString(R.string.zmp_albums_tc)).performClick();
        settle();
        // Without the permission, the albums list shows its denied message and asks for
        // READ_EXTERNAL_STORAGE.
        assertTrue(texts(activity).contains(activity.getString(R.string.zmp_permission_denied_media_store_provider)));
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        Fragment list = shownList();
        // Answering that request as denied makes the list show a dialog asking for the permission
        // to be turned on.
        list.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        Dialog refusal = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) refusal.findViewById(android.R.id.message)).getText().toString()
                .startsWith("Please enable the storage permission"));
        refusal.dismiss();

        // Granted with the grant button, and with albums set to show as a grid.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The grid layout is written with commit() before the grant button is clicked, so the
        // reloaded list already reads it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(activity.getString(R.string.pref_media_library_listview_album_layout_key),
                        activity.getString(R.string.pref_media_library_listview_layout_entry_value_grid))
                .commit();
        // While the permission was missing, the list's message button offered the grant.
        assertEquals(activity.getString(R.string.zmp_grant_media_store_provider_permission),
                ((TextView) list.getView().findViewById(R.id.mymusic_fragment_message_button)).getText().toString());
        // Clicking the button now that the permission is granted reloads the list with the albums.
        list.getView().findViewById(R.id.mymusic_fragment_message_button).performClick();
        settle();
        assertTrue(texts(activity).containsAll(Arrays.asList("Alpha", "Beta")));
        RecyclerView albums = shownList().getView().findViewById(R.id.mymusic_fragment_recycler_view);
        // The cast fails if the grid preference was not applied, and two columns are expected at
        // this screen width.
        assertEquals(2, ((GridLayoutManager) albums.getLayoutManager()).getSpanCount());

        // The list's sort order is kept for the list.
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.music_container_sort).isVisible());
        // Sorting by artist is saved for the container and read back with the albums container's
        // id "ALLALBUMS:0".
        shadowOf(activity).clickMenuItem(R.id.album_sort_artist);
        settle();
        assertEquals("artist", MediaLibraryStore.getSortOrder(activity,
                new ContainerEntryImpl(MediaStoreProvider.providerId, "ALLALBUMS:0", 3, "Albums")));
        // After sorting, the albums are shown again.
        assertTrue(texts(activity).containsAll(Arrays.asList("Alpha", "Beta")));
    }
}
