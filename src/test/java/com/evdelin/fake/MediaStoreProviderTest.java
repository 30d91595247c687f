/*
 * Builds a music folder on disk with MediaFolder (five FLAC tracks across the tests, a non-audio
 * file and an M3U playlist), registers the media store provider over it, and browses the "This
 * device" tree through RadioStations.browse or MediaLoader. The checks cover the six root
 * categories, albums with art and song counts, track details, artists, folders, playlists, genres,
 * stored sort order, search, proxy URIs for playback and the denied-storage error. setUp writes
 * the shared files and clears RendererManager; each test calls register itself, because one of
 * them must deny the storage permission. The tests that reach root entries by index rely on the
 * fixed order checked in browsesTheDevicesMusic.
 */
package com.evdelin.fake;

import android.content.Context;
import android.net.Uri;

import com.evdelin.accounts.RendererManager;
import com.evdelin.app.radio.R;
import com.evdelin.browse.BrowseSource;
import com.evdelin.browse.MediaLibraryStore;
import com.evdelin.h.loaders.EntryCursorBase;
import com.evdelin.h.loaders.MediaLoader;
import com.evdelin.media.model.AudioEntry;
import com.evdelin.media.model.ContainerEntry;
import com.evdelin.media.model.MediaNode;
import com.evdelin.media.model.SearchSummary;
import com.evdelin.media.model2.ContainerEntryImpl;
import com.evdelin.media.FormatDetector;
import com.evdelin.sources.RadioStations;
import com.evdelin.util2.Holders;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * "This device": the phone's music browsed through MediaStoreProvider, loaded the way the browse
 * screen loads a container (MediaLoader through the RendererManager), over a media store that
 * lists a folder of FLAC files the test writes.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaStoreProviderTest {
    /**
     * TemporaryFolder gives each test its own fresh directory, so files written by one test never
     * show up in another's listings.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private MediaFolder music;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        music = new MediaFolder(tmp.newFolder("Music"));
        // The modification times make Song the newest, then Tune, then Intro; the dateadded sort
        // test expects exactly this newest-first order.
        music.flac("Alpha/01 Intro.flac", 3).setLastModified(1_000_000_000_000L);
        music.flac("Alpha/02 Song.flac", 5).setLastModified(1_300_000_000_000L);
        // cover.jpg holds only text; the album test expects it as the album's art by its file URI,
        // not as a track.
        music.text("Alpha/cover.jpg", "jpg");
        music.flac("Beta/Tune.flac", 2).setLastModified(1_200_000_000_000L);
        // The playlist lists Song before Tune with paths relative to the folder holding the M3U;
        // the playlist test expects that play order.
        music.text("mix.m3u", "#EXTM3U\n#EXTINF:5,Song\nAlpha/02 Song.flac\n#EXTINF:2,Tune\nBeta/Tune.flac\n");
        // RendererManager is reached through static calls, so its state outlives a single test; it
        // is cleared before each one.
        RendererManager.clearRenderers();
    }

    /**
     * Runs a MediaLoader's background work on the test thread and returns its cursor, which
     * carries the error code and row count the browse screen would get.
     */
    private EntryCursorBase load(ContainerEntry container) {
        return new MediaLoader(context, container, new BrowseSource.QueryOptions(), true).loadInBackground();
    }

    private List<MediaNode> browse(ContainerEntry container) {
        return RadioStations.browse(context, container, new BrowseSource.QueryOptions());
    }

    private static List<String> titles(List<MediaNode> nodes) {
        List<String> titles = new ArrayList<>();
        for (MediaNode node : nodes) {
            titles.add(node.getTitle());
        }
        return titles;
    }

    /**
     * The fixed root container of this provider with ID "ROOT:0"; its six children come back in
     * the order albums, all music, genres, artists, playlists, folders.
     */
    private ContainerEntry root() {
        return new ContainerEntryImpl(MediaStoreProvider.providerId, "ROOT:0", 1, "This device");
    }

    /**
     * Fails with the titles that were present, so a missing entry shows what the listing held
     * instead.
     */
    private ContainerEntry child(List<MediaNode> nodes, String title) {
        for (MediaNode node : nodes) {
            if (node.getTitle().equals(title)) {
                return (ContainerEntry) node;
            }
        }
        throw new AssertionError(title + " not in " + titles(nodes));
    }

    @Test
    public void browsesTheDevicesMusic() {
        music.register(true);
        List<MediaNode> root = browse(root());
        assertEquals(Arrays.asList(context.getString(R.string.zmp_albums_tc),
                context.getString(R.string.zmp_all_music_tc), context.getString(R.string.zmp_genres_tc),
                context.getString(R.string.zmp_artists_tc), context.getString(R.string.zmp_playlists_tc),
                context.getString(R.string.zmp_folders_tc)), titles(root));

        // Albums: one a folder, with its cover as art and its number of songs
        List<MediaNode> albums = browse((ContainerEntry) root.get(0));
        assertEquals(Arrays.asList("Alpha", "Beta"), titles(albums));
        // Alpha holds two FLAC files, so its result count is 2; cover.jpg is not counted as a
        // song.
        SearchSummary alpha = (SearchSummary) albums.get(0);
        assertEquals(2, alpha.getResultCount());
        String cover = Uri.fromFile(new File(music.root, "Alpha/cover.jpg")).toString();
        assertEquals(cover, alpha.getArtSmallUri().getUri().toString());

        // An album's tracks, with their length read from the files and the album's art filled in
        List<MediaNode> tracks = browse(alpha);
        assertEquals(Arrays.asList("01 Intro", "02 Song"), titles(tracks));
        AudioEntry song = (AudioEntry) tracks.get(1);
        // 02 Song was written with 5 seconds, while its file is 4 + 4 + 34 + 16 = 58 bytes, so
        // this value is the length read from the STREAMINFO header, not the file size.
        assertEquals(5, song.getSizeBytes());
        assertEquals("Alpha", song.getAlbum());
        assertEquals(cover, song.getArtSmallUri().getUri().toString());
        assertEquals("audio/flac", song.getResources().get(0).getMimeType());

        // Artists (no tags: the media store's "<unknown>") and the albums of one
        List<MediaNode> artists = browse((ContainerEntry) root.get(3));
        assertEquals(Arrays.asList("<unknown>"), titles(artists));
        assertEquals(Arrays.asList("Alpha", "Beta"), titles(browse((ContainerEntry) artists.get(0))));

        // Folders, and a folder's sub-folders
        List<MediaNode> folders = browse((ContainerEntry) root.get(5));
        // The listing starts at the registered root folder, Music; the M3U at its top is not a
        // folder, so Alpha and Beta are its only children.
        assertEquals(Arrays.asList("Music"), titles(folders));
        assertEquals(Arrays.asList("Alpha", "Beta"), titles(browse((ContainerEntry) folders.get(0))));

        // Playlists from the folder's M3U, in play order
        List<MediaNode> playlists = browse((ContainerEntry) root.get(4));
        assertEquals(Arrays.asList("mix"), titles(playlists));
        // The playlist's tracks follow the M3U's order, Song then Tune, rather than title or date
        // order.
        assertEquals(Arrays.asList("02 Song", "Tune"), titles(browse((ContainerEntry) playlists.get(0))));
    }

    @Test
    public void browsesGenresAndSortsByTheStoredOrder() {
        music.register(true);
        // Tune lives in Beta, so once it is filed under Jazz the genre's only album is Beta.
        MediaFolder.genre("Jazz", "Tune");
        List<MediaNode> root = browse(root());
        List<MediaNode> genres = browse((ContainerEntry) root.get(2));
        assertEquals(Arrays.asList("Jazz"), titles(genres));
        assertEquals(Arrays.asList("Beta"), titles(browse((ContainerEntry) genres.get(0))));

        // All music: by title unless the container's stored sort order says otherwise
        ContainerEntry allMusic = (ContainerEntry) root.get(1);
        // The order is stored per container through MediaLibraryStore, not passed in the query
        // options, so the browse must read it back by itself.
        MediaLibraryStore.setSortOrder(context, allMusic, "dateadded");
        assertEquals(Arrays.asList("02 Song", "Tune", "01 Intro"), titles(browse(allMusic)));
    }

    /**
     * An underscore matches any one character in an SQL LIKE pattern, so a prefix match on
     * "Live_1" would also take LiveX1/Other.flac; only Opener may appear.
     */
    @Test
    public void folderWithAnUnderscoreListsOnlyItsOwnTracks() throws Exception {
        // Written before register, so the media store lists both new files along with setUp's.
        music.flac("Live_1/Opener.flac", 2);
        music.flac("LiveX1/Other.flac", 2);
        music.register(true);
        List<MediaNode> folders = browse(child(browse(root()), context.getString(R.string.zmp_folders_tc)));
        List<MediaNode> subFolders = browse(child(folders, "Music"));
        assertEquals(Arrays.asList("Opener"), titles(browse(child(subFolders, "Live_1"))));
    }

    @Test
    public void searchesTracksAlbumsAndArtists() {
        music.register(true);
        // Looked up by the provider ID after register and cast to reach its search methods; each
        // result row holds its node in the first column, which nodes() unpacks.
        MediaStoreProvider source = (MediaStoreProvider) RendererManager.getRendererByDescriptor(MediaStoreProvider.providerId);
        // The three calls must return one track, one album and the one artist, matching "song",
        // "alp" and "unknown" inside those titles.
        assertEquals(Arrays.asList("02 Song"), titles(nodes(source.searchItems("song", 0, 5, false, null).getRows())));
        assertEquals(Arrays.asList("Alpha"), titles(nodes(source.searchInternal("alp", 0, 5, false, null).getRows())));
        assertEquals(Arrays.asList("<unknown>"), titles(nodes(source.searchSuggestions("unknown", 0, 5, false, null).getRows())));

        // The combined search: a header and the hits of each kind that has some
        List<String> all = titles(nodes(source.search("Tune").getRows()));
        assertTrue(all.toString(), all.contains("Tune"));
        assertTrue(all.toString(), all.contains(context.getString(R.string.zmp_songs_tc)));
    }

    @Test
    public void servesLocalFilesThroughTheAppsServer() {
        music.register(true);
        List<MediaNode> root = browse(root());
        // All music sorts by title by default, so entry 0 is 01 Intro.
        AudioEntry intro = (AudioEntry) browse((ContainerEntry) root.get(1)).get(0);
        File file = new File(music.root, "Alpha/01 Intro.flac");
        assertEquals(Uri.fromFile(file), intro.getResources().get(0).getUriEntry().getUri());
        Uri proxy = intro.getResources().get(1).getUriEntry().getUri();
        // The back-reference \1 requires the same media ID twice, as a path segment and as the
        // file name, with the .flac extension kept.
        assertTrue(proxy.toString(), proxy.getPath().matches("/msp/MEDIA/(\\d+)/_data/\\1\\.flac"));

        // Before playing, the proxy URI gets the app's server address of the moment
        MediaStoreProvider.host = "phone.lan";
        MediaStoreProvider.port = 8123;
        MediaStoreProvider.localPort = 8124;
        try {
            // applyUpdate must rewrite only the proxy resource with host and port, leaving
            // resource 0, the file URI, as it was.
            intro.applyUpdate(RendererManager.getRendererByDescriptor(intro.getDeviceId()), new Holders.ObjectHolder());
            assertEquals("phone.lan:8123", intro.getResources().get(1).getUriEntry().getUri().getAuthority());
            assertEquals(Uri.fromFile(file), intro.getResources().get(0).getUriEntry().getUri());

            // With its last argument false, the proxy URI must use localhost and localPort 8124,
            // and a /msp/URI/ path ending in file.flac.
            Uri local = MediaStoreLibrary.toProxyUri(Uri.fromFile(file), "Intro", FormatDetector.FileFormat.FLAC, false);
            assertEquals("localhost:8124", local.getAuthority());
            assertTrue(local.toString(), local.getPath().startsWith("/msp/URI/") && local.getPath().endsWith("/file.flac"));
        } finally {
            MediaStoreProvider.host = null;
            MediaStoreProvider.port = 0;
            MediaStoreProvider.localPort = 0;
        }
    }

    @Test
    public void deniedStorageGivesThePermissionMessage() {
        music.register(false);
        // The root listing comes from the fixed container and must load even without storage.
        EntryCursorBase cursor = load((ContainerEntry) root());
        // The fixed root needs no storage; every listing under it does
        List<MediaNode> root = cursor.getAllLoadedEntities2();
        EntryCursorBase albums = load((ContainerEntry) root.get(0));
        assertEquals(R.string.zmp_permission_denied_media_store_provider, albums.getErrorCode());
        // The albums load must fail with the permission-denied string as its error code and hold
        // no rows.
        assertEquals(0, albums.getCount());
    }

    /**
     * Search results come as cache rows whose first column holds the MediaNode; this unpacks them
     * for titles().
     */
    private static List<MediaNode> nodes(com.evdelin.cache.window.Row[] rows) {
        List<MediaNode> list = new ArrayList<>();
        for (com.evdelin.cache.window.Row row : rows) {
            list.add((MediaNode) row.getObject(0));
        }
        return list;
    }
}
