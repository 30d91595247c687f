/*
 * Exercises the station cloud while no one is signed in: the favourites and My Stations lists, the
 * dialogs that add, create, edit and rate stations, removal, and the in-memory station cache.
 * setUp clears RendererManager and gives each test a fresh AppCompatActivity to host the dialogs.
 * Dialogs are read through latestDialog, which idles the main looper before asking Robolectric for
 * the newest dialog, so dialogs shown by posted transactions are found. Work on other threads is
 * awaited by polling with short sleeps, bounded so a test fails instead of hanging.
 */
package com.evdelin.genre;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.evdelin.accounts.RendererManager;
import com.evdelin.app.radio.R;
import com.evdelin.browse.BrowseSource;
import com.evdelin.feedback.FeedbackReceiver;
import com.evdelin.h.loaders.EntryCursorBase;
import com.evdelin.h.loaders.MediaLoader;
import com.evdelin.media.FormatDetector;
import com.evdelin.media.model.MediaNode;
import com.evdelin.media.model2.AudioEntryImpl;
import com.evdelin.shoutcast.ShoutcastProvider;
import com.evdelin.stations.dialog.AddStationDialogFragment;
import com.evdelin.stations.dialog.RatingDialogFragment;
import com.firebase.ui.auth.AuthUI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's own station cloud (favourites, "My Stations", custom stations, ratings): its lists and
 * every write wait behind the sign-in gate, which stays shut here (the sign-in stand-in never signs
 * anyone in).
 */
@RunWith(RobolectricTestRunner.class)
public class CloudStationsTest {
    private Context context;
    private AppCompatActivity activity;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        RendererManager.clearRenderers();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /**
     * A custom station with internal ID "M:7" and subtitle2 "7"; the edit dialog expects its name,
     * its URL and the 128000 bit rate shown as "128 kbps" (128000 / 1000 = 128).
     */
    private static AudioEntryImpl myStation() {
        AudioEntryImpl station = ZooterRadioProvider.newStation("Home Stream", Genre.JAZZ.getCode(),
                Uri.parse("http://radio.test/home.mp3"), "audio/mpeg", FormatDetector.FileFormat.UNKNOWN,
                FormatDetector.FileFormat.MP3, FormatDetector.Codec.MP3, 128000);
        station.setInternalId("M:7");
        station.setSubtitle2("7");
        return station;
    }

    /**
     * Reads the standard message view of a platform alert dialog, android.R.id.message, where the
     * sign-in prompts put their text.
     */
    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private Dialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Both lists must load with no extra and no rows while signed out; each cursor is closed
     * inside the loop.
     */
    @Test
    public void listsAreEmptyWhileSignedOut() {
        for (MediaNode list : List.of(ZooterRadioProvider.favouritesStation(), ZooterRadioProvider.myStationsStation())) {
            EntryCursorBase cursor = new MediaLoader(context, (com.evdelin.media.model.ContainerEntry) list,
                    new BrowseSource.QueryOptions(), true).loadInBackground();
            assertEquals(null, cursor.getExtra());
            assertEquals(0, cursor.getCount());
            cursor.close();
        }
    }

    @Test
    public void writesAskForSignIn() {
        AudioEntryImpl station = myStation();
        // Adding a favourite must show a sign-in prompt instead of writing anything.
        FavoritesDialogs.addToFavorites(activity, station);
        Dialog favourite = latestDialog();
        assertEquals("Please sign in to add a station to your favorites", message(favourite));

        FavoritesDialogs.showCreateStationDialog(activity);
        assertEquals("Please sign in to create a custom station", message(latestDialog()));
        // Editing shows the same prompt text as creating a station.
        FavoritesDialogs.showEditStationDialog(activity, ZooterRadioProvider.myStationsStation());
        assertEquals("Please sign in to create a custom station", message(latestDialog()));
        FavoritesDialogs.showRatingDialog(activity, station);
        Dialog rating = latestDialog();
        assertEquals("Please sign in to add a rating this station", message(rating));

        ((AlertDialog) rating).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AuthUI.ACTION_SIGN_IN, signIn.intent.getAction());
        assertEquals(123, signIn.requestCode);
    }

    @Test
    public void removingAFavouriteStopsAtTheGate() throws Exception {
        // The message field is static, so it is cleared first to keep a message from an earlier
        // test from passing this one.
        FeedbackReceiver.message = null;
        ZooterRadioProvider.removeFromFavourites(myStation());
        // Polls up to 100 × 20 ms, about 2 s, for the background removal to report its error.
        for (int i = 0; i < 100 && FeedbackReceiver.message == null; i++) {
            Thread.sleep(20);
        }
        assertEquals("Error deleting station: Not signed in", FeedbackReceiver.message);
    }

    @Test
    public void editStationDialogSavesBehindTheGate() throws Exception {
        AudioEntryImpl station = myStation();
        AddStationDialogFragment.newEditInstance(station).show(activity.getSupportFragmentManager(), "addstationdialogfragment");
        AlertDialog dialog = (AlertDialog) latestDialog();
        EditText name = dialog.findViewById(R.id.add_station_dlg_frag_name);
        EditText url = dialog.findViewById(R.id.add_station_dlg_frag_url);
        Spinner bitrate = dialog.findViewById(R.id.add_station_dlg_frag_bitrate);
        assertEquals("Home Stream", name.getText().toString());
        assertEquals("http://radio.test/home.mp3", url.getText().toString());
        assertEquals("128 kbps", bitrate.getSelectedItem().toString());

        // Only the URL is changed, to one without a scheme, before the save is pressed.
        url.setText("radio.test/new.mp3");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Dialog error = null;
        // The error shows as a newer dialog, so the loop waits up to about 2 s until the latest
        // dialog is neither null nor the edit dialog itself.
        for (int i = 0; i < 100 && (error == null || error == dialog); i++) {
            Thread.sleep(20);
            error = latestDialog();
        }
        assertEquals("Error updating station: Not signed in", message(error));
        // After the failed save the edit dialog must stay open.
        assertTrue(dialog.isShowing());
    }

    @Test
    public void ratingMarksTheStationAndTellsTheLists() {
        AudioEntryImpl station = myStation();
        List<String> broadcasts = new ArrayList<>();
        // The receiver records each broadcast action, so the assertion can require exactly one
        // broadcast of one kind.
        BroadcastHelper.registerReceiver(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        });
        RatingDialogFragment.newInstance(station).show(activity.getSupportFragmentManager(), "setratingdialogfragment");
        Dialog dialog = latestDialog();
        dialog.findViewById(R.id.set_rating_yellow_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The yellow button must set the state flags to 2, send one zooter.entitycontent.changed
        // broadcast and close the dialog.
        assertEquals(2, station.getStateFlags());
        assertEquals(List.of("zooter.entitycontent.changed"), broadcasts);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void ratingAfterTheScreenTurnsClosesTheDialog() {
        ActivityController<AppCompatActivity> screen = Robolectric.buildActivity(AppCompatActivity.class).setup();
        AudioEntryImpl station = myStation();
        RatingDialogFragment.newInstance(station).show(screen.get().getSupportFragmentManager(), "setratingdialogfragment");
        Dialog before = latestDialog();

        // The activity is recreated with the dialog open, as on a rotation
        screen.recreate();
        Dialog dialog = latestDialog();
        // The fragment manager restores the dialog on the recreated activity as a new instance; a
        // click on it must still dismiss it.
        assertTrue(dialog != before && dialog.isShowing());
        dialog.findViewById(R.id.set_rating_yellow_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
    }

    @Test
    public void stationCacheMatchesByTypeAndKey() throws Exception {
        // The favourite's description2 "S" and composer2 "101" are the type and key the cache
        // matches on.
        AudioEntryImpl favourite = new AudioEntryImpl(ZooterRadioProvider.zooterSource, "F:1", "Harbour Jazz");
        favourite.setDescription2("S");
        favourite.setComposer2("101");
        // A one-row cursor holding the favourite, as a loaded favourites list would hand to the
        // cache.
        EntryCursorBase cursor = new EntryCursorBase(null,
                BrowseSource.combineItemArray(1, favourite).getRows(), 1);
        // refresh runs on its own thread while the test keeps idling the main looper, so work it
        // posts to the main thread can finish; join(10) bounds each wait before the loop idles
        // again.
        Thread refresh = new Thread(() -> StationCache.refresh(cursor));
        refresh.start();
        while (refresh.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            refresh.join(10);
        }

        // A Shoutcast entry with another source and ID but the same "S" and "101" pair must be
        // found as the cached favourite.
        AudioEntryImpl playing = new AudioEntryImpl(ShoutcastProvider.SHOUTCAST_SOURCE, "SCS:101", "Harbour Jazz");
        playing.setDescription2("S");
        playing.setComposer2("101");
        assertTrue(ZooterRadioProvider.isCached(playing));
        assertEquals(favourite, StationCache.find(playing));

        // Changing only the type to "D" must miss the cache; after setting it back, removeStation
        // must drop the entry so the same lookup misses too.
        playing.setDescription2("D");
        assertFalse(ZooterRadioProvider.isCached(playing));
        playing.setDescription2("S");
        StationCache.removeStation(playing);
        assertFalse(ZooterRadioProvider.isCached(playing));
    }
}
