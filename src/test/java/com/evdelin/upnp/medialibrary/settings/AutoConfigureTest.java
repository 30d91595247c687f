/*
 * Tests auto-configuration from end to end. A MediaServerStandIn serves a temporary tree,
 * Screens.bindUpnpService binds the UPnP service to it, and the device is saved in
 * MediaLibraryStore. Then the settings activity opens with the "autoconf" fragment. Robolectric
 * only records the service the activity starts, so the test finds UpnpAutoConfigureService's
 * intent and runs that service itself. It then idles the main looper and polls until the stored
 * device has an albums section.
 */
package com.evdelin.upnp.medialibrary.settings;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.evdelin.app.zooter.Screens;
import com.evdelin.app.zooter.httpserver.UpnpHttpServiceImpl;
import com.evdelin.browse.MediaLibraryStore;
import com.evdelin.fake.MediaFolder;
import com.evdelin.media.model.MediaLibrary;
import com.evdelin.media.model2.Provider;
import com.evdelin.media.model2.ServiceId;
import com.evdelin.upnp.service.UpnpAutoConfigureService;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.upnp.MediaServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Setting up a newly picked server: the auto-configure screen runs the service that finds the
 * server's music folders and stores them with the server.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoConfigureTest {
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
    public void findsTheServersMusicFoldersAndStoresThem() throws Exception {
        MediaFolder files = new MediaFolder(folder.getRoot());
        // The tree has Albums, Artists and Genres folders under Music, plus a Photos folder, and
        // each file holds 64 NUL characters; only the albums and artists sections are asserted.
        files.text("Music/Albums/Album One/01 Song.mp3", "\0".repeat(64));
        files.text("Music/Artists/Band/Song.mp3", "\0".repeat(64));
        files.text("Music/Genres/Rock/Song.mp3", "\0".repeat(64));
        files.text("Photos/readme.mp3", "\0".repeat(64));
        server = MediaServerStandIn.start(folder.getRoot(), "Shelf");

        Application app = RuntimeEnvironment.getApplication();
        service = Screens.bindUpnpService(server.getUdn(), server.getDescriptorUrl());
        // The same ServiceId keys the saved Provider, the activity's EXTRA_TEXT and the later
        // lookups of the stored device.
        ServiceId id = ServiceId.of("UPNP", server.getUdn());
        MediaLibraryStore.saveDevice(app, new Provider(id, "Shelf", "Stand-in Media Server"));

        Intent screen = new Intent(app, UpnpMediaLibrarySettingsActivity.class)
                .putExtra(Intent.EXTRA_TEXT, id.toString())
                .putExtra(UpnpMediaLibrarySettingsActivity.FRAGMENT_TYPE_EXTRA, "autoconf");
        Robolectric.buildActivity(UpnpMediaLibrarySettingsActivity.class, screen).setup();
        // Takes started services off Robolectric's queue one at a time until
        // UpnpAutoConfigureService comes up. If it never does, the loop ends on null, which the
        // assertion below catches.
        Intent started = shadowOf(app).getNextStartedService();
        while (started != null && !UpnpAutoConfigureService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        assertNotNull(started);
        // Robolectric doesn't run a started service by itself, so the recorded intent is used to
        // create it and deliver a start command with flags 0 and start id 1.
        Robolectric.buildService(UpnpAutoConfigureService.class, started).create().startCommand(0, 1);

        MediaLibrary.Section albums = null;
        // Up to 300 rounds 100 ms apart, about 30 seconds. Robolectric's main looper runs posted
        // tasks only when idled, so each round idles it before reading the device again.
        for (int i = 0; i < 300 && albums == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            albums = MediaLibraryStore.getDevice(app, id).findSection("albums");
        }
        assertNotNull(albums);
        // The albums section points at the Music/Albums folder, compared by name only.
        assertEquals("Albums", albums.getSearchPath().getName());
        assertEquals("Artists", MediaLibraryStore.getDevice(app, id).findSection("artists").getSearchPath().getName());
    }
}
