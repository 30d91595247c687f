/*
 * Exposes the device's MediaStore audio library as a browsable, searchable source. Container ids
 * are expected in the form LABEL:number; browse splits them, switches on the label and delegates
 * to one of six helper providers held by the instance, each given this object back for its context
 * and source. browseInternal parses the same ids but answers with playable tracks for list
 * containers, falling back to browse for the rest. In the browse and search methods a
 * FindHdException from a helper becomes a permission-denied LoadResult. Static fields hold the
 * host and ports used to build base URLs.
 */
package com.evdelin.fake;

import android.Manifest;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.evdelin.FindHdException;
import com.evdelin.app.BaseApplication;
import com.evdelin.cache.query.QuerySource.LoadResult;
import com.evdelin.http.UriEntry;
import com.evdelin.http.UriUtils;
import com.evdelin.app.radio.R;
import com.evdelin.browse.BrowseSource;
import com.evdelin.browse.FeatureFlags;
import com.evdelin.browse.MediaLibraryStore;
import com.evdelin.media.model.ContainerEntry;
import com.evdelin.media.model.DeviceId;
import com.evdelin.media.model.MediaNode;
import com.evdelin.media.model2.AudioEntryImpl;
import com.evdelin.media.model2.ContainerEntryImpl;
import com.evdelin.media.model2.ServiceId;
import com.evdelin.util.LabeledLong;
import com.evdelin.util2.Holders;
import com.evdelin.util2.Logger2;

public class MediaStoreProvider extends BrowseSource {
    /**
     * Both canEdit and onItemSelected go through this one instance.
     */
    private final MediaScanner favoriteStore = new MediaScanner();

    public static String scheme = "http";
    /**
     * While host is null, remoteBaseUrl returns null.
     */
    public static String host = null;
    public static int port = 0;

    // Port for local access on the loopback interface
    public static volatile int localPort;

    /**
     * Helpers are per-instance and receive this provider as their first argument on each call;
     * FolderProvider also reaches musicProvider through it.
     */
    AlbumProvider albumProvider = new AlbumProvider();
    MediaStoreLibrary musicProvider = new MediaStoreLibrary();
    GenreProvider genreProvider = new GenreProvider();
    ArtistProvider artistProvider = new ArtistProvider();
    PlaylistProvider playlistProvider = new PlaylistProvider();
    FolderProvider folderProvider = new FolderProvider();

    private static final String logTag = "h";
    public static final DeviceId providerId = ServiceId.of("MEDIASTOREPROVIDER",
            "0");

    /**
     * Fixed sentinel containers; the number is 0 because browse ignores entityId for these labels,
     * though it must still parse as a long.
     */
    static final LabeledLong rootContainer = new LabeledLong("ROOT", 0);
     static final LabeledLong allAlbumsContainer = new LabeledLong("ALLALBUMS", 0);
     static final LabeledLong allMusicContainer = new LabeledLong("ALLMUSIC", 0);
     static final LabeledLong allGenresContainer = new LabeledLong("ALLGENRES", 0);
     static final LabeledLong allArtistsContainer = new LabeledLong("ALLARTISTS", 0);
     static final LabeledLong allPlaylistsContainer = new LabeledLong("ALLPLAYLISTS", 0);
    static final LabeledLong foldersContainer = new LabeledLong("FOLDERS", 0);

    public MediaStoreProvider(Context context) {
        super(providerId, context.getString(R.string.zmp_this_device_tc), context.getString(R.string.zmp_android_device));
    }


    /**
     * Picks the loopback base URL only when the URI's authority equals "localhost" exactly; a null
     * authority, or one such as "localhost:8080", goes to remoteBaseUrl.
     */
    public static String baseUrlFor(Uri uri) {
        String host = uri.getAuthority();
        if (host != null && host.equals("localhost")) {
            return localBaseUrl();
        } else {
            return remoteBaseUrl();
        }
    }


    /**
     * Built from localPort, which is volatile so a value written by another thread is seen here.
     */
    public static String localBaseUrl() {
        return UriUtils.HostPort.joinHostPort("localhost", localPort);
    }


    public static String remoteBaseUrl() {
        if (host == null) {
            return null;
        } else {
            return UriUtils.HostPort.joinHostPort(host, port);
        }
    }


    @Override
    public String getUriPath(UriEntry uriEntry, Holders.ObjectHolder rootUrlOut)  {
        return baseUrlFor(uriEntry.getUri());
    }


    @Override
    public String getKey() {
        return rootContainer.serialize();
    }


    /**
     * Chooses feature flags by internal id: the all-albums container by exact match, then FLDR,
     * ALLMUSIC, ARTIST and GENRE by prefix, in that order. ALLARTISTS and ALLGENRES do not start
     * with ARTIST or GENRE, so they, like ROOT, album, playlist and folder-list ids, get null.
     */
    @Override
    public FeatureFlags getActions(MediaNode node) {
        String id = node.getInternalId();
        if (TextUtils.equals(id, allAlbumsContainer.serialize())) {
            return new FeatureFlags(false, true, true, false, false, false, true);
        } else if (id.startsWith("FLDR")) {
            return new FeatureFlags(true, true, true, true, true, false, false);
        } else if (id.startsWith("ALLMUSIC")) {
            return new FeatureFlags(false, true, true, false, false, true, false);
        } else if (id.startsWith("ARTIST")) {
            return new FeatureFlags(false, true, false, false, false, false, true);
        } else if (id.startsWith("GENRE")) {
            return new FeatureFlags(false, true, true, false, false, false, false);
        }
        return null;
    }


    /**
     * Builds the six fixed top-level containers in display order with localized titles; options is
     * not used. Each id is a sentinel's serialized form, so browsing one comes back through browse
     * to its list method.
     */
    protected LoadResult getRootContainers(QueryOptions options) {
        Context app = BaseApplication.getAppContext();
        ContainerEntryImpl albums = new ContainerEntryImpl(getSource(),
                allAlbumsContainer.serialize(), 3,
                app.getString(R.string.zmp_albums_tc));
        albums.setExpandable(true);

        ContainerEntryImpl allMusic = new ContainerEntryImpl(getSource(),
                allMusicContainer.serialize(), 8,
                app.getString(R.string.zmp_all_music_tc));
        allMusic.setExpandable(true);

        ContainerEntryImpl genres = new ContainerEntryImpl(getSource(),
                allGenresContainer.serialize(), 7,
                app.getString(R.string.zmp_genres_tc));
        genres.setExpandable(true);

        ContainerEntryImpl artists = new ContainerEntryImpl(getSource(),
                allArtistsContainer.serialize(), 5,
                app.getString(R.string.zmp_artists_tc));
        artists.setExpandable(true);

        ContainerEntryImpl playlists = new ContainerEntryImpl(getSource(),
                allPlaylistsContainer.serialize(), 10,
                app.getString(R.string.zmp_playlists_tc));
        playlists.setExpandable(true);

        ContainerEntryImpl folders = new ContainerEntryImpl(getSource(),
                foldersContainer.serialize(), 15,
                app.getString(R.string.zmp_folders_tc));
        folders.setExpandable(true);

        return combineItems(new MediaNode[]{albums, allMusic, genres, artists, playlists, folders});
    }


    /**
     * Example: "FLDR:42" splits into label FLDR and entityId 42 and goes to getSubFolders;
     * "FLDR:abc" fails to parse and yields an "Invalid entityId" result; an id with no colon fails
     * the split check. Only the first colon splits, so a second one stays in the number part and
     * fails parsing.
     */
    @Override
    public LoadResult browse(ContainerEntry container, int position, int length,
                              boolean backwards, QueryOptions options) {
        String containerId = container.getInternalId();
        String[] split = containerId.split(":", 2);
        if (split.length != 2) {
            return new LoadResult("Invalid containerId=" + container);
        }

        long entityId;
        String param = split[0];
        try {
            entityId = Long.valueOf(split[1]);
        } catch (NumberFormatException e) {
            return new LoadResult("Invalid entityId=" + split[1]);
        }

        try {
            // A label not listed here yields an "Invalid entityType" result rather than an
            // exception.
            switch (param) {
                case "ROOT":
                    return getRootContainers(options);
                case "ALBUM":
                    return musicProvider.getMediaForAlbum2(this, entityId, position, length,
                            backwards, options);
                case "GENRE":
                    return albumProvider.getAlbumsForArtistTitles(this, entityId, position, length,
                            backwards, options);
                case "ARTIST":
                    return albumProvider.getAlbumsByArtist(this, entityId, position, length,
                            backwards, options);
                case "FLDR":
                    return folderProvider.getSubFolders(this, entityId, position, length,
                            backwards, options);
                case "PLAYLIST":
                    return musicProvider.getTracksForPlaylist(this, entityId, position, length,
                            backwards, options);
                case "ALLMUSIC":
                    return musicProvider.getAllTracks(this, position, length, backwards, options);
                case "ALLALBUMS":
                    return albumProvider.getAllAlbums2(this, position, length, backwards, options);
                case "ALLGENRES":
                    return genreProvider.getAllGenres2(this, position, length, backwards, options);
                case "ALLARTISTS":
                    return artistProvider.getAllArtists2(this, position, length, backwards, options);
                case "ALLPLAYLISTS":
                    return playlistProvider.getAllPlaylists2(this, position, length, backwards, options);
                case "FOLDERS":
                    // The top-level folder list takes no paging arguments.
                    return folderProvider.getTopLevelFolders2(this);
                default:
                    return new LoadResult("Invalid entityType=" + param);
            }
        } catch (FindHdException e) {
            // A FindHdException from any helper becomes a failed result carrying the localized
            // permission message.
            return new LoadResult(R.string.zmp_permission_denied_media_store_provider);
        }
    }


    /**
     * Answers with tracks instead of containers: ROOT and the all-albums, all-music, all-genres
     * and all-artists lists all yield every track, and album, artist and genre ids yield their own
     * tracks. Folder ids list tracks under the folder path rather than sub-folders. Other labels,
     * including PLAYLIST, ALLPLAYLISTS and FOLDERS, fall through to browse, which also rejects
     * unknown labels.
     */
    @Override
    protected LoadResult browseInternal(ContainerEntry container, int position, int length,
                                        boolean backwards, QueryOptions options) {
        String containerId = container.getInternalId();
        String[] split = containerId.split(":", 2);
        if (split.length != 2) {
            return new LoadResult("Invalid containerId=" + container);
        }

        long entityId;
        String param = split[0];
        try {
            entityId = Long.valueOf(split[1]);
        } catch (NumberFormatException e) {
            return new LoadResult("Invalid entityId=" + split[1]);
        }

        try {
            switch (param) {
                case "ROOT":
                case "ALLMUSIC":
                case "ALLALBUMS":
                case "ALLGENRES":
                case "ALLARTISTS":
                    return musicProvider.getAllTracks(this, position, length, backwards, options);
                case "ALBUM":
                    return musicProvider.getMediaForAlbum2(this, entityId, position, length,
                            backwards, options);
                case "ARTIST":
                    return musicProvider.getTracksForArtist(this, entityId, position, length,
                            backwards, options);
                case "GENRE":
                    return musicProvider.getTracksForGenre(this, entityId, position, length,
                            backwards, options);
                case "FLDR":
                    // The caller's options object is changed in place: its query, expected to be
                    // empty, is set to the folder's sort order from MediaLibraryStore before the
                    // track lookup. With null options the lookup still runs, just without a sort
                    // order.
                    if (options != null) {
                        BaseApplication.assertCondition(options.query == null);
                        options.query = MediaLibraryStore.getSortOrder(getContext(), container);
                    } else {
                        BaseApplication.assertFail();
                    }
                    return folderProvider.getFolderById(this, entityId, position, length,
                            backwards, options);
            }
            // browse repeats the id parsing; here the id is already known to be well-formed.
            return browse(container, position, length, backwards, options);
        } catch (FindHdException e) {
            return new LoadResult(R.string.zmp_permission_denied_media_store_provider);
        }
    }


    /**
     * Plain search matches tracks, searchInternal matches albums and searchSuggestions matches
     * artists; each maps FindHdException to the permission-denied result.
     */
    @Override
    public LoadResult searchItems(String query, int position, int length, boolean backwards,
                                       QueryOptions options) {
        try {
            return musicProvider.searchTracks(this, query, position, length, backwards, options);
        } catch (FindHdException e) {
            return new LoadResult(R.string.zmp_permission_denied_media_store_provider);
        }
    }


    @Override
    public LoadResult searchInternal(String query, int position, int length, boolean backwards,
                                            QueryOptions options) {
        try {
            return albumProvider.searchAlbums(this, query, position, length, backwards, options);
        } catch (FindHdException e) {
            return new LoadResult(R.string.zmp_permission_denied_media_store_provider);
        }
    }


    @Override
    public LoadResult searchSuggestions(String query, int position, int length, boolean backwards,
                                             QueryOptions options) {
        try {
            return artistProvider.searchArtists(this, query, position, length, backwards, options);
        } catch (FindHdException e) {
            return new LoadResult(R.string.zmp_permission_denied_media_store_provider);
        }
    }


    /**
     * Only AudioEntryImpl nodes get their missing metadata filled in; other nodes are left alone,
     * and a permission failure is logged rather than thrown.
     */
    @Override
    public void detachItem(MediaNode node)  {
        if (node instanceof AudioEntryImpl) {
            try {
                musicProvider.fillInMissingMetadata2(this, (AudioEntryImpl) node);
            } catch (FindHdException e) {
                Logger2.warn(logTag, "Permission denied: "  + e);
            }
        }
    }


    @Override
    public String getPath() {
        return null;
    }


    @Override
    public String getDisplayName() {
        return rootContainer.serialize();
    }


    @Override
    public boolean isActive() {
        return true;
    }


    @Override
    public boolean supportsPaging() {
        return false;
    }


    @Override
    public String getDescription() {
        return Manifest.permission.READ_EXTERNAL_STORAGE;
    }


    @Override
    public boolean hasOverflowMenu() {
        return true;
    }


    @Override
    public boolean canEdit(MediaNode node) {
        return favoriteStore.needsScan(node);
    }


    @Override
    public void onItemSelected(MediaNode node) {
        favoriteStore.scheduleScan(node);
    }
}
