/*
 * Tests UpnpMediaBrowser against a media server started over a temporary folder that holds three
 * audio files in two artist folders. setUp writes the files, starts the server "Shelf", binds the
 * UPnP service to it, and builds the browser from the application and the binder that onBind
 * returns. One test walks from the root to an artist, an album and its tracks, feeding each
 * container's full library path into the next loadFromLibrary call. The other test runs text
 * searches and checks the titles that come back.
 */
package com.evdelin.upnp.service2;

import android.content.Intent;

import com.evdelin.app.zooter.Screens;
import com.evdelin.app.zooter.httpserver.UpnpHttpServiceImpl;
import com.evdelin.cache.query.QuerySource.LoadResult;
import com.evdelin.cache.window.Row;
import com.evdelin.fake.MediaFolder;
import com.evdelin.media.model.DeviceId;
import com.evdelin.media.model.MediaNode;
import com.evdelin.media.model2.ServiceId;
import com.evdelin.upnp.content.UpnpService;
import com.evdelin.upnp.medialibrary.items.AudioTrackItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import standin.upnp.MediaServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The ContentDirectory DAO browses and searches a media server found on the network, and turns
 * the DIDL-Lite it answers into the app's items.
 */
@RunWith(RobolectricTestRunner.class)
public class UpnpMediaBrowserTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ServiceController<UpnpHttpServiceImpl> controller;
    private MediaServerStandIn server;
    private UpnpMediaBrowser browser;
    private DeviceId serverId;

    @Before
    public void setUp() throws Exception {
        MediaFolder files = new MediaFolder(folder.getRoot());
        // Each file holds 64 NUL characters, and its extension differs (.mp3 or .flac). The
        // expected titles below are the file names without their extensions.
        files.text("Artist A/Album One/01 First.mp3", "\0".repeat(64));
        files.text("Artist A/Album One/02 Second.flac", "\0".repeat(64));
        files.text("Artist B/Other Album/Third Song.mp3", "\0".repeat(64));
        server = MediaServerStandIn.start(folder.getRoot(), "Shelf");

        controller = Screens.bindUpnpService(server.getUdn(), server.getDescriptorUrl());
        // The cast fails with ClassCastException if the service's onBind returns any binder other
        // than UpnpService.LocalBinder.
        browser = new UpnpMediaBrowser(RuntimeEnvironment.getApplication(),
                (UpnpService.LocalBinder) controller.get().onBind(new Intent()));
        // Every browse and search call names the server by the "UPNP" service type plus its UDN.
        serverId = ServiceId.of("UPNP", server.getUdn());
    }

    @After
    public void tearDown() {
        server.stop();
        controller.destroy();
    }

    @Test
    public void browsesFoldersDownToTracksWithTheirResources() throws Exception {
        // "0" is the root object id of a UPnP ContentDirectory. Its children are the two artist
        // folders, in the order Artist A then Artist B.
        LoadResult root = browser.loadFromLibrary(serverId, "0", 0, 20, false, null, null);
        assertEquals(2, root.getCount());
        assertEquals(List.of("Artist A", "Artist B"), titles(root));

        // Column 0 of a row holds the item. A container is cast to ContainerEntry to get the path
        // that the next browse call takes.
        MediaNode artist = (MediaNode) root.getRows()[0].getObject(0);
        String artistPath = ((com.evdelin.upnp.medialibrary.items.ContainerEntry) artist).buildMediaLibraryPath().getFullPath();
        LoadResult albums = browser.loadFromLibrary(serverId, artistPath, 0, 20, false, null, null);
        MediaNode album = (MediaNode) albums.getRows()[0].getObject(0);
        String albumPath = ((com.evdelin.upnp.medialibrary.items.ContainerEntry) album).buildMediaLibraryPath().getFullPath();
        // Artist A's first album is Album One, which holds the two tracks 01 First.mp3 and 02
        // Second.flac.
        LoadResult tracks = browser.loadFromLibrary(serverId, albumPath, 0, 20, false, null, null);

        assertEquals(List.of("01 First", "02 Second"), titles(tracks));
        AudioTrackItem second = (AudioTrackItem) tracks.getRows()[1].getObject(0);
        // The .flac track carries a single resource, and its URI points to the server on the
        // loopback address.
        assertEquals(1, second.getResources().size());
        assertTrue(second.getResources().get(0).getUriEntry().getUri().toString().startsWith("http://127.0.0.1:"));
    }

    @Test
    public void searchFindsTracksByTitleAndAlbumsByTitleOrArtist() throws Exception {
        // The query "song" matches "Third Song" regardless of case. No other file title or album
        // title contains it, so exactly one title is expected.
        assertEquals(List.of("Third Song"), titles(browser.loadWithOptions(serverId, "song", 0, 20, false, null)));
        // "artist a" matches Artist A regardless of case, and Album One is that artist's only
        // album. Other Album belongs to Artist B and must not be returned.
        assertEquals(List.of("Album One"), titles(browser.queue(serverId, "artist a", 0, 20, false, null)));
        assertEquals(0, browser.loadWithOptions(serverId, "nothing like this", 0, 20, false, null).getCount());
    }

    /**
     * Collects the title of each row's item, in row order, so that results can be compared as
     * ordered lists.
     */
    private List<String> titles(LoadResult result) {
        List<String> titles = new ArrayList<>();
        for (Row row : result.getRows()) {
            MediaNode node = (MediaNode) row.getObject(0);
            // The items answer the DIDL title from getTitle().
            titles.add(node.getTitle());
        }
        return titles;
    }
}
