/*
 * Provides a base for media sources that load container contents and search results as rows
 * wrapped in cursors. Subclasses supply the raw lookups through the abstract browse,
 * browseInternal, searchItems, searchInternal and searchSuggestions hooks. The fetch methods then
 * turn each LoadResult into one of two cursors: a message or error cursor from createResult, or a
 * row cursor that fillResult configures with batch size, row limit, flags and listener.
 * loadWithCache sits in front of loadItems with a small LRU cache of cursors, which a forceRefresh
 * query empties. search runs three five-row lookups and stitches them into one array of album,
 * artist and song sections with header and footer rows, while observers are kept per container
 * unique id in a synchronized map.
 */
package com.evdelin.browse;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.evdelin.app.BaseApplication;
import com.evdelin.app.radio.R;
import com.evdelin.accounts.RendererManager;
import com.evdelin.h.loaders.ContainerCursor;
import com.evdelin.h.loaders.EntryCursorBase;
import com.evdelin.h.loaders.ProviderRowsCursor;
import com.evdelin.media.model.ContainerEntry;
import com.evdelin.media.model.DeviceId;
import com.evdelin.media.model.MediaNode;
import com.evdelin.media.model.SectionMarker;
import com.evdelin.media.model2.Album;
import com.evdelin.media.model2.MediaEntry;
import com.evdelin.media.model2.SectionContainerImpl;
import com.evdelin.cache.query.QuerySource;
import com.evdelin.cache.window.Row;
import com.evdelin.http.UriEntry;
import com.evdelin.http.UriUtils;
import com.evdelin.util.ContentObserverSet;
import com.evdelin.util2.Holders;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.SeededRandom;
import com.evdelin.util2.Strings;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base class for sources that browse and search media items.
 */
public abstract class BrowseSource {
    /**
     * Log tag for the verbose cache messages; DEBUG is read once when the class loads and gates
     * every one of those log calls.
     */
    private static final String TAG = "e";
    private static final boolean DEBUG = BaseApplication.isDebugBuild();

    /**
     * Default maximum number of rows.
     */
    private static final int SERVER_MAX_ROWS_LIMIT = 500;
    /**
     * Default number of rows to fetch per page.
     */
    private static final int SERVER_BROWSE_PAGE_SIZE = 20;
    /**
     * Default number of rows per batch.
     */
    private static final int SERVER_BROWSE_BATCH_SIZE = 50;

    /**
     * Per-request options passed through unchanged to loadItems and the subclass hooks; within
     * this class only forceRefresh is read. position defaults to -1 and limit to
     * Integer.MAX_VALUE.
     */
    public static class QueryOptions {
        public SeededRandom.Generator callback;
        public String query;
        public PreferenceStore filter;
        public boolean loadAll;
        public boolean forceRefresh;
        public ContainerEntry item;
        public boolean isPreview;
        public int position = -1;
        public int limit = Integer.MAX_VALUE;
        public String label;
    }

    /**
     * Maps a container's unique id to the set of observers registered for it; the synchronized
     * wrapper makes each single get, put or remove call atomic.
     */
    private final Map<String, ContentObserverSet> observers = Collections.synchronizedMap(
            new HashMap<String, ContentObserverSet>());

    private final DeviceId source;
    /**
     * title and subtitle are volatile so a value written on one thread is seen by getters on
     * another.
     */
    protected volatile String title;
    protected volatile String subtitle;
    private volatile boolean active;
    /**
     * Holds at most four cursors, since LruCache counts one unit per entry when sizeOf is not
     * overridden.
     */
    protected final LruCache<String, EntryCursorBase> cache;

    protected BrowseSource(DeviceId source, String title, String subtitle) {
        this.source = source;
        this.title = title;
        this.subtitle = subtitle;
        // Starting inactive means the first setActive(true) counts as a false-to-true change and
        // can trigger the renderer notification.
        this.active = false;
        this.cache = new LruCache<>(4);
    }

    public DeviceId getSource() {
        return source;
    }

    public String getTitle() {
        return this.title;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public boolean isActive() {
        return this.active;
    }

    /**
     * A notification is posted only for a false-to-true change on the source RendererManager
     * reports as current. Setting true twice, setting false, or activating any other source posts
     * nothing.
     */
    public void setActive(boolean active) {
        final boolean wasActive = this.active;
        this.active = active;
        // When the current source becomes active, hand it to the renderer manager on the main thread
        if (RendererManager.getCurrentRenderer() == this && !wasActive && active) {
            // Posting to the main looper runs notifyRendererUpdated on the UI thread whatever
            // thread called setActive, and only after this method has returned.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    RendererManager.notifyRendererUpdated(BrowseSource.this);
                }
            });
        }
    }

    public Context getContext() {
        return BaseApplication.getAppContext();
    }

    /**
     * Returns a cached cursor for the entry when one exists; otherwise it loads the first page
     * through loadItems and caches the result. query may be null, but entry must not be, because
     * its id and type build the key.
     */
    public EntryCursorBase loadWithCache(final ContainerEntry entry, QueryOptions query) {
        // Really free up old data from the cache
        if (query != null && query.forceRefresh) {
            if (DEBUG) Logger2.verbose(TAG, "clearing cache");
            // forceRefresh drops every cursor this source holds, not just the one for this entry.
            cache.evictAll();
            // Clear all caches from roots on refresh
            if (entry.getDeviceId().isSearch()) {
                clearAllCaches();
            }
        }

        String cacheKey = null;
        // Uri.encode escapes colons in each part, so ':' only ever separates the three fields. For
        // example, an id of "a:b" with an empty filter becomes "<type>:a%3Ab:".
        if (isCacheable(entry)) {
            // Cache lookup keyed by container type, source name and filter text
            cacheKey = Uri.encode(entry.getContainerType().toString()) + ":"
                    + Uri.encode(entry.getUniqueId()) + ":"
                    + Uri.encode(entry.getFilterText());
            final EntryCursorBase result = cache.get(cacheKey);

            if (result != null) {
                if (DEBUG) {
                    Logger2.verbose(TAG, "Cache hit: " + entry.getTitle());
                }
                return result;
            } else {
                if (DEBUG) {
                    Logger2.verbose(TAG, "Cache miss: " + entry.getTitle());
                }
            }
        }

        // On a miss, loading starts at row 0 and asks for getPageSize() rows, which is 20 unless a
        // subclass overrides it.
        final EntryCursorBase result = loadItems(entry, false, 0,
                getPageSize(), query);

        // Cursors reporting hasState are handed back but not cached, so the next call for the same
        // entry loads again.
        if (cacheKey != null && !result.hasState()) {
            cache.put(cacheKey, result);
        }
        return result;
    }

    /**
     * Removes every cached cursor whose key carries this entry's unique id, whatever its type or
     * filter text. Iterating the snapshot copy lets cache.remove run inside the loop.
     */
    protected void removeCachedEntries(ContainerEntry entry) {
        String sourceName = entry.getUniqueId();
        for (String key : cache.snapshot().keySet()) {
            String[] toks = key.split(":");
            // Because the unique id was encoded when the key was built, toks[1] is exactly that
            // encoded field; decoding it restores the raw id for comparison.
            String sourceName2 = (toks.length > 1) ? Uri.decode(toks[1]) : null;
            if (TextUtils.equals(sourceName2, sourceName)) {
                cache.remove(key);
            }
        }
    }

    public void clearCache() {
        cache.evictAll();
    }

    /**
     * Default loading hands off to ContainerCursor.create with this source; subclasses can
     * override to build a different cursor.
     */
    public EntryCursorBase loadItems(ContainerEntry entry, boolean isPreview, int start, int count, QueryOptions query) {
        return ContainerCursor.create(this, entry, isPreview, start, count, query);
    }

    /**
     * Performs synchronous lookup of rows, wrapping them in the appropriate cursor
     * @return A cursor containing the requested rows
     */
    public EntryCursorBase fetchItems(ContainerEntry entry, int pos, int count, boolean isPreview, QueryOptions query) {
        // Goes through browse via prepareItems. A message or nonzero error code short-circuits to
        // a header cursor; otherwise the rows go into a ProviderRowsCursor that also keeps the
        // entry and preview flag.
        final QuerySource.LoadResult query0 = prepareItems(entry, pos, count, isPreview, query);
        final EntryCursorBase header = createResult(query0);
        if (header != null) {
            return header;
        }
        return fillResult(query0, new ProviderRowsCursor(this,
                query0.getRows(), query0.getCount(), entry, isPreview));
    }

    /**
     * Declared final, so the browse path cannot be rerouted here; subclasses change its behaviour
     * by overriding browse.
     */
    public final QuerySource.LoadResult prepareItems(ContainerEntry entry, int pos, int count, boolean isPreview, QueryOptions query) {
        return browse(entry, pos, count, isPreview, query);
    }

    /**
     * Performs synchronous lookup of rows, wrapping them in the appropriate cursor
     * @return A cursor containing the requested rows
     */
    public EntryCursorBase fetchItemsFromSource(ContainerEntry entry, int pos, int count, boolean isPreview, QueryOptions query) {
        // Same pattern as fetchItems, but it reads through browseInternal and wraps the rows in a
        // plain EntryCursorBase.
        final QuerySource.LoadResult query0 = resolveItems(entry, pos, count, isPreview, query);

        final EntryCursorBase header = createResult(query0);
        if (header != null) {
            return header;
        }
        return fillResult(query0, new EntryCursorBase(this, query0.getRows(), query0.getCount()));
    }

    public final QuerySource.LoadResult resolveItems(ContainerEntry entry, int pos, int count, boolean isPreview, QueryOptions query) {
        return browseInternal(entry, pos, count, isPreview, query);
    }

    /**
     * Runs the combined search for the given query; position and count are not used.
     */
    public QuerySource.LoadResult loadQuery(String query, int pos, int count) {
        return search(query);
    }

    /**
     * Performs synchronous search of rows, wrapping them in the appropriate cursor.
     *
     * @return A cursor containing the requested rows
     */
    public EntryCursorBase fetchQuery(final String query, int pos, int count, boolean isPreview, QueryOptions options) {
        // Uses searchItems directly, the same lookup that search() places under the songs header,
        // then applies the usual error check and cursor setup.
        final QuerySource.LoadResult query0 = searchItems(query, pos, count, isPreview, options);

        final EntryCursorBase header = createResult(query0);
        if (header != null) {
            return header;
        }

        return fillResult(query0, new EntryCursorBase(this, query0.getRows(), query0.getCount()));
    }

    /**
     * Items of type 10 and 12 are not counted as visible.
     */
    public boolean isVisibleItem(MediaNode item) {
        int type = item.getEntityType();
        return type != 10 && type != 12;
    }

    /**
     * Only MediaEntry instances get their missing-metadata flag cleared; any other MediaNode is
     * left as it is after the assert call.
     */
    public void detachItem(MediaNode item) {
        BaseApplication.assertFail();
        if (item instanceof MediaEntry) {
            item.setMissingMetadata(false);
        }
    }

    /**
     * A message wins over an error code. For example, a result carrying message "x" and code 5
     * yields the message cursor. When neither is set it returns null, which the fetch methods
     * treat as the signal to build a row cursor.
     */
    protected EntryCursorBase createResult(QuerySource.LoadResult query) {
        final EntryCursorBase header;
        if (query.getMessage() != null) {
            header = new EntryCursorBase(query.getMessage());
        } else if (query.getErrorCode() != 0) {
            header = new EntryCursorBase(query.getErrorCode());
        } else {
            header = null;
        }
        return header;
    }

    /**
     * Copies source settings and result flags onto the given cursor and returns that same
     * instance. maxRows comes from getSearchLimit (500 by default) for browse cursors as well as
     * search cursors, and fullyLoaded mirrors results.isCancelled.
     */
    public EntryCursorBase fillResult(QuerySource.LoadResult results, EntryCursorBase target) {
        target.setBatchSize(getBatchSize());
        target.setMaxRows(getSearchLimit());
        target.setFullyLoaded(results.isCancelled());
        target.setNotifying(results.isStale());
        target.setListener(results.getListener());
        return target;
    }

    /**
     * Searches songs, albums and artists and combines the results into sectioned rows.
     */
    public QuerySource.LoadResult search(String query) {
        // Songs are fetched first because a failure there returns that failed result at once,
        // whereas album and artist failures become error rows inside the combined list.
        final QuerySource.LoadResult songResults = searchItems(query, 0, 5, false, null);
        if (songResults.isFailed()) {
            return songResults;
        }
        final Row[] songs = songResults.getRows();

        // rowCount tallies the exact output size before any row is placed. Each section adds its
        // item rows, one header, and one footer when more results exist.
        int rowCount = 0;
        final Row songsHeader;
        final Row songsFooter;
        rowCount += songs.length;
        if (songResults.getCount() > 0) {
            songsHeader = createHeader(source, R.string.zmp_songs_tc);
            rowCount += 1;
            // There are additional songs so show see all option
            if (songResults.getCount() == 0 || songs.length < songResults.getCount()) {
                songsFooter = createSearchFooter(source, songs, query,
                        R.string.zmp_songs_tc, ContainerEntry.ContainerType.SEARCH_TRACKS);
                rowCount += 1;
            } else {
                songsFooter = null;
            }
        } else {
            songsHeader = null;
            songsFooter = null;
        }

        final QuerySource.LoadResult albumResults = searchInternal(query, 0, 5, false, null);
        final String albumError;
        if (albumResults.isFailed()) {
            albumError = albumResults.getMessage();
        } else {
            albumError = null;
        }
        final Row[] albums;
        final Row albumsHeader;
        final Row albumsFooter;
        // An errored section always contributes exactly two rows, the header and a footer holding
        // the error message, and leaves albums null so placement below knows to skip item rows.
        if (albumError != null) {
            // On error, just show error message instead of search button
            rowCount += 2; // Header and footer
            albums = null;
            albumsHeader = createHeader(source, R.string.zmp_albums_tc);
            albumsFooter = createFooter(source, albumError);
        } else {
            albums = albumResults.getRows();
            rowCount += albums.length;
            if (albumResults.getCount() > 0) {
                albumsHeader = createHeader(source, R.string.zmp_albums_tc);
                rowCount += 1;
                // There are additional albums so show see all option
                if (albumResults.getCount() == 0 || albums.length < albumResults.getCount()) {
                    albumsFooter = createSearchFooter(source, albums, query,
                            R.string.zmp_albums_tc, ContainerEntry.ContainerType.SEARCH_ALBUMS);
                    rowCount += 1;
                } else {
                    albumsFooter = null;
                }
            } else {
                albumsHeader = null;
                albumsFooter = null;
            }
        }

        final QuerySource.LoadResult artistResults = searchSuggestions(query, 0, 5, false, null);
        final String artistsError;
        if (artistResults.isFailed()) {
            artistsError = artistResults.getMessage();
        } else {
            artistsError = null;
        }
        final Row[] artists;
        final Row artistsHeader;
        final Row artistsFooter;
        if (artistsError != null) {
            // On error, just show error message instead of search button
            rowCount += 2; // Header and footer
            artists = null;
            artistsHeader = createHeader(source, R.string.zmp_artists_tc);
            artistsFooter = createFooter(source, artistsError);
        } else {
            artists = artistResults.getRows();
            rowCount += artists.length;
            if (artistResults.getCount() > 0) {
                artistsHeader = createHeader(source, R.string.zmp_artists_tc);
                rowCount += 1;
                // There are additional artists so show see all option
                if (artistResults.getCount() == 0 || artists.length < artistResults.getCount()) {
                    artistsFooter = createSearchFooter(source, artists, query,
                            R.string.zmp_artists_tc, ContainerEntry.ContainerType.SEARCH_ARTISTS);
                    rowCount += 1;
                } else {
                    artistsFooter = null;
                }
            } else {
                artistsHeader = null;
                artistsFooter = null;
            }
        }

        // Each placement below mirrors one rowCount increment above, so changing one side without
        // the other leaves null slots or overruns the array.
        final Row[] rows = new Row[rowCount];

        int pos = 0;
        // Header is only added when there are results or an error
        if (albums == null || (albumResults != null && albumResults.getCount() > 0)) {
            rows[pos++] = albumsHeader;
            if (albums != null) {
                System.arraycopy(albums, 0, rows, pos, albums.length);
                pos += albums.length;
            }
            if (albumsFooter != null) {
                rows[pos++] = albumsFooter;
            }
        }

        // Artists follow the same rule as albums: the header is placed on error or when the count
        // is positive.
        if (artists == null || (artistResults != null && artistResults.getCount() > 0)) {
            rows[pos++] = artistsHeader;
            if (artists != null) {
                System.arraycopy(artists, 0, rows, pos, artists.length);
                pos += artists.length;
            }
            if (artistsFooter != null) {
                rows[pos++] = artistsFooter;
            }
        }

        // Songs have no error branch here, since a failed song lookup already returned, so the
        // count check alone decides whether the section appears.
        if (songResults.getCount() > 0) {
            rows[pos++] = songsHeader;
            System.arraycopy(songs, 0, rows, pos, songs.length);
            pos += songs.length;
            if (songsFooter != null) {
                rows[pos++] = songsFooter;
            }
        }

        final Row[] results;
        // rowCount is zero only when all three lookups succeeded with nothing. An empty items
        // array makes createSearchFooter build the "no matching" row instead of a see-all row.
        if (rowCount == 0) {
            // Display empty state
            results = new Row[]{createSearchFooter(source, new Row[0], query,
                    R.string.zmp_items_tc, ContainerEntry.ContainerType.NONE)};
        } else {
            results = rows;
        }

        // The count equals the array length, so the combined result reports no rows beyond those
        // returned. Its cancelled flag is set, which fillResult later copies into fullyLoaded.
        final QuerySource.LoadResult search = new QuerySource.LoadResult(results, results.length);
        search.setCancelled(true);
        return search;
    }

    /**
     * Builds a one-column Row holding an Album whose title and label are both the localized
     * string, marked as a SUBHEADER so it renders as a section heading.
     */
    private Row createHeader(DeviceId device, int labelId) {
        Context context = getContext();
        final String label = context.getString(labelId);
        Album header = new Album(device, "", label);
        header.setLabel(label);
        header.setCategory(SectionMarker.MarkerType.SUBHEADER);
        Row headerRow = new Row(1);
        headerRow.setValue(0, header);
        return headerRow;
    }

    /**
     * Same shape as createHeader, but it takes a raw message instead of a resource id and marks
     * the node as a SUBFOOTER.
     */
    private Row createFooter(DeviceId device, String message) {
        Album header = new Album(device, "", message);
        header.setLabel(message);
        header.setCategory(SectionMarker.MarkerType.SUBFOOTER);
        Row headerRow = new Row(1);
        headerRow.setValue(0, header);
        return headerRow;
    }

    /**
     * The subtitle puts quote marks around the query, shortened by Strings.ellipsize with a limit
     * of 10, followed by " in " and the section label. With no items the footer is a plain Album
     * with a "no matching" label. Otherwise it is a SectionContainerImpl carrying the container
     * type and the unshortened query.
     */
    private Row createSearchFooter(DeviceId device, Row[] items, String query, int labelId, ContainerEntry.ContainerType type) {
        Context context = BaseApplication.getAppContext();
        final String containerLabel = context.getString(labelId);
        final String ellipsized = Strings.ellipsize(query, 10);
        final String subtitle = "\"" + ellipsized + "\" in " + containerLabel;

        // Create nodes
        final MediaEntry footer;
        if (items.length < 1) {
            // Display empty state
            Album album = new Album(device, "", subtitle);
            footer = album;
            album.setLabel(context.getString(R.string.zmp_no_matching_x_were_found,
                    containerLabel.toLowerCase()));
            album.setCategory(SectionMarker.MarkerType.SUBFOOTER);
        } else {
            // Display view-all option
            SectionContainerImpl section = new SectionContainerImpl(device, type, query, subtitle);
            footer = section;
            section.setLabel(context.getString(R.string.zmp_see_all_x,
                    containerLabel.toLowerCase()));
            section.setMarkerType(SectionMarker.MarkerType.SUBFOOTER);
        }

        // Pack node into row
        Row searchFooter = new Row(1);
        searchFooter.setValue(0, footer);
        return searchFooter;
    }

    /**
     * The total count equals the number of items passed in.
     */
    protected static QuerySource.LoadResult combineItems(MediaNode... items) {
        return combineItemArray(items.length, items);
    }

    /**
     * Wraps each node in its own one-column Row; totalCount is stored as given and may differ from
     * items.length.
     */
    public static QuerySource.LoadResult combineItemArray(int totalCount, MediaNode... items) {
        final Row[] rows = new Row[items.length];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = wrapItem(items[i]);
        }

        return new QuerySource.LoadResult(rows, totalCount);
    }

    /**
     * Copies the list into an array and defers to combineItemArray, so an empty list yields zero
     * rows with the given count.
     */
    public static QuerySource.LoadResult combineItemList(int totalCount, List<MediaNode> items) {
        return combineItemArray(totalCount, items.toArray(new MediaNode[items.size()]));
    }

    private static Row wrapItem(MediaNode item) {
        Row row = new Row(1);
        row.setValue(0, item);
        return row;
    }

    /**
     * Builds and assigns the entry's uri from the path this source gives for it, unless it already has one.
     */
    public void resolveUri(UriEntry entry, Holders.ObjectHolder resource) {
        // Returns without touching the entry whenever isEnabled() is true.
        if (entry.isEnabled()) {
            return;
        }
        // The path comes from getUriPath, which returns null unless a subclass overrides it, and
        // is combined with the entry's current uri by UriUtils.withAuthorityIfHttp.
        Uri uri = UriUtils.withAuthorityIfHttp(entry.getUri(), getUriPath(entry, resource));
        if (uri != null) {
            entry.setUri(uri);
        } else {
            // Reached when withAuthorityIfHttp gives null; the entry is left without a uri.
            BaseApplication.assertFail();
        }
    }

    /**
     * Creates the observer set for a container lazily on its first registration. Any exception
     * from registering is reported through assertFail and then swallowed, so callers never see it.
     */
    public void registerObserver(ContentObserver observer, ContainerEntry container) {
        final String key = container.getUniqueId();
        ContentObserverSet oldSet = observers.get(key);
        if (oldSet == null) {
            oldSet = new ContentObserverSet();
            observers.put(key, oldSet);
        }

        try {
            oldSet.registerObserver(observer);
        } catch (Exception e) {
            BaseApplication.assertFail();
        }
    }

    /**
     * Does nothing when no set exists for the container's id; exceptions while unregistering are
     * handled the same way as in registerObserver.
     */
    public void unregisterObserver(ContentObserver observer, ContainerEntry container) {
        final String key = container.getUniqueId();
        ContentObserverSet oldSet = observers.get(key);
        if (oldSet == null) {
            return;
        }

        try {
            oldSet.unregisterObserver(observer);
        } catch (Exception e) {
            BaseApplication.assertFail();
        }
        if (oldSet.hasObservers()) {
            observers.remove(key);
        }
    }

    /**
     * Defaults to the runtime subclass's simple name, so each concrete source reports its own
     * class name without overriding.
     */
    public String getSourceName() {
        return this.getClass().getSimpleName();
    }

    /**
     * Empties the cache of every renderer RendererManager lists; reading another instance's
     * private cache field is legal because the code is within the same class.
     */
    private void clearAllCaches() {
        for (BrowseSource child : RendererManager.getRenderers()) {
            child.cache.evictAll();
        }
    }

    /**
     * Backs prepareItems and therefore fetchItems.
     */
    public abstract QuerySource.LoadResult browse(ContainerEntry entry, int pos, int count, boolean isPreview, QueryOptions query);

    /**
     * Backs fetchQuery and supplies the songs section of search.
     */
    public abstract QuerySource.LoadResult searchItems(String query, int pos, int count, boolean isPreview, QueryOptions options);

    public FeatureFlags getActions(MediaNode node) {
        return null;
    }

    public abstract String getKey();

    public String getUriPath(UriEntry node, Holders.ObjectHolder resource) {
        return null;
    }

    public boolean canMove(MediaNode node, MediaNode dest, int position) {
        return false;
    }

    /**
     * Backs resolveItems and therefore fetchItemsFromSource.
     */
    protected abstract QuerySource.LoadResult browseInternal(ContainerEntry entry, int pos, int count, boolean isPreview, QueryOptions query);

    /**
     * Supplies the albums section of search.
     */
    public abstract QuerySource.LoadResult searchInternal(String query, int pos, int count, boolean isPreview, QueryOptions options);

    public PreferenceSchema getInfo(ContainerEntry entry) {
        return null;
    }

    public abstract String getDisplayName();

    public boolean isReorderable(MediaNode node) {
        return false;
    }

    /**
     * Supplies the artists section of search.
     */
    public abstract QuerySource.LoadResult searchSuggestions(String query, int pos, int count, boolean isPreview, QueryOptions options);

    public abstract String getPath();

    /**
     * Returning false makes loadWithCache skip key building and call loadItems on every request.
     */
    public boolean isCacheable(ContainerEntry entry) {
        return true;
    }

    public boolean isDeletable(MediaNode node) {
        return false;
    }

    public boolean canEdit(MediaNode node) {
        return false;
    }

    public boolean isDownloadable(MediaNode node) {
        return false;
    }

    public boolean isRemovable(MediaNode node) {
        return false;
    }

    public void onPause() {
    }

    public void onItemSelected(MediaNode node) {
    }

    public void onStop() {
    }

    public boolean supportsPaging() {
        return true;
    }

    public boolean requiresLogin() {
        return false;
    }

    public String getDescription() {
        return null;
    }

    public boolean hasOverflowMenu() {
        return false;
    }

    /**
     * Sets the row count of the first load in loadWithCache.
     */
    public int getPageSize() {
        return SERVER_BROWSE_PAGE_SIZE;
    }

    /**
     * Applied by fillResult to every cursor built by the fetch methods.
     */
    public int getBatchSize() {
        return SERVER_BROWSE_BATCH_SIZE;
    }

    /**
     * Applied by fillResult as maxRows on every cursor it configures, whether the rows came from
     * browse or from search.
     */
    public int getSearchLimit() {
        return SERVER_MAX_ROWS_LIMIT;
    }
}
