/*
 * Tests the UPnP media-server picker screen under Robolectric. setUp writes Album/Song.mp3 into a
 * temporary folder, starts a media server named "Shelf" over that folder, and binds
 * UpnpHttpServiceImpl to the server's UDN and descriptor URL. tearDown stops both again. Each test
 * builds UpnpMediaLibrarySettingsActivity and drains the main looper before reading views, so that
 * work posted to the main thread has run first.
 */
package com.evdelin.upnp.medialibrary.settings;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evdelin.activity.FeedbackActivity;
import com.evdelin.app.zooter.Screens;
import com.evdelin.app.zooter.httpserver.UpnpHttpServiceImpl;
import com.evdelin.browse.MediaLibraryStore;
import com.evdelin.media.model2.Provider;
import com.evdelin.media.model2.ServiceId;
import com.evdelin.upnp.R;

import org.junit.After;
import org.junit.Before;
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
import java.util.ArrayList;
import java.util.List;

import standin.upnp.MediaServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The media-server picker: stored servers, this device and the servers on the network, and
 * picking one.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectDeviceTest {
    /**
     * JUnit creates this folder before each test and deletes it afterwards, so every test starts
     * from a fresh library folder.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Kept so tearDown can destroy the bound service, and so the diagnostics test can read the
     * port its router's stream server listens on.
     */
    private ServiceController<UpnpHttpServiceImpl> service;
    private MediaServerStandIn server;

    @Before
    public void setUp() throws Exception {
        File album = new File(folder.getRoot(), "Album");
        album.mkdirs();
        Files.write(new File(album, "Song.mp3").toPath(), new byte[64]);
        // "Shelf" is the name the first test expects to find among the live servers in the list.
        server = MediaServerStandIn.start(folder.getRoot(), "Shelf");

        Application app = RuntimeEnvironment.getApplication();
        service = Screens.bindUpnpService(server.getUdn(), server.getDescriptorUrl());
    }

    @After
    public void tearDown() {
        server.stop();
        service.destroy();
    }

    @Test
    public void listsStoredAndLiveServersRemovesAStoredOneAndPicksALiveOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // No server on the network answers for uuid:old-nas, since only "Shelf" is started, so
        // this row can appear only because it is stored.
        ServiceId oldNas = ServiceId.of("UPNP", "uuid:old-nas");
        MediaLibraryStore.saveDevice(app, new Provider(oldNas, "Old NAS", "nas"));

        ActivityController<UpnpMediaLibrarySettingsActivity> controller =
                Robolectric.buildActivity(UpnpMediaLibrarySettingsActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = controller.get().findViewById(R.id.fragment_upnp_select_device_list);

        // The list mixes three kinds of rows: the stored "Old NAS", this device (its label comes
        // from a string resource) and the live "Shelf".
        List<String> names = names(list);
        assertTrue(names.toString(), names.contains("Old NAS"));
        assertTrue(names.toString(), names.contains(app.getString(R.string.zmp_this_device_tc)));
        assertTrue(names.toString(), names.contains("Shelf"));

        // The row is built straight from the adapter with a null convertView, and the test clicks
        // its clear button. After the looper drains, the device must be gone from
        // MediaLibraryStore and from the adapter's rows.
        View oldRow = list.getAdapter().getView(names.indexOf("Old NAS"), null, list);
        oldRow.findViewById(R.id.list_item_upnp_device_clear).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(MediaLibraryStore.getDevice(app, oldNas));
        names = names(list);
        assertFalse(names.toString(), names.contains("Old NAS"));

        // Shelf's position is looked up again after the removal, because removing Old NAS shifts
        // the rows after it. The position is also passed as the row id.
        int shelf = names.indexOf("Shelf");
        list.performItemClick(list.getAdapter().getView(shelf, null, list), shelf, shelf);
        shadowOf(Looper.getMainLooper()).idle();

        // The selection is stored as the "UPNP" service type plus the live server's UDN.
        assertEquals(ServiceId.of("UPNP", server.getUdn()), MediaLibraryStore.getSelectedDevice(app));
        // A server not set up yet goes on to its auto-configuration.
        assertNotNull(controller.get().getSupportFragmentManager().findFragmentByTag("auto-configure-device-fragment-tag"));
    }

    /**
     * Choosing help from the menu must start SelectDeviceHelpActivity. Built from that same
     * intent, the help screen shows its server section and hides its playback section.
     */
    @Test
    public void helpFromTheMenuOpensTheServerHelp() {
        ActivityController<UpnpMediaLibrarySettingsActivity> controller =
                Robolectric.buildActivity(UpnpMediaLibrarySettingsActivity.class).setup();
        shadowOf(controller.get()).clickMenuItem(R.id.smlm_help);
        Intent help = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(SelectDeviceHelpActivity.class.getName(), help.getComponent().getClassName());

        SelectDeviceHelpActivity screen = Robolectric.buildActivity(SelectDeviceHelpActivity.class, help).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sdha_server_title).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.sdha_playback_title).getVisibility());
    }

    /**
     * performLongClick and performClick return true only when a listener handled the event. So the
     * long click must reveal the report, and the feedback button must send it to FeedbackActivity
     * as EXTRA_TEXT.
     */
    @Test
    public void theHiddenDiagnosticReportNamesTheStacksJettyConnector() {
        UpnpMediaLibrarySettingsActivity activity = Robolectric.buildActivity(UpnpMediaLibrarySettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.fragment_upnp_select_device_init_diagnostics_view).performLongClick());
        assertTrue(activity.findViewById(R.id.fragment_upnp_select_device_send_feedback_button).performClick());
        Intent feedback = shadowOf(activity).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        String report = feedback.getStringExtra(Intent.EXTRA_TEXT);
        // The port is read from the running router rather than fixed, and the report must contain
        // exactly that value.
        int port = service.get().getRouter().getStreamServers().iterator().next().getPort();
        // The expected text includes its line breaks and indentation, so any change to the
        // report's layout breaks these checks.
        assertTrue(report, report.contains("Jetty Server:\n        state=STARTED\n"));
        assertTrue(report, report.contains(", localPort=" + port + "\n      isFailed=false, isRunning=true, isStarted=true\n"));
    }

    /**
     * Reads the name TextView from a freshly built row for every adapter position, so the result
     * follows the adapter's data rather than the rows on screen.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.list_item_upnp_device_name)).getText().toString());
        }
        return names;
    }
}
