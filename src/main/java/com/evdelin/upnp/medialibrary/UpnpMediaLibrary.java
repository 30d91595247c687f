/*
 * Adapts a UPnP media server to the app's BrowseSource interface by handing each load to a
 * RendererController obtained by binding the UPnP service. create picks a subclass from the
 * library's authority. Each browse, search and query method first runs ensureConnected, which
 * binds (blocking up to ten seconds), repairs the service status, discovers the device and then
 * delegates; exceptions become failed LoadResults through handleException2. The volatile upnpDao
 * and upnpConnection are shared between the binding callbacks, bindUpnpService, loadRefs and
 * onStop. URIs are labelled against the server's ContainerRefs by createMediaItem and mapped back
 * to server addresses by getUriPath.
 */
package com.evdelin.upnp.medialibrary;

import android.content.Context;
import android.content.ServiceConnection;
import android.net.Uri;
import android.text.TextUtils;

import com.evdelin.app.BaseApplication;
import com.evdelin.browse.BrowseSource;
import com.evdelin.browse.BrowseSource.QueryOptions;
import com.evdelin.browse.FeatureFlags;
import com.evdelin.browse.MediaLibraryStore;
import com.evdelin.cache.query.QuerySource.LoadResult;
import com.evdelin.http.UriEntry;
import com.evdelin.http.UriUtils;
import com.evdelin.http.UriUtils.HostPort;
import com.evdelin.media.model.ContainerEntry;
import com.evdelin.media.model.MediaLibrary;
import com.evdelin.media.model.MediaLibraryPath;
import com.evdelin.media.model.MediaNode;
import com.evdelin.upnp.R;
import com.evdelin.upnp.medialibrary.settings.MediaLibraryPrefs;
import com.evdelin.upnp.service2.RendererController;
import com.evdelin.upnp.service2.RendererController.ControllerHolder;
import com.evdelin.upnp.service2.UpnpServiceDao.ActionFailedException;
import com.evdelin.upnp.service2.UpnpServiceDao.ActionNotImplementedException;
import com.evdelin.upnp.service2.UpnpServiceDao.NoSuchDeviceException;
import com.evdelin.upnp.service2.UpnpServiceDao.NoSuchServiceException;
import com.evdelin.upnp.service2.UpnpServiceDao.UpnpDaoException;
import com.evdelin.upnp.content.UpnpService;
import com.evdelin.upnp.util.UpnpUtils;
import com.evdelin.util2.Holders.ObjectHolder;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.ThreadUtils;

import java.util.Locale;
import java.util.Set;

public class UpnpMediaLibrary extends BrowseSource {

    private static String sLogTag = "a";
    private static final boolean DEBUG = BaseApplication.isDebugBuild();

    /**
     * Set on the first active call to getPath, before the albums lookup, so that lookup is not
     * repeated even when it finds nothing.
     */
    private volatile boolean initialised = false;
    private volatile String albumsId = null;
    private volatile boolean searchable;
    /**
     * Supplied through setServerInfo; getKey uses its internal id, and getSourceName uses its
     * parent path and id.
     */
    private volatile ContainerEntry serverInfo;
    /**
     * Returned by UpnpUtils.bindUpnpService; the holder's clear callback and onStop set it to
     * null, and a new bind first unbinds any previous connection.
     */
    private volatile ServiceConnection upnpConnection;
    /**
     * Written by the ControllerHolder callbacks passed in bindUpnpService; volatile so the polling
     * loop there sees a controller stored by the binding callback.
     */
    private volatile RendererController upnpDao;
    /**
     * Null until setRequestedProperties is called; getActions offers actions only when it names an
     * artist or creator property.
     */
    private volatile Set<String> requestedProperties = null;
    /**
     * Built lazily by loadSettings and dropped by reset.
     */
    private volatile LibrarySettings settings;

    public UpnpMediaLibrary(MediaLibrary library) {
        super(library.getRootCollection(), library.getDefaultTitle(), library.getAuthority());
    }

    /**
     * Chooses the implementation from the lowercased authority: the substring "minimserver" is
     * checked first, then "readydlna" or "readynas"; a null authority or no match gives the
     * generic class. For example, an authority "X-READYNAS" lowercases to contain "readynas" and
     * yields ReadyDlnaMediaLibrary.
     */
    public static BrowseSource create(MediaLibrary device) {
        String productName = device.getAuthority();
        BrowseSource source = null;
        if (productName != null) {
            productName = productName.toLowerCase(Locale.US);
            if (productName.contains("minimserver")) {
                source = new MinimServerMediaLibrary(device);
            } else if (productName.contains("readydlna")
                    || productName.contains("readynas")) {
                source = new ReadyDlnaMediaLibrary(device);
            }
        }
        if (source == null) {
            source = new UpnpMediaLibrary(device);
        }
        return source;
    }

    @Override
    public void onStop() {
        // Reads the field once into a local so the null check and the unbind use the same
        // connection even if a callback clears the field meanwhile.
        ServiceConnection connection = upnpConnection;
        if (connection != null) {
            UpnpUtils.unbindUpnpService(getContext(), connection);
            upnpConnection = null;
        }
    }

    @Override
    public String getKey() {
        // Null until the source is active and setServerInfo has supplied an entry; after that, the
        // server entry's internal id.
        if (!isActive()) {
            // Not initialised yet.
            return null;
        }
        ContainerEntry info = serverInfo;
        return info == null ? null : info.getInternalId();
    }

    /**
     * Returns the root path name of the device's "albums" section, looked up through
     * MediaLibraryStore on the first active call and cached in albumsId; a missing device, a
     * missing section or an empty name yields null.
     */
    @Override
    public String getPath() {
        if (!isActive()) {
            // Not initialised yet
            return null;
        }
        if (initialised) {
            return albumsId;
        }
        // Marked before the lookup, so later calls return the cached albumsId, which stays null
        // when this lookup fails.
        initialised = true;
        MediaLibrary device = MediaLibraryStore.getDevice(getContext(), getSource());
        MediaLibrary.Section section = (device == null ? null : device.findSection("albums"));
        String albumsId = (section == null ? null : section.getRootPath().getName());
        if (TextUtils.isEmpty(albumsId)) {
            return null;
        }
        this.albumsId = albumsId;
        return albumsId;
    }

    public void setServerInfo(ContainerEntry serverInfo) {
        this.serverInfo = serverInfo;
    }

    @Override
    public boolean hasOverflowMenu() {
        return searchable;
    }

    public void setSearchable(boolean searchable) {
        this.searchable = searchable;
    }

    public void setRequestedProperties(Set<String> properties) {
        requestedProperties = properties;
    }

    /**
     * The node is not consulted: flags are returned only when the requested properties include
     * "upnp:artist" or "dc:creator", and an inactive source or unset properties give null.
     */
    @Override
    public FeatureFlags getActions(MediaNode node) {
        if (!isActive()) {
            // Not initialised yet
            return null;
        }
        if (requestedProperties == null) {
            return null;
        }
        if (requestedProperties.contains("upnp:artist")
                || requestedProperties.contains("dc:creator")) {
            return new FeatureFlags(true, true, true, false, false, false, false);
        }
        return null;
    }

    /**
     * Runs the connection steps in order and stops at the first failure: bind the service, check
     * the controller and its UpnpService, ask the service to repair its error status, discover the
     * device, then run queryUpnpResults. Returns null when every step succeeds, otherwise a failed
     * LoadResult.
     */
    private LoadResult ensureConnected() {
        LoadResult error = bindUpnpService();
        if (error != null) {
            return error;
        } else if (upnpDao == null) {
            error = new LoadResult("UPnP services not enabled (2). Are you connected to a network?");
        } else {
            UpnpService upnpService = UpnpUtils.asUpnpService(upnpDao.getUpnpService());
            if (upnpService == null) {
                error = new LoadResult("UPnP services not enabled (3). Are you connected to a network?");
            } else {
                upnpService.getErrorStatusAndTryToFix();
                try {
                    // Now, try to discover the device
                    upnpDao.discoverDevice(getSource());
                    error = queryUpnpResults();
                } catch (NoSuchDeviceException e) {
                    // A non-null error status from the service is preferred as the message; only
                    // without one is the exception mapped by handleException2.
                    final String errorStatus = upnpService.getErrorStatus();
                    if (errorStatus != null) {
                        error = new LoadResult(errorStatus);
                    } else {
                        error =  handleException2(e);
                    }
                }
            }
        }
        return error;
    }

    // Binds to the UPnP service and waits up to ten seconds for the connection.
    private synchronized LoadResult bindUpnpService() {
        ThreadUtils.assertNotMainThread();

        // An existing controller is reused; otherwise any earlier connection is unbound before the
        // new bind, so only one connection is held.
        if (upnpDao == null) {
            if (DEBUG) {
                Logger2.debug(sLogTag, "   mUpnpDao = null");
            }
            ServiceConnection previous = upnpConnection;
            if (previous != null) {
                UpnpUtils.unbindUpnpService(getContext(), previous);
                upnpConnection = null;
            }
            // The service hands over the controller through these callbacks: setController fills
            // upnpDao, which the loop below polls, and clear drops both the controller and the
            // connection.
            upnpConnection = UpnpUtils.bindUpnpService(getContext(), new ControllerHolder() {
                @Override
                public RendererController getController() {
                    return upnpDao;
                }

                @Override
                public void setController(RendererController mediaController) {
                    upnpDao = mediaController;
                }

                @Override
                public void clear() {
                    upnpDao = null;
                    upnpConnection = null;
                }
            });
            // Sleeps before each check, so even a controller that arrives at once is seen only
            // after one second; a controller set at 2.5 s is seen at the third check, at 3 s. An
            // interrupt ends the wait early.
            for (int i = 0; i < 10; i++) {
                try {
                    if (DEBUG) {
                        Logger2.debug(sLogTag, "   waiting for connection to upnp service");
                    }
                    Thread.sleep(1000);
                    if (upnpDao == null) {
                        // not yet connected
                        continue;
                    }
                    // connected!
                    break;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
        // Reached after the wait and also when a controller already existed; a controller that is
        // still missing becomes the upnp_unavailable failure.
        if (upnpDao == null) {
            Logger2.error(sLogTag, "   mUpnpDao is still null");
            return new LoadResult(R.string.upnp_unavailable);
        }
        return null;
    }

    @Override
    public void onPause() {
        // Connects and discovers the device ahead of later loads, discarding any failure; binding
        // asserts it is off the main thread and may poll for ten seconds, blocking this caller
        // meanwhile.
        ensureConnected();
    }

    /**
     * Calls playQueue only while the source is not active; an active source returns null at once.
     * A failed playQueue result, or any exception mapped through handleException2, goes back to
     * ensureConnected as its error.
     */
    private synchronized LoadResult queryUpnpResults() {
        if (isActive()) {
            return null;
        }
        LoadResult items;
        try {
            items = upnpDao.playQueue(getSource());
            if (items.isFailed()) {
                return items;
            }
        } catch (Exception e) {
            return handleException2(e);
        }
        return null;
    }

    /**
     * A node without a parent path becomes a one-segment path from its internal id; otherwise the
     * id is appended to the parent path.
     */
    private MediaLibraryPath toPath(MediaNode node) {
        if (node.getParentPath() == null) {
            return new MediaLibraryPath(node.getInternalId());
        }
        return new MediaLibraryPath(node.getParentPath(), node.getInternalId());
    }

    @Override
    public LoadResult browse(
            ContainerEntry item, int startIndex, int max, boolean allChildren, QueryOptions options) {

        LoadResult fail = ensureConnected();
        if (fail != null) {
            return fail;
        }

        try {
            // Null options are replaced, and item is written into the options object, including
            // one the caller passed in.
            if (options == null) {
                options = new QueryOptions();
            }
            options.item = item;

            MediaLibraryPath path = toPath(item);
            // The settings come from loadSettings, so the sort order is read from preferences only
            // once until reset.
            return upnpDao.loadFromLibrary(
                    getSource(), path.getFullPath(), startIndex, max, allChildren,
                    options, loadSettings(BaseApplication.getAppContext()));
        } catch (Exception e) {
            return handleException2(e);
        }
    }

    @Override
    public LoadResult browseInternal(
            ContainerEntry item, int startIndex, int max, boolean allChildren, QueryOptions options) {

        LoadResult fail = ensureConnected();
        if (fail != null) {
            return fail;
        }

        try {
            // Unlike browse, default options set loadAll from whether the item is expandable,
            // caller options are used unchanged with no item stored, and the request goes to
            // queueFromLibrary.
            if (options == null) {
                options = new QueryOptions();
                options.loadAll = item.isExpandable();
            }

            MediaLibraryPath path = toPath(item);
            return upnpDao.queueFromLibrary(
                    getSource(), path.getFullPath(), startIndex, max, allChildren,
                    options, loadSettings(BaseApplication.getAppContext()));
        } catch (Exception e) {
            return handleException2(e);
        }
    }

    @Override
    public LoadResult loadQuery(String query, int startIndex, int max) {
        LoadResult fail = ensureConnected();
        if (fail != null) {
            return fail;
        }
        try {
            LoadResult results = upnpDao.load(getSource(), query, startIndex, max);
            // A null result from the controller falls back to the base class's loadQuery; a failed
            // result is returned as it is.
            if (results == null) {
                return super.loadQuery(query, startIndex, max);
            }
            return results;
        } catch (Exception e) {
            return handleException2(e);
        }
    }

    @Override
    public LoadResult searchItems(
            String path, int startIndex, int max, boolean allChildren, QueryOptions options) {
        LoadResult fail = ensureConnected();
        if (fail != null) {
            return fail;
        }
        try {
            // Options are forwarded as given, possibly null, with no defaults filled in.
            return upnpDao.loadWithOptions(
                    getSource(), path, startIndex, max, allChildren, options);
        } catch (Exception e) {
            return handleException2(e);
        }
    }

    @Override
    public LoadResult searchInternal(
            String path, int startIndex, int max, boolean allChildren, QueryOptions options) {

        LoadResult fail = ensureConnected();
        if (fail != null) {
            return fail;
        }

        try {
            // Same connection check and exception mapping as searchItems, but the request goes to
            // the controller's queue.
            LoadResult results = upnpDao.queue(getSource(), path, startIndex, max, allChildren, options);
            return results;
        } catch (Exception e) {
            return handleException2(e);
        }
    }

    @Override
    public LoadResult searchSuggestions(
            String path, int startIndex, int max, boolean allChildren, QueryOptions options) {

        LoadResult fail = ensureConnected();
        if (fail != null) {
            return fail;
        }
        try {
            // Same as searchInternal except that the controller's enqueue handles the request.
            return upnpDao.enqueue(getSource(), path, startIndex, max, allChildren, options);
        } catch (Exception e) {
            return handleException2(e);
        }
    }

    /**
     * Maps the exception to a failed result, logging it according to its type.
     * @param e the exception. Must not be null.
     */
    private LoadResult handleException2(Exception e) {
        String message = null;
        // Action failures carry their own user-readable message, built with this context; they are
        // logged only in debug builds.
        if (e instanceof ActionFailedException) {
            if (DEBUG) {
                Logger2.error(sLogTag,
                        "handleException(): " + e.toString() + ": "
                                + ((ActionFailedException) e).getActionException());
            }
            message = ((ActionFailedException) e).getUserMessage(getContext());
            if (DEBUG) {
                Logger2.error(sLogTag,
                        "  returning QueryResults with message=" + message);
            }
            return new LoadResult(message);
        } else if (e instanceof NoSuchServiceException) {
            Logger2.error(sLogTag, "handleException(): " + e.toString());
            return new LoadResult(R.string.media_library_failed_to_get_data_from_media_server);
        } else if (e instanceof NoSuchDeviceException) {
            if (DEBUG) {
                Logger2.debug(sLogTag, "handleException(): " + e.toString());
            }
            return new LoadResult(R.string.media_library_failed_detect_device);
        } else if (e instanceof ActionNotImplementedException) {
            if (DEBUG) {
                Logger2.debug(sLogTag, "handleException(): " + e.toString());
            }
            // The exception's own message is returned, and getMessage may be null.
            message = e.getMessage();
            return new LoadResult(message);
        }

        // Any other type is unexpected: it is logged in every build, triggers
        // BaseApplication.assertFail, and still yields a failed result holding the exception
        // message.
        if (DEBUG) {
            e.printStackTrace();
        }
        Logger2.error(sLogTag, "handleException(): " + e.toString());
        BaseApplication.assertFail();
        message = e.getMessage();
        return new LoadResult(message);
    }

    /**
     * A null uri gives null. A URI whose host matches neither ref gets an entry built with true
     * and no label; otherwise the label from classifyUri is stored for getUriPath to resolve
     * later.
     */
    public static UriEntry createMediaItem(Uri uri, ContainerRefs refs) {
        if (uri == null) {
            return null;
        }
        String result = classifyUri(uri, refs);
        if (TextUtils.isEmpty(result)) {
            // The uri doesn't match any of the refs in the library.
            return new UriEntry(uri, true);
        }
        return new UriEntry(uri, false, result);
    }

    /**
     * Compares the URI's host and port with the two refs and returns one of the four label
     * constants. It returns null when the host matches neither ref or the URI gives no HostPort,
     * and also when refs is null, which triggers assertFail. An exact host-and-port match returns
     * at once; a host match on another port is kept as a candidate, and a primary candidate wins
     * over a secondary one.
     */
    private static String classifyUri(Uri uri, ContainerRefs refs) {
        if (refs == null) {
            BaseApplication.assertFail();
            return null;
        }
        HostPort uriHostPort = UriUtils.getHostPort(uri);
        if (uriHostPort == null) {
            return null;
        }
        String result = null;
        if (refs.primary != null) {
            if (TextUtils.equals(uriHostPort.host, refs.primary.host)) {
                if (uriHostPort.port == refs.primary.port) {
                    return ContainerRefs.URI_PRIMARY_HOSTNAME_WITH_PRIMARY_PORT;
                }
                result = ContainerRefs.URI_PRIMARY_HOSTNAME_WITH_SECONDARY_PORT;
            }
        }
        if (refs.secondary != null) {
            if (TextUtils.equals(uriHostPort.host, refs.secondary.host)) {
                if (uriHostPort.port == refs.secondary.port) {
                    return ContainerRefs.URI_SECONDARY_HOSTNAME_WITH_SECONDARY_PORT;
                }
                // With both refs on host h, primary port 9790 and secondary port 9791: h:9791
                // first gets label "2" from the primary, then returns "3" on the exact secondary
                // match; h:80 keeps "2", because a primary candidate is not replaced here.
                if (result == null) {
                    result = ContainerRefs.URI_SECONDARY_HOSTNAME_WITH_PRIMARY_PORT;
                }
            }
        }
        return result;
    }

    /**
     * Turns a label from createMediaItem back into a server address. The ObjectHolder caches the
     * refs between calls, so a caller reusing one holder for many items loads them, and binds the
     * service, only once. A null label, a missing ref for the label, a URI with no HostPort or an
     * unknown label gives null.
     */
    @Override
    public String getUriPath(UriEntry item, ObjectHolder context) {
        String label = item.getLabel();
        if (null == label) {
            return null;
        }
        final ContainerRefs refs;
        if (context.value instanceof ContainerRefs) {
            refs = (ContainerRefs) context.value;
        } else {
            // loadRefs may block while binding the service; a null result triggers assertFail.
            refs = loadRefs();
            if (refs == null) {
                BaseApplication.assertFail();
                return null;
            }
            context.value = refs;
        }
        switch (label) {
            // Exact matches map straight to the stored ref's address.
            case ContainerRefs.URI_PRIMARY_HOSTNAME_WITH_PRIMARY_PORT: {
                if (refs.primary == null) {
                    break;
                }
                return refs.primary.getAddress();
            }
            // A host match on another port builds the result from the URI's own HostPort through
            // withPort, given the ref's host.
            case ContainerRefs.URI_PRIMARY_HOSTNAME_WITH_SECONDARY_PORT: {
                if (refs.primary == null) {
                    break;
                }
                HostPort uriHostPort = UriUtils.getHostPort(item.getUri());
                if (uriHostPort == null) {
                    break;
                }
                return uriHostPort.withPort(refs.primary.host);
            }
            case ContainerRefs.URI_SECONDARY_HOSTNAME_WITH_SECONDARY_PORT: {
                if (refs.secondary == null) {
                    break;
                }
                return refs.secondary.getAddress();
            }
            case ContainerRefs.URI_SECONDARY_HOSTNAME_WITH_PRIMARY_PORT: {
                if (refs.secondary == null) {
                    break;
                }
                HostPort uriHostPort = UriUtils.getHostPort(item.getUri());
                if (uriHostPort == null) {
                    break;
                }
                return uriHostPort.withPort(refs.secondary.host);
            }

            default:
                break;
        }
        return null;
    }

    /**
     * Ignores the bind result and checks the controller directly, so a failed bind yields null
     * rather than a LoadResult; otherwise the refs come from the controller's getMediaLibrary for
     * this source.
     */
    ContainerRefs loadRefs() {
        bindUpnpService();
        if (upnpDao == null) {
            return null;
        }
        return upnpDao.getMediaLibrary(getSource());
    }

    /**
     * Builds a multi-line diagnostic text: the source and the subclass tag from clearAllCaches,
     * then the cached flags and ids with the preferred sort method, then either why no caps can be
     * read or four values queried from the controller for a discovered device. A UpnpDaoException
     * from those queries is appended to the text, not thrown.
     */
    @Override
    public String getSourceName() {

        ContainerEntry info = serverInfo;
        StringBuilder sb = new StringBuilder("UPnP Media Library: ");
        sb.append(getSource()).append(":").append(clearAllCaches());
        sb.append("\n");
        sb.append("  sTS=").append(searchable);
        sb.append(", tSCFT=").append((info == null ? null : info.getParentPath() +":"+info.getInternalId()));
        sb.append(", rTCIII=").append(initialised);
        sb.append(", RTCII=").append(albumsId);
        sb.append(", SMFAT=").append(
                MediaLibraryPrefs.getSortMethod(BaseApplication.getAppContext(), getSource()));

        sb.append("\n");
        if (!isActive()) {
            sb.append("  initialised=false");
            sb.append("\n");
        } else if (upnpDao == null) {
            sb.append("  dao=null");
            sb.append("\n");
        } else {
            try {
                if (upnpDao.isDiscovered(getSource())) {
                    sb.append("  searchCaps=").append(upnpDao.getCurrentUri(getSource()));
                    sb.append("\n");
                    sb.append("  sortCaps=").append(upnpDao.getNextUri(getSource()));
                    sb.append("\n");
                    sb.append("  serverHeader=").append(upnpDao.getRenderedName(getSource()));
                    sb.append("\n");
                    sb.append("  serverDescriptor: ").append(upnpDao.getDisplayName(getSource()));
                    sb.append("\n");
                } else {
                    sb.append("  device not in registry. cannot get caps.");
                    sb.append("\n");
                }
            } catch (UpnpDaoException e) {
                sb.append("  caps exception: ").append(e);
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * The generic server reports the server-side sort by track number; ReadyDlnaMediaLibrary
     * overrides this.
     */
    public String getSortMethod() {
        return BaseApplication.getAppContext().getString(
                R.string.pref_entryvalue_sort_method_for_album_tracks__serversortbytracknum);
    }

    /**
     * Synchronized lazy cache: the first call reads this source's sort method index from
     * preferences, and later calls return the same object until reset clears it.
     */
    private synchronized LibrarySettings loadSettings(Context context) {
        LibrarySettings settings = this.settings;
        if (settings == null) {
            settings = new LibrarySettings();
            settings.sortOrder = MediaLibraryPrefs.getSortMethodIndex(context, getSource());
            this.settings = settings;
        }
        return settings;
    }

    /**
     * Dropping the settings makes the next browse re-read the sort preference.
     */
    public void reset() {
        settings = null;
        clearCache();
    }

    @Override
    public String getDisplayName() {
        return "0";
    }

    /**
     * Returns a fixed tag for this class, appended to the first line of getSourceName; subclasses
     * return their own tag.
     */
    protected String clearAllCaches() {
        return "generic";
    }

    /**
     * Only sortOrder is held; loadSettings replaces the default 1 with the preference index.
     */
    public static class LibrarySettings {
        public int sortOrder = 1;
    }

    /**
     * Primary and secondary host/port pairs of a server, as returned by the controller's
     * getMediaLibrary; either may be null. The four constants are the labels classifyUri assigns
     * and getUriPath switches on, so their values must stay distinct.
     */
    public static class ContainerRefs {
        public HostPort primary = null;
        public HostPort secondary = null;

        public static final String URI_PRIMARY_HOSTNAME_WITH_PRIMARY_PORT = "1";
        public static final String URI_PRIMARY_HOSTNAME_WITH_SECONDARY_PORT = "2";
        public static final String URI_SECONDARY_HOSTNAME_WITH_SECONDARY_PORT = "3";
        public static final String URI_SECONDARY_HOSTNAME_WITH_PRIMARY_PORT = "4";
    }
}
