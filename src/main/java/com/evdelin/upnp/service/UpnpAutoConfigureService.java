/*
 * A background service that, for a device id given in the intent, browses a UPnP media server's
 * top containers and their children. It matches folder titles to albums, genres, artists,
 * composers, songs and playlists, registers the folders it finds as sections on the stored
 * MediaLibrary, and saves it. The binding utility hands over the browse controller through the
 * ControllerHolder methods. The six folder fields are shared state: assignServices fills them and
 * saveMediaLibraryConfig reads them. Progress goes out as local broadcasts with status 2 for
 * success and 3 for failure, and each container listing and the saved folders are reported as
 * tracking events.
 */
package com.evdelin.upnp.service;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.evdelin.app.BaseApplication;
import com.evdelin.cache.query.QuerySource;
import com.evdelin.cache.window.Row;
import com.evdelin.browse.BrowseSource;
import com.evdelin.browse.MediaLibraryStore;
import com.evdelin.accounts.RendererManager;
import com.evdelin.media.model.MediaLibrary;
import com.evdelin.media.model.MediaLibraryPath;
import com.evdelin.media.model.MediaNode;
import com.evdelin.media.model2.Provider;
import com.evdelin.media.model2.ServiceId;
import com.evdelin.upnp.R;
import com.evdelin.upnp.medialibrary.UpnpMediaLibrary;
import com.evdelin.upnp.medialibrary.items.ContainerEntry;
import com.evdelin.upnp.medialibrary.settings.MediaLibraryPrefs;
import com.evdelin.upnp.service2.RendererController;
import com.evdelin.upnp.service2.UpnpDaoImpl;
import com.evdelin.upnp.service2.UpnpServiceDao;
import com.evdelin.upnp.util.LocalizedSearchMatcher;
import com.evdelin.upnp.util.SearchTermMatcher;
import com.evdelin.upnp.util.UpnpUtils;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.Strings;

public class UpnpAutoConfigureService extends IntentService
        implements RendererController.ControllerHolder {

    public static final String TAG = "UpnpAutoConfigureService";
    public static final boolean DEBUG = BaseApplication.isDebugBuild();

    private ServiceConnection serviceConnection;
    private RendererController callback;
    /**
     * Volatile because onStartCommand reads it on the main thread while onHandleIntent sets it on
     * the worker thread.
     */
    private volatile boolean running = false;

    /**
     * Loaded in configureFromIntent, then used by getChildren, the save steps and tracking.
     */
    private MediaLibrary deviceInfo;
    /**
     * Folders found so far. Albums, genres and artists together decide when the search stops;
     * composers, songs and playlists are kept if found but never end the search.
     */
    private ContainerEntry albumsItem = null;
    private ContainerEntry genresItem = null;
    private ContainerEntry artistsItem = null;
    private ContainerEntry composersItem = null;
    private ContainerEntry songsItem = null;
    private ContainerEntry playlistsItem = null;
    private SearchTermMatcher classifier = new LocalizedSearchMatcher();

    public UpnpAutoConfigureService() {
        super(UpnpAutoConfigureService.class.getName());
    }

    @Override
    public RendererController getController() {
        return callback;
    }

    @Override
    public void setController(RendererController controller) {
        // Called from the binding code in non-test builds; configureFromIntent checks this field
        // after waiting.
        this.callback = controller;
    }

    @Override
    public void clear() {
        // Drops only the connection reference; the controller stays until onHandleIntent finishes.
        this.serviceConnection = null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(DEBUG) {
            Logger2.verbose(TAG, "onHandleIntent() - started");
        }
        running = true;
        // Any exception from the whole configuration becomes a status-3 broadcast, so the cleanup
        // below still runs.
        try {
            configureFromIntent(intent);
        }
        catch(Exception bad) {
            BaseApplication.assertFail();
            broadcastStatus(3, "Unexpected error: " + bad.toString());
        }

        // Unbind errors are only printed, so the state reset that follows is always reached.
        try { UpnpUtils.unbindUpnpService(this, serviceConnection); }
        catch(Exception ex) { ex.printStackTrace(); }

        // Resetting here means the next intent starts with no controller and no connection from
        // the previous run.
        callback = null;
        serviceConnection = null;
        running = false;

        if(DEBUG) {
            Logger2.verbose(TAG, "onHandleIntent() - finished");
        }
    }

    /**
     * Each precondition, from the intent extra to device info, binding and controller, broadcasts
     * status 3 and stops at the first one that fails.
     */
    protected void configureFromIntent(Intent intent) {
        String deviceIdStr = intent.getStringExtra("UpnpAutoConfigureService.DEVICEID");
        if(TextUtils.isEmpty(deviceIdStr)) {
            broadcastStatus(3, "Device ID missing from Intent");
            return;
        }

        ServiceId deviceId = ServiceId.parse(deviceIdStr);
        if(deviceId == null) {
            broadcastStatus(3, "Error in device ID: " + deviceIdStr);
            return;
        }

        deviceInfo = MediaLibraryStore.getDevice(this, deviceId);
        if(deviceInfo == null) {
            broadcastStatusResource(3, R.string.media_library_cannot_find_device_info);
            return;
        }

        // UPnP is required
        serviceConnection = UpnpUtils.bindUpnpService(this, this);
        if(serviceConnection == null) {
            broadcastStatus(3, "Failed to bind to UPnp service");
            return;
        }

        if(BaseApplication.isTestBuild()) {
            // Test builds use a local DAO directly and skip waiting for the bound service.
            callback = new UpnpDaoImpl(getApplicationContext());
        }
        else {
            // A controller must arrive through setController while this waits; if it is still null
            // afterwards, the run fails as UPnP being unavailable.
            UpnpUtils.waitForService(this);

            if(callback == null) {
                broadcastStatus(3, getString(R.string.upnp_unavailable));
                return;
            }
        }

        String status = detectDevice();
        // On success configureLibrary has already saved. On failure the save happens here, so any
        // folders found before the failure, and the enabled flag, are still stored.
        if(status != null) {
            saveMediaLibraryConfig();
            broadcastStatus(3, status);
        }
        else {
            broadcastStatus(2, "Complete");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // While a configuration runs, new start commands are dropped rather than queued behind it.
        if(running) {
            if(DEBUG) {
                Logger2.verbose(TAG, "Service is already running - ignoring start command");
            }
            return Service.START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastStatusResource(int status, int resourceId) {
        broadcastStatus(status, getString(resourceId));
    }

    private void broadcastStatus(int status, String message) {
        if(DEBUG) {
            Logger2.verbose(TAG, "sendMessage: " + message);
        }
        // The message and the numeric status travel together, so receivers can tell success (2)
        // from failure (3).
        Intent intent = new Intent("UpnpAutoConfigureService.BROADCAST")
            .putExtra("UpnpAutoConfigureService.MESSAGE", message)
            .putExtra("UpnpAutoConfigureService.STATUS", status);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Turns configureLibrary's outcome into null for success or a user-facing message. Each DAO
     * exception type maps to its own text, and anything else gets its toString.
     */
    public String detectDevice() {
        try {
            configureLibrary();
            return null;
        }
        catch (UpnpServiceDao.NoSuchDeviceException noExists) {
            return getApplicationContext().getString(R.string.media_library_failed_detect_device);
        }
        catch(UpnpServiceDao.ActionFailedException actionFailed) {
            return actionFailed.getUserMessage(getApplicationContext());
        }
        catch (UpnpServiceDao.UpnpDaoException otherException) {
            return getApplicationContext().getString(R.string.media_library_unexpected_error);
        }
        catch (Exception raw) {
            return "Unexpected error: " + raw.toString();
        }
    }

    /**
     * Tries progressively looser searches. needMore becomes true once albums, genres and artists
     * are all set, and each later tier runs only while it is still false. For example, if the root
     * holds Music and Video and classifier.isMusic accepts "music", the first tier lists Music's
     * children. If those are Albums, Genres and Artists, the search stops there.
     */
    public void configureLibrary() throws UpnpServiceDao.UpnpDaoException {
        // Cleared because the same service instance can handle several intents, and stale folders
        // from an earlier device must not be saved.
        albumsItem = null;
        genresItem = null;
        artistsItem = null;
        composersItem = null;
        songsItem = null;
        playlistsItem = null;

        MediaLibraryPath rootTitlePath = new MediaLibraryPath(getString(R.string.media_library_media_server_titlecase));
        // The root title path starts with the localized media server name, so every saved title
        // path begins with it.
        Row[] topNodes = getChildren(new MediaLibraryPath("0"), rootTitlePath);

        // The root could not be listed, so all six folders are still null. This is a failure:
        // the caller saves (which can only change the enabled flag) and reports it.
        if(topNodes == null) {
            throw new UpnpServiceDao.UpnpDaoException("Failed to list the root container");
        }

        // Start with explicit filter on top-level nodes
        boolean needMore = matchItems(rootTitlePath, topNodes, true);

        // Next, resort to matching service using Best Guess
        if(!needMore) {
            // Classifies the root's own children directly, for servers that put Albums and similar
            // folders at the top level.
            needMore = assignServices(null, topNodes);
        }

        // Third, we will filter recursively on first 2 levels
        if(!needMore) {
            // First pass: inside music-named top containers, look only at music-named subfolders.
            needMore = searchRecursive(topNodes, true, true);

            if(!needMore) {
                // Second pass: the same top containers, but any subfolder.
                needMore = searchRecursive(topNodes, true, false);
            }
        }

        // Finally, we will look recursively with best guess matching
        if(!needMore) {
            // Last tiers: first every top container's children, then, if that does not complete
            // the set, every top container's grandchildren.
            boolean isHandled = matchItems(rootTitlePath, topNodes, false);
            if(!isHandled) {
                searchRecursive(topNodes, false, false);
            }
        }

        // Saves whatever subset was found, even when the three main folders never all matched.
        saveMediaLibraryConfig();
    }

    /**
     * Lists each container in searchNodes, optionally only music-named ones, and runs matchItems
     * on its children. It stops at the first one that completes the three main folders. It uses
     * the metadata that the earlier tiers set on each node as the child title path.
     */
    private boolean searchRecursive(Row[] searchNodes, boolean requireNameMatch, boolean limitToParent)
            throws UpnpServiceDao.UpnpDaoException {
        boolean needMore = false;
        for(Row child : searchNodes) {
            MediaNode childItem = (MediaNode) child.getObject(0);
            if(!(childItem instanceof ContainerEntry)) {
                continue;
            }
            if(requireNameMatch) {
                String title = childItem.getTitle().toLowerCase();
                boolean match = classifier.isMusic(title);
                if(!match) {
                    continue;
                }
            }
            ContainerEntry topItem = (ContainerEntry)childItem;
            Row[] nextChildren = getChildren(topItem.buildMediaLibraryPath(), topItem.getMetadata());
            if(nextChildren != null) {
                if (matchItems(topItem.getMetadata(), nextChildren, limitToParent)) {
                    needMore = true;
                    break;
                }
            }
        }
        return needMore;
    }

    /**
     * Returns null after tracking an ERROR when the load fails, and callers treat that as having
     * no children. Every successful listing is tracked as well.
     */
    private Row[] getChildren(MediaLibraryPath entryPath, MediaLibraryPath titlePath)
            throws UpnpServiceDao.UpnpDaoException {
        String entryFullPath = entryPath.getFullPath();
        QuerySource.LoadResult result = callback.loadFromLibrary(deviceInfo.getRootCollection(), entryFullPath,
                0, 15, false, null, new UpnpMediaLibrary.LibrarySettings());
        if(result.isFailed()) {
            trackContainerChildren(titlePath, null, "ERROR");
            return null;
        }
        trackContainerChildren(titlePath, result.getRows(), null);
        return result.getRows();
    }

    /**
     * Returns true as soon as one container's children complete albums, genres and artists.
     */
    private boolean matchItems(MediaLibraryPath titlePath, Row[] matchNodes, boolean requireNameMatch)
            throws UpnpServiceDao.UpnpDaoException {
        for(Row mdobject : matchNodes) {
            MediaNode item = (MediaNode) mdobject.getObject(0);
            if(item instanceof ContainerEntry) {
                ContainerEntry topItem = (ContainerEntry)item;
                MediaLibraryPath cpath = new MediaLibraryPath(
                        titlePath == null ? "???" : titlePath.getFullPath(), topItem.getTitle());
                // Set before the name filter, because assignServices lists this container by path
                // and needs its metadata as the parent title path.
                topItem.setMetadata(cpath);

                String lowerCaseTitle = topItem.getTitle().toLowerCase();
                if(requireNameMatch) {
                    boolean match = classifier.isMusic(lowerCaseTitle);
                    if(!match) {
                        continue;
                    }
                }
                boolean ready = assignServices(topItem, null);
                if(ready) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks for matches for a given container.
     * @param container The container, or null to get children from other args.
     * @param children If {@code container} is null, then children if not null specifies children.
     *                 If {@code container} is not null and {@code children} is null then children will
     *                 be fetched from media server.
     * @return True once albums, genres and artists have all been found.
     */
    private boolean assignServices(
            ContainerEntry container,
            Row[] children)
            throws UpnpServiceDao.UpnpDaoException {
        // A null container together with null children has nothing to classify, so it is flagged
        // and treated as no match.
        if(children == null) {
            if(container == null) {
                BaseApplication.assertFail();
                return false;
            }
            children = getChildren(container.buildMediaLibraryPath(), container.getMetadata());
            if(children == null) {
                return false;
            }
        }

        for(Row mdobject : children) {
            MediaNode item = (MediaNode) mdobject.getObject(0);
            // Spaces are removed and the title is lowercased, so "My Albums" becomes "myalbums"
            // before it is classified.
            String id = item.getTitle().replace(" ", "").toLowerCase();
            if (item instanceof ContainerEntry) {
                ContainerEntry topItem = (ContainerEntry)item;
                MediaLibraryPath cpath;
                if(container != null) {
                    if(container.getMetadata() == null) {
                        BaseApplication.assertFail();
                        cpath = new MediaLibraryPath("???");
                    }
                    else {
                        cpath = new MediaLibraryPath(container.getMetadata().getFullPath(), topItem.getTitle());
                    }
                }
                else {
                    cpath = new MediaLibraryPath(
                            getString(R.string.media_library_media_server_titlecase), topItem.getTitle());
                }
                topItem.setMetadata(cpath);
                // Exact category matches overwrite any earlier choice, so the last match wins. The
                // query checks below only fill empty slots, and one container may fill several of
                // them.
                if (classifier.isAlbum(id))
                    albumsItem = topItem;
                else if (classifier.isGenre(id))
                    genresItem = topItem;
                else if (classifier.isArtist(id))
                    artistsItem = topItem;
                else if (classifier.isComposer(id))
                    composersItem = topItem;
                else if (classifier.isSong(id))
                    songsItem = topItem;
                else if (classifier.isPlaylist(id))
                    playlistsItem = topItem;
                else {
                    if (albumsItem == null && classifier.isAlbumQuery(id))
                        albumsItem = topItem;
                    if (genresItem == null && classifier.isGenreQuery(id))
                        genresItem = topItem;
                    if (artistsItem == null && classifier.isArtistQuery(id))
                        artistsItem = topItem;
                    if (composersItem == null && classifier.isComposerQuery(id))
                        composersItem = topItem;
                    if (songsItem == null && classifier.isAnyTrack(id))
                        songsItem = topItem;
                    if (playlistsItem == null && classifier.isPlaylistQuery(id))
                        playlistsItem = topItem;
                }
            }
        }
        // Composers, songs and playlists do not affect this result.
        return (albumsItem != null && genresItem != null && artistsItem != null);
    }

    /**
     * Registers a folder as a section under codeName, with a localized title, its server path and
     * its title path. Returns false, and registers nothing, for a null folder or one without
     * metadata.
     */
    private boolean saveConfiguration(
            String codeName,
            int titleResource,
            ContainerEntry containerEntry) {
        if(containerEntry == null) {
            return false;
        }

        MediaLibraryPath libraryPath = containerEntry.getMetadata();
        if(libraryPath == null) {
            BaseApplication.assertFail();
            return false;
        }

        if(DEBUG) {
            Logger2.verbose(TAG, "Saving configuration: " + Strings.joinArray(", ", libraryPath.getSegments()));
        }
        Provider.Entry section = new Provider.Entry(
                getString(titleResource),
                containerEntry.buildMediaLibraryPath(),
                libraryPath);
        deviceInfo.registerSection(codeName, section);
        return true;
    }

    /**
     * Registers each folder found and counts albums, genres and artists as primary and the rest as
     * secondary. For example, albums, genres, artists and songs found gives stats
     * "3/1:Albums:…,Genres:…,Artists:…,Songs:…," with a trailing comma.
     */
    private void saveMediaLibraryConfig() {
        StringBuilder folders = new StringBuilder();
        boolean save = false;
        int primary = 0;
        int secondary = 0;
        if(saveConfiguration("albums", MediaLibrary.titleAlbums, albumsItem)) {
            primary += 1;
            if(albumsItem.getMetadata() != null) {
                folders.append("Albums:");
                folders.append(albumsItem.getMetadata().getFullPath());
                folders.append(",");
            }

            // In addition, since we have albums
            // go ahead and register the plain "music" section
            if(genresItem != null && artistsItem != null) {
                // When all three main folders exist, the parent of the albums folder is also
                // registered as the plain "music" section.
                MediaLibraryPath entryPath = albumsItem.buildMediaLibraryPath().getParentPath();
                MediaLibraryPath titlePath = albumsItem.getMetadata().getParentPath();
                if(entryPath != null && titlePath != null) {
                    Provider.Entry section = new Provider.Entry(
                            getString(MediaLibrary.titleMusic),
                            entryPath,
                            titlePath);
                    deviceInfo.registerSection("music", section);
                }
            }

            save = true;
        }
        if(saveConfiguration("genres", MediaLibrary.titleGenres, genresItem)) {
            primary += 1;
            if(genresItem.getMetadata() != null) {
                folders.append("Genres:");
                folders.append(genresItem.getMetadata().getFullPath());
                folders.append(",");
            }
            save = true;
        }
        if(saveConfiguration("artists", MediaLibrary.titleArtists, artistsItem)) {
            primary += 1;
            if(artistsItem.getMetadata() != null) {
                folders.append("Artists:");
                folders.append(artistsItem.getMetadata().getFullPath());
                folders.append(",");
            }
            save = true;
        }
        if(saveConfiguration("composers", MediaLibrary.titleComposers, composersItem)) {
            secondary += 1;
            if(composersItem.getMetadata() != null) {
                folders.append("Composers:");
                folders.append(composersItem.getMetadata().getFullPath());
                folders.append(",");
            }
            save = true;
        }
        if(saveConfiguration("songs", MediaLibrary.titleSongs, songsItem)) {
            secondary += 1;
            if(songsItem.getMetadata() != null) {
                folders.append("Songs:");
                folders.append(songsItem.getMetadata().getFullPath());
                folders.append(",");
            }
            save = true;
        }
        if(saveConfiguration("playlists", MediaLibrary.titlePlaylists, playlistsItem)) {
            secondary += 1;
            if(playlistsItem.getMetadata() != null) {
                folders.append("Playlists:");
                folders.append(playlistsItem.getMetadata().getFullPath());
                folders.append(",");
            }
            save = true;
        }

        // The device is always left enabled, and enabling it alone is enough to trigger a save.
        if(!deviceInfo.isEnabled()) {
            save = true;
            deviceInfo.setEnabled(true);
        }

        if(save) {
            MediaLibraryStore.saveDevice(this, deviceInfo);
        }

        // Runs even when nothing was saved.
        saveDescriptorUrl();

        // Tracking
        String stats = primary + "/" + secondary + ":" + folders;
        trackSaveFolders(stats);
        trackDeviceCapabilities();
    }

    /**
     * Stores the UPnP library's sort method in MediaLibraryPrefs for its source. A missing device
     * or a non-UPnP browse source is flagged and skipped.
     */
    private void saveDescriptorUrl() {
        if(deviceInfo == null) {
            BaseApplication.assertFail();
            return;
        }

        BrowseSource browseSource = RendererManager.getRenderer(deviceInfo);
        if(!(browseSource instanceof UpnpMediaLibrary)) {
            BaseApplication.assertFail();
            return;
        }

        UpnpMediaLibrary mediaLibrary = (UpnpMediaLibrary)browseSource;
        String sortParam = mediaLibrary.getSortMethod();
        MediaLibraryPrefs.setSortMethod(this, browseSource.getSource(), sortParam);
    }

    /**
     * Tracks an error label when there are no children and errorText is set. Otherwise it tracks
     * "title => A/B" listing only child containers, with [NULL], [EMPTY] or [NO CONTAINERS] for
     * the other cases.
     */
    private void trackContainerChildren(MediaLibraryPath entryPath,
                                        Row[] children,
                                        String errorText) {
        if(children == null && errorText != null) {
            trackEvent("Get Container Children", errorText);
        }
        else {
            StringBuilder details = new StringBuilder(entryPath == null ? "NULLTITLEPATH" : entryPath.getFullPath());
            if(children == null) {
                details.append(" => ");
                details.append("[NULL]");
            }
            else if(children.length == 0) {
                details.append(" => ");
                details.append("[EMPTY]");
            }
            else {
                // noc is cleared once any container is written, and noti switches from " => " to
                // "/". A listing of Music, a track and Video therefore reads "Media Server =>
                // Music/Video".
                String noc = " => " + "[NO CONTAINERS]";
                String noti = " => ";
                for(Row child : children) {
                    MediaNode childNode = (MediaNode) child.getObject(0);
                    if(childNode instanceof ContainerEntry) {
                        details.append(noti);
                        details.append(childNode.getTitle());
                        noc = "";
                        noti = "/";
                    }
                }
                details.append(noc);
            }
            trackEvent("Get Container Children", details.toString());
        }
    }

    private void trackSaveFolders(String details) {
        trackEvent("Save Folders", details);
    }

    private void trackEvent(String action, String title) {
        // Every exception is logged and swallowed, so tracking cannot break configuration.
        try {
            if(DEBUG) {
                Logger2.verbose(TAG, "Tracking Event: action=" + action + ", label=" + title);
            }
            BaseApplication.reportEventFull(
                    getApplication(),
                    "Auto Configure Service",
                    action,
                    title,
                    1,
                    deviceInfo.getRootName(),
                    4,
                    deviceInfo.getRootCollection().toString());
        }
        catch(Exception ex) {
            Logger2.error(TAG, "Exception in trackEvent: " + ex.toString());
        }
    }

    /**
     * Reports the controller's getCurrentUri result for the device root under the
     * GetSearchCapabilities action. Nothing is reported when there is no controller or no device.
     */
    private void trackDeviceCapabilities() {
        if(callback != null && deviceInfo != null) {
            try {
                String uri = callback.getCurrentUri(deviceInfo.getRootCollection());
                trackEvent("GetSearchCapabilities", uri);
            }
            catch(Exception ex) {
                Logger2.error(TAG, "Exception in trackDeviceCapabilities" + ex.toString());
            }
        }
    }
}
