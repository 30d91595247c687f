/*
 * Opens the settings activity for a stored device, finds UpnpConfigureDeviceFragment by its tag
 * and works two of its preferences. The album-track sort change is read back through
 * MediaLibraryPrefs. Clicking the albums-folder preference opens UpnpPathPreferenceFragment, and
 * the test waits for its dialog's RecyclerView to list the server's tree, lays the view out by
 * hand, clicks a row and confirms. The chosen folder is read back from MediaLibraryStore as the
 * albums section's search path.
 */
package com.evdelin.upnp.medialibrary.settings;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evdelin.app.zooter.Screens;
import com.evdelin.app.zooter.httpserver.UpnpHttpServiceImpl;
import com.evdelin.browse.MediaLibraryStore;
import com.evdelin.media.model.MediaLibrary;
import com.evdelin.media.model2.Provider;
import com.evdelin.media.model2.ServiceId;
import com.evdelin.upnp.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;

import standin.upnp.MediaServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Configuring a server: its album-track order, and its albums folder picked in the folder chooser
 * from the server's own tree.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigureDeviceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ServiceController<UpnpHttpServiceImpl> service;
    private MediaServerStandIn server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
        if (service != null) service.destroy();
    }

    @Test
    public void storesTheSortOrderAndTheFolderPickedFromTheServer() throws Exception {
        File album = new File(folder.getRoot(), "My Albums/Album One");
        album.mkdirs();
        // A single file under My Albums/Album One, so My Albums shows up among the root's
        // children.
        Files.write(new File(album, "Song.mp3").toPath(), new byte[64]);
        server = MediaServerStandIn.start(folder.getRoot(), "Shelf");

        Application app = RuntimeEnvironment.getApplication();
        service = Screens.bindUpnpService(server.getUdn(), server.getDescriptorUrl());
        ServiceId id = ServiceId.of("UPNP", server.getUdn());
        MediaLibraryStore.saveDevice(app, new Provider(id, "Shelf", "Stand-in Media Server"));

        ActivityController<UpnpMediaLibrarySettingsActivity> controller = Robolectric.buildActivity(
                UpnpMediaLibrarySettingsActivity.class,
                new Intent(app, UpnpMediaLibrarySettingsActivity.class).putExtra(Intent.EXTRA_TEXT, id.toString())).setup();
        // Found by its tag. If the activity adds the fragment under another tag, this is null and
        // the next call throws.
        UpnpConfigureDeviceFragment configure = (UpnpConfigureDeviceFragment) controller.get()
                .getSupportFragmentManager().findFragmentByTag("configure-device-fragment-tag");

        ListPreference sort = (ListPreference) configure.findPreference(app.getString(R.string.pref_key_upnp_medialibrary_sort_method_for_album_tracks));
        String clientSort = app.getString(R.string.pref_entryvalue_sort_method_for_album_tracks__clientsort);
        // callChangeListener only calls the fragment's change listener with the new value and
        // doesn't store it in the ListPreference, so the stored index has to come from the
        // listener.
        sort.callChangeListener(clientSort);
        // The client-sort entry is stored as sort method index 3.
        assertEquals(3, MediaLibraryPrefs.getSortMethodIndex(app, id));

        configure.findPreference(app.getString(R.string.pref_media_library_device_albums_folder_config)).performClick();
        // Idling runs the pending fragment work that shows the chooser, so it can be found by tag
        // next.
        shadowOf(Looper.getMainLooper()).idle();
        // This is the tag the support preference library gives the dialogs it shows.
        UpnpPathPreferenceFragment chooser = (UpnpPathPreferenceFragment) controller.get().getSupportFragmentManager()
                .findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG");
        AlertDialog dialog = (AlertDialog) chooser.getDialog();
        RecyclerView tree = dialog.findViewById(R.id.preference_upnp_path_rv);

        // The root loads its children off the main thread.
        for (int i = 0; i < 300 && tree.getAdapter().getItemCount() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // After up to 300 waits of 50 ms, about 15 seconds, the root's two rows must be there;
        // position 1 is the My Albums folder.
        assertEquals(2, tree.getAdapter().getItemCount());
        // Robolectric doesn't lay out views by itself, and a RecyclerView binds rows only during
        // layout, so without an explicit 480×800 measure and layout the holder lookup below
        // returns null.
        tree.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        tree.layout(0, 0, 480, 800);
        View row = tree.findViewHolderForAdapterPosition(1).itemView;
        // The row must be a TextView whose text is the U+25B8 triangle, a space and the folder
        // name; any other kind of view fails the cast.
        assertEquals("\u25B8 My Albums", ((TextView) row).getText().toString());
        // The row is clicked before the positive button, so confirming the dialog sees My Albums
        // as the chosen folder, and idling runs what the dialog posts before the store is read.
        row.performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        MediaLibrary.Section albums = MediaLibraryStore.getDevice(app, id).findSection("albums");
        assertNotNull(albums);
        // Only the folder's name is compared, not its full path.
        assertEquals("My Albums", albums.getSearchPath().getName());
    }
}
