package com.evdelin.upnp.service2;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.evdelin.app.BaseApplication;
import com.evdelin.cache.window.Row;
import com.evdelin.http.UriUtils;
import com.evdelin.browse.BrowseSource;
import com.evdelin.browse.BrowseSource.QueryOptions;
import com.evdelin.accounts.RendererManager;
import com.evdelin.media.model.ContainerEntry;
import com.evdelin.media.model.DeviceId;
import com.evdelin.media.model.MediaItem;
import com.evdelin.media.model.MediaLibrary;
import com.evdelin.media.model.MediaLibraryPath;
import com.evdelin.media.model.MediaNode;
import com.evdelin.media.model.SearchSummary;
import com.evdelin.media.model.SectionMarker;
import com.evdelin.media.model2.Album;
import com.evdelin.media.model2.MediaContainer;
import com.evdelin.upnp.R;
import com.evdelin.upnp.action.BrowseAction;
import com.evdelin.upnp.action.SearchAction;
import com.evdelin.upnp.client.DidlContentList;
import com.evdelin.upnp.medialibrary.UpnpMediaLibrary;
import com.evdelin.upnp.medialibrary.UpnpMediaLibrary.ContainerRefs;
import com.evdelin.upnp.medialibrary.UpnpMediaLibrary.LibrarySettings;
import com.evdelin.upnp.medialibrary.items.AlbumEntry;
import com.evdelin.upnp.medialibrary.items.AudioTrackItem;
import com.evdelin.upnp.medialibrary.items.BaseEntry;
import com.evdelin.upnp.medialibrary.items.FolderEntry;
import com.evdelin.upnp.medialibrary.items.ItemEntry;
import com.evdelin.upnp.service2.UpnpServiceDao.ActionFailedException;
import com.evdelin.upnp.service2.UpnpServiceDao.ActionNotImplementedException;
import com.evdelin.upnp.service2.UpnpServiceDao.NoSuchDeviceException;
import com.evdelin.upnp.service2.UpnpServiceDao.NoSuchServiceException;
import com.evdelin.upnp.service2.UpnpServiceDao.UpnpDaoException;
import com.evdelin.upnp.util.UpnpUtils;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.NumberParser;
import com.evdelin.util2.SeededRandom;
import com.evdelin.util2.Strings;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.fourthline.cling.android.AndroidUpnpService;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.message.header.ServiceTypeHeader;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteDeviceIdentity;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.ServiceType;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.container.MusicAlbum;
import org.jupnp.support.model.container.MusicArtist;
import org.jupnp.support.model.container.MusicGenre;
import org.jupnp.support.model.container.PersonContainer;
import org.jupnp.support.model.container.PlaylistContainer;
import org.jupnp.support.model.container.StorageFolder;
import org.jupnp.support.model.item.AudioItem;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.MusicTrack;

/**
 * Browses and searches a UPnP ContentDirectory service.
 */
public class UpnpMediaBrowser extends BaseUpnpServiceDao implements RendererController {
  public static final String LOG_TAG = "c";
  private static final boolean DEBUG = BaseApplication.isDebugBuild();
  /**
   * Per-device state keyed by DeviceId.getKey(). It holds the browse history used by
   * isBrowseStale.
   */
  private final Map<String, DeviceCapabilities> browseStates = new HashMap<>();

  public UpnpMediaBrowser(Context context, AndroidUpnpService upnpService) {
    super(context, upnpService);
  }

  @Override
  public ServiceType getServiceType() {
    return UpnpUtils.contentDirectoryType;
  }

  @Override
  public ServiceTypeHeader getServiceTypeHeader() {
    return UpnpUtils.contentDirectoryHeader;
  }

  private Service getService(DeviceId deviceId)
      throws NoSuchDeviceException, NoSuchServiceException {
    return discoverService(deviceId);
  }

  //region Public methods

  /**
   * Gets the container info for the specified container or null, if the container does not exist
   * or is not a container.
   */
  ContainerEntry findContainer(DeviceId deviceId, String path) throws UpnpDaoException {
    // This returns null both when nothing was found and when the object is not a container.
    MediaNode item = fetchMetadata(deviceId, path);
    if (item instanceof ContainerEntry) {
      return (ContainerEntry) item;
    }
    return null;
  }

  /**
   * Browses the metadata of the object at path and converts it to a MediaNode, or returns null
   * if no container was returned.
   */
  private MediaNode fetchMetadata(DeviceId deviceId, String path) throws UpnpDaoException {
    Service service = getService(deviceId);
    BrowseAction browse = new BrowseAction(service, upnpService.getControlPoint());
    MediaLibraryPath libraryPath = MediaLibraryPath.fromFullPath(path);

    // Ensure parent containers in path are browsed
    browseParentContainers(deviceId, service, libraryPath, null);

    // This reads metadata for the object itself only: all fields, one result, starting at 0.
    ActionException e = browse.browse(libraryPath.getName(), BrowseFlag.METADATA, "*", 0L, 1L,
        false);
    if (e != null) {
      throw new ActionFailedException(e);
    }
    DIDLContent content = browse.getResult();
    // An empty result means no object was returned for this path.
    if (content.getContainers().size() < 1) {
      if (DEBUG) {
        Logger2.debug(LOG_TAG, "Browse metadata did not return any containers");
      }
      return null;
    }
    ContainerRefs refs = getDeviceUrls(service.getDevice());
    return createMediaEntry(deviceId, libraryPath.getParentName(), content.getFirstContainer(),
        browse.getRawXml(), refs, null);
  }

  @Override
  public PlaybackResult queueFromLibrary(DeviceId deviceId,
      String objectId,
      int index, int requestedCount, boolean doCount,
      QueryOptions sortOptions, LibrarySettings settings)
      throws UpnpDaoException {
    // This is true when the device state reports class-search support. Only then, and only with
    // loadAll set, are items fetched one index at a time.
    boolean browseRequired = isBrowseRequired(deviceId, getService(deviceId));
    if (browseRequired && sortOptions != null && sortOptions.loadAll) {
      if (doCount) {
        PlaybackResult result = browseItemsByIndexWithCache(
            deviceId, objectId, index, requestedCount, sortOptions, settings);
        if (result == null) {
          // A null result means the count probe was stale. The fallback collects at least 30
          // tracks regardless of a smaller request.
          result = browseRandomTracks(deviceId, objectId,
              Math.max(30, requestedCount),
              doCount, settings);
        }
        return result;
      } else {
        // Without doCount, a single track search page is returned with no per-index fetching.
        return browseDirectItems(deviceId, objectId, index, requestedCount, sortOptions, settings);
      }
    } else {
      return browseRandomTracks(deviceId, objectId, requestedCount, doCount, settings);
    }
  }

  @Override
  public PlaybackResult loadFromLibrary(DeviceId deviceId, String objectId, int start, int count,
      boolean sort, QueryOptions sortOptions, LibrarySettings settings)
      throws UpnpDaoException {
    // When sort is true, items are fetched one at a time, optionally in generator order. When it
    // is false, one browse returns the page with server-side sort criteria.
    if (sort) {
      return browseItemsByIndex(deviceId, objectId, start, count, sortOptions, settings);
    } else {
      return browseSorted(deviceId, objectId, start, count, sortOptions, settings);
    }
  }

  //endregion

  //region Browse public helper methods: browseSorted(), browseDirectItems(),
  //  browseItemsByIndex(), browseItemsByIndexWithCache()

  /**
   * Browses the direct children of objectId, using the sort criteria for the query options.
   */
  private PlaybackResult browseSorted(DeviceId deviceId, String objectId, int start, int count,
      QueryOptions sortOptions, LibrarySettings settings)
      throws UpnpDaoException {
    Service service = getService(deviceId);
    MediaLibraryPath localRootPath = MediaLibraryPath.fromFullPath(objectId);

    // Ensure parent containers in path are browsed
    browseParentContainers(deviceId, service, localRootPath, sortOptions);

    SortCriterion[] sortCriteria = buildSortCriteria(deviceId, service, sortOptions, settings);

    // Fetch up to 500 items when the tracks are sorted locally by album
    int limitCount = isAlbumTrackQuery(sortOptions, settings) ? 500 : count;

    BrowseAction browse = browseDirectChildren(
        deviceId, service, localRootPath.getName(), "*", start, limitCount, true, sortCriteria);
    DidlContentList browseResult = browse.getResult();

    if (sortOptions != null) {
      // The last request is stored on the caller's options as their label.
      sortOptions.label = browse.getLastRequest();
    }
    return buildPlaybackResult(service.getDevice(), deviceId, objectId, browseResult,
        browse.getTotalMatches(), browse.getRawXml(), sortOptions, settings);
  }

  private boolean isAlbumTrackQuery(QueryOptions sortOptions, LibrarySettings settings) {
    return sortOptions != null && settings != null
        && sortOptions.item instanceof SearchSummary
        && settings.sortOrder == 3;
  }

  private SortCriterion[] buildSortCriteria(DeviceId deviceId, Service service,
      QueryOptions sortOptions, LibrarySettings settings)
      throws ActionFailedException {
    SortCriterion[] sortCriteria = null;
    if (sortOptions == null) {
      return null;
    }

    // Check for sorting in order of album + originalTrackNumber
    ContainerEntry item = sortOptions.item;
    if (item instanceof SearchSummary) {
      // Server-side album and track sorting is skipped for sort orders 2 and 3. Order 3 is sorted
      // locally in buildPlaybackResult instead.
      boolean sortTracks = settings.sortOrder != 2;
      sortTracks = sortTracks && settings.sortOrder != 3;
      // Both fields must be sortable. Otherwise the criteria stay null and the server's own order
      // is used.
      if (sortTracks && getDeviceState(deviceId).supportsSortCapabilities(upnpService, service,
          "upnp:album", "upnp:originalTrackNumber")) {
        sortCriteria = new SortCriterion[]{
            new SortCriterion(true, "upnp:album"),
            new SortCriterion(true, "upnp:originalTrackNumber")};
      }

    } else if (item != null && item.getEntityType() == 16) {
      // Check for sorting by album + originalTrackNumber + dc:title
      if (getDeviceState(deviceId).supportsSortCapabilities(upnpService, service,
          "upnp:album", "upnp:originalTrackNumber",
          "dc:title")) {
        sortCriteria = new SortCriterion[]{
            new SortCriterion(true, "upnp:album"),
            new SortCriterion(true, "upnp:originalTrackNumber"),
            new SortCriterion(true, "dc:title")};
      }

    } else if (sortOptions.query != null) {
      // Check for sorting search results by title/artist
      switch (sortOptions.query) {
        case "title":
          sortCriteria = new SortCriterion[]{new SortCriterion(true, "dc:title")};
          break;
        case "artist":
          // This falls back to dc:creator when the server's sort capabilities do not list
          // upnp:artist.
          String sortArtistColumn =
              getDeviceState(deviceId).loadSortCapabilities(getUpnpService(), service)
                  .contains("upnp:artist")
                  ? "upnp:artist"
                  : "dc:creator";
          sortCriteria = new SortCriterion[]{new SortCriterion(true, sortArtistColumn)};
          break;
      }
    }
    return sortCriteria;
  }

  /**
   * Fetches {@code count} items one at a time, starting at {@code index}. If a generator is
   * available, each index is taken from it instead. If the total item count is unknown, it is
   * first determined with a probe browse.
   *
   * @param deviceId  DeviceId of server
   * @param objectId  Identifier for the container
   * @param index     Index of the first item to fetch.
   * @param count     Number of items to fetch.
   * @param sortOrder Search/sort options.
   * @return The result of the browse operation.
   * @throws UpnpDaoException
   */
  private PlaybackResult browseItemsByIndex(DeviceId deviceId, String objectId, int index,
      int count, QueryOptions sortOrder, LibrarySettings settings)
      throws UpnpDaoException {
    int totalItems;
    SeededRandom.Generator callback;
    if (sortOrder == null) {
      Logger2.error(LOG_TAG, "Could not get QueryOptions, returning nothing");
      // A missing options object is reported as a failed assertion, and an empty result is
      // returned instead of throwing.
      BaseApplication.assertFail();
      return new PlaybackResult(new Row[0], 0);
    } else {
      // position doubles as the known total item count; a negative value means it is unknown and
      // triggers the probe.
      totalItems = sortOrder.position;
      // If the item count is unknown
      if (totalItems < 0) {
        // First do the probe and get the total item count
        PlaybackResult countResult = loadFromLibrary(deviceId, objectId, 0, 30, false, null,
            settings);
        if (countResult.isFailed()) {
          return countResult;
        }
        if (countResult.isStale()) {
          BaseApplication.assertFail();
          return countResult;
        }
        totalItems = countResult.getCount();
      }
      // Get the caller's callback, or generate a new one
      callback = sortOrder.callback;
      // A generator is created only when there is something to pick from. With a total of 0 and no
      // caller generator, indices run sequentially from index.
      if (callback == null && totalItems > 0) {
        callback = new SeededRandom.Generator(totalItems);
      }
    }

    // Fetch each requested item on its own and combine the results
    List<Row> items = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      PlaybackResult itemResult;
      // With a generator, index + i is ignored and each position comes from the generator instead.
      int requestedIndex = indexOrDefault(callback, index + i);
      // Passing null options means no sort criteria and no refresh, so browse history is left
      // intact.
      itemResult = browseSorted(deviceId, objectId, requestedIndex, 1, null, settings);

      if (itemResult.isFailed()) {
        return itemResult;
      }
      // The total only grows, taking the largest count any single browse reported.
      if (itemResult.getCount() > totalItems) {
        totalItems = itemResult.getCount();
      }

      // Add item to list
      Row[] rowResults = itemResult.getRows();
      // An index past the end yields no row and is skipped, so the result can hold fewer than
      // count rows.
      if (rowResults.length > 0 && rowResults[0] != null) {
        items.add(rowResults[0]);
      }
    }

    Row[] itemArray = new Row[items.size()];
    for (int i = 0; i < items.size(); i++) {
      itemArray[i] = items.get(i);
    }
    PlaybackResult combined = new PlaybackResult(itemArray, totalItems);
    // The generator, whether the caller's or a new one, is handed back with the result.
    combined.setListener(callback);
    return combined;
  }

  /**
   * Like {@link #browseItemsByIndex}, but fetches each item with a track search. Returns null if
   * the probe result for the total item count is stale.
   *
   * @param deviceId  DeviceId of server
   * @param objectId  Identifier for the container
   * @param index     Index of the first item to fetch.
   * @param count     Number of items to fetch.
   * @param sortOrder Search/sort options.
   * @return The result of the search operation, or null.
   * @throws UpnpDaoException
   */
  private PlaybackResult browseItemsByIndexWithCache(DeviceId deviceId, String objectId, int index,
      int count, QueryOptions sortOrder, LibrarySettings settings)
      throws UpnpDaoException {
    int totalItems;
    SeededRandom.Generator callback;
    if (sortOrder == null) {
      Logger2.error(LOG_TAG, "QueryOptions is null - returning nothing");
      BaseApplication.assertFail();
      return new PlaybackResult(new Row[0], 0);
    } else {
      totalItems = sortOrder.position;
      // If the item count is unknown
      if (totalItems < 0) {
        // First do the probe and get the total item count
        PlaybackResult countResult = browseDirectItems(deviceId, objectId, 0, 1,
            sortOrder, settings);
        if (countResult.isFailed()) {
          return countResult;
        }
        if (countResult.isStale()) {
          // Returning null rather than the stale result makes queueFromLibrary fall back to
          // browseRandomTracks.
          return null;
        }
        totalItems = countResult.getCount();
      }
      // Get the caller's callback, or generate a new one
      callback = sortOrder.callback;
      if (callback == null && totalItems > 0) {
        callback = new SeededRandom.Generator(totalItems);
      }
    }

    // Fetch each requested item on its own and combine the results
    List<Row> items = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      PlaybackResult itemResult;
      int requestedIndex = indexOrDefault(callback, index + i);
      itemResult = browseDirectItems(deviceId, objectId, requestedIndex, 1, sortOrder,
          settings);

      if (itemResult.isFailed()) {
        return itemResult;
      }
      if (itemResult.getCount() > totalItems) {
        totalItems = itemResult.getCount();
      }

      // Add item to list
      Row[] rowResults = itemResult.getRows();
      if (rowResults.length > 0 && rowResults[0] != null) {
        items.add(rowResults[0]);
      }
    }

    Row[] itemArray = new Row[items.size()];
    for (int i = 0; i < items.size(); i++) {
      itemArray[i] = items.get(i);
    }
    PlaybackResult combined = new PlaybackResult(itemArray, totalItems);
    combined.setListener(callback);
    return combined;
  }

  /**
   * Searches objectId for music tracks, using the sort criteria for the query options (if any).
   * The result is marked stale when the total match count is estimated.
   *
   * @param deviceId  DeviceId of server
   * @param objectId  Identifier of the container to search
   * @param sortOrder Search/sort options
   * @return a PlaybackResult with items fetched
   * @throws UpnpDaoException
   */
  private PlaybackResult browseDirectItems(DeviceId deviceId, String objectId, int index,
      int count, QueryOptions sortOrder, LibrarySettings settings)
      throws UpnpDaoException {
    Service service = getService(deviceId);
    MediaLibraryPath localRootPath = MediaLibraryPath.fromFullPath(objectId);

    // Ensure parent containers in path are browsed
    browseParentContainers(deviceId, service, localRootPath, null);

    // Filter to only return music tracks
    final String containerId = localRootPath.getName();
    // Restricting the search to music tracks and their subclasses keeps containers out of the
    // per-index results.
    final String filter = "upnp:class derivedfrom \"object.item.audioItem.musicTrack\"";

    // Adjust the filter, depending on the server and type of request
    String sortFilter = adjustFilter(deviceId, containerId, filter, sortOrder);
    SortCriterion[] sortCriteria = buildSortCriteria(deviceId, service, sortOrder, settings);

    // Fetch up to 500 items when the tracks are sorted locally by album
    int limitCount = isAlbumTrackQuery(sortOrder, settings) ? 500 : count;

    SearchAction browse = browseSearch(
        deviceId, service, containerId, sortFilter, "*", index,
        limitCount, sortCriteria);
    DidlContentList browseResult = browse.getResult();

    // The long total is narrowed to int here.
    int matchCount = (int) browse.getTotalMatches();
    PlaybackResult result = buildPlaybackResult(service.getDevice(), deviceId, objectId, browseResult,
        matchCount, null, sortOrder, settings);
    // The stale flag is set before the failure check, so a failed result carries it as well.
    result.setStale(browse.isTotalMatchesEstimated());
    if (result.isFailed()) {
      return result;
    }
    return result;
  }

  /**
   * Collects up to {@code count} items below objectId, descending into containers. When
   * doCount is set, five times as many items are collected, shuffled and cut down to count.
   */
  private PlaybackResult browseRandomTracks(DeviceId deviceId, String objectId, int count,
      boolean doCount, LibrarySettings settings)
      throws UpnpDaoException {
    int recursiveMultiplier = 5;
    // When doCount is set, five times the request is collected so the shuffle below has more to
    // pick from. For example, count 30 collects up to 150 rows and keeps 30.
    int max = doCount ? count * recursiveMultiplier : count;
    List<Row> rowList = new ArrayList<>();
    PlaybackResult browseResult = collectRandomTracks(deviceId, objectId, max, rowList, 0,
        doCount, settings);
    if (browseResult.isFailed()) {
      return browseResult;
    }
    if (doCount) {
      Collections.shuffle(rowList);
      int listCount = Math.min(rowList.size(), count);
      rowList = rowList.subList(0, listCount);
    }
    // The count here is the number of rows kept, not the total size of the library below objectId.
    PlaybackResult result = new PlaybackResult(rowList.toArray(new Row[rowList.size()]),
        rowList.size());
    result.setStale(browseResult.isStale());
    return result;
  }

  /**
   * Browses objectId recursively for the requested number of items, adding them to rowList and
   * skipping separator entries. Recursion stops past depth 5.
   * <p>
   * The returned result has no rows; it is marked stale when enough items were found, when
   * shuffling, or when a child result was stale.
   */
  private PlaybackResult collectRandomTracks(DeviceId deviceId, final String objectId, int count,
      List<Row> rowList, int depth, boolean shuffle, LibrarySettings settings)
      throws UpnpDaoException {
    // Levels 0 to 5 are browsed, six in all. Deeper containers yield an empty result that is
    // neither failed nor stale, so the caller simply keeps going.
    if (depth > 5) {
      return new PlaybackResult(new Row[0], 0);
    }
    boolean timedOut;
    // rowList is shared across the whole recursion, so this asks only for what is still missing.
    // For example, count 150 with 120 rows already collected requests 30, and once rowList is full
    // the request is 0.
    final int countToRequest = Math.max(0, count - rowList.size());
    PlaybackResult result = loadFromLibrary(deviceId, objectId, 0, countToRequest,
        false, null, settings);
    if (result.isFailed()) {
      return result;
    }
    Row[] rows;
    rows = result.getRows();
    if (shuffle) {
      if (countToRequest < result.getCount()) {
        // Get a random offset into the set.
        int randomLimit = result.getCount() - countToRequest;
        // nextInt(randomLimit + 1) yields 0..randomLimit inclusive, so the window stays inside the
        // total. For example, 100 items and a request of 30 give randomLimit 70, so the last
        // possible window is items 70-99. An offset of 0 reuses the first result instead of
        // browsing again.
        int randomOffset = new Random().nextInt(randomLimit + 1);
        if (randomOffset != 0) {
          // Query again for the original count at the random offset.
          result = loadFromLibrary(deviceId, objectId, randomOffset, countToRequest,
              false, null, settings);
          if (result.isFailed()) {
            return result;
          }
        }
      }
      // Shuffle the track list locally
      List<Row> rowsAsList = Arrays.asList(result.getRows());
      Collections.shuffle(rowsAsList);
      rows = rowsAsList.toArray(new Row[0]);

    }
    // Starting from the shuffle flag means every shuffled collection reports stale, even when no
    // row loop breaks early.
    timedOut = shuffle;
    // For each node in the list
    for (Row row : rows) {
      // This is checked before each row, not just once, because a recursive call for an earlier
      // container may have filled rowList.
      if (rowList.size() >= count) {
        // If enough tracks have been found, we're done
        timedOut = true;
        break;
      }
      MediaNode node = (MediaNode) row.getObject(0);
      if (node instanceof MediaItem) {
        Row queueRow = new Row(1);
        queueRow.setValue(0, node);
        rowList.add(row);
      } else if (node instanceof com.evdelin.upnp.medialibrary.items.ContainerEntry) {
        // If a container, descend recursively
        com.evdelin.upnp.medialibrary.items.ContainerEntry containerEntry = (com.evdelin.upnp.medialibrary.items.ContainerEntry) node;
        // Ignore separators
        if (isSeparatorEntry(deviceId, containerEntry)) {
          continue;
        }
        String containerId = containerEntry.buildMediaLibraryPath().getFullPath();
        PlaybackResult childResult = collectRandomTracks(deviceId, containerId, count,
            rowList, depth + 1, shuffle, settings);
        if (childResult.isFailed()) {
          return childResult;
        }
        if (childResult.isStale()) {
          timedOut = true;
        }
      } else {
        BaseApplication.assertFail();
      }
    }
    PlaybackResult finalResult = new PlaybackResult(new Row[0], 0);
    finalResult.setStale(timedOut);
    return finalResult;
  }


  /**
   * Browses and returns direct descendants for containerId, using the given filter and sort
   * criteria, and records the browse time for containerId if anything matched.
   */
  private BrowseAction browseDirectChildren(DeviceId deviceId, Service service, String containerId,
      String filter, int index, int count,
      boolean updateCache, SortCriterion... sortCriteria)
      throws ActionFailedException, ActionNotImplementedException {
    BrowseAction action = new BrowseAction(service, upnpService.getControlPoint());
    ActionException e = action.browse(containerId, BrowseFlag.DIRECT_CHILDREN,
        filter, index, count, updateCache, sortCriteria);
    if (e != null) {
      throw new ActionFailedException(e);
    }
    // History is recorded only when the server matched or returned something. An empty container
    // therefore stays stale and is browsed again on every access.
    if (action.getTotalMatches() > 0 || action.getNumberReturned() > 0) {
      if (DEBUG) {
        Logger2.verbose(LOG_TAG, "    saving browse history for container=" + containerId);
      }
      DeviceCapabilities state = getDeviceState(deviceId);
      // elapsedRealtime is monotonic and ignores wall-clock changes, so the 60-second expiry in
      // isBrowseStale cannot be skewed by a clock adjustment.
      state.lastUpdated.put(containerId, SystemClock.elapsedRealtime());
    }
    return action;
  }

  //endregion

  //region Search public methods: load(), queue(), enqueue()

  /**
   * Searches the search root for items whose title contains the query, or returns a footer entry
   * explaining why the search is not possible.
   */
  @Override
  public PlaybackResult load(DeviceId deviceId, String query,
      int index, int count) throws UpnpDaoException {
    Service service = getService(deviceId);
    DeviceCapabilities state = getDeviceState(deviceId);

    // Basic capabilities check
    if (!state.hasSearchCapabilities(upnpService, service)) {
      // The suffixes ".", " [1]" and " [2]" tell apart which check failed: search support, title
      // search, or search root.
      return footerFromResource(deviceId, R.string.zmp_no_search_results_search_not_supported,
          ".");
    }

    // Can search titles?
    if (!state.supportsTitleSearch(upnpService, service)) {
      return footerFromResource(deviceId, R.string.zmp_no_search_results_search_not_supported,
          " [1].");
    }

    // Has a search root container?
    final String containerId = getSearchPath(deviceId);
    if (containerId == null) {
      return footerFromResource(deviceId, R.string.zmp_no_search_results_search_not_supported,
          " [2].");
    }

    // Perform the search
    if (!isBrowseRequired(deviceId, service)) {
      return searchTitleItems(deviceId, containerId, query, index, count, false, null);
    }
    return null;
  }

  private PlaybackResult footerFromResource(DeviceId deviceId, int stringResourceId,
      String suffix) {
    String text = getContext().getString(stringResourceId);
    return footerWithText(deviceId, text, suffix);
  }

  private PlaybackResult footerWithText(DeviceId deviceId, String text, String suffix) {
    if (suffix != null) {
      text += suffix;
    }
    Album footer = new Album(deviceId, "", text);
    footer.setLabel(text);
    footer.setCategory(SectionMarker.MarkerType.SUBFOOTER);
    Row footerRow = new Row(1);
    footerRow.setValue(0, footer);
    Row[] fakeRows = new Row[]{footerRow};
    PlaybackResult footerResult = new PlaybackResult(fakeRows, fakeRows.length);
    // The footer result is marked cancelled and has a count of 1. Its single row is an Album with
    // an empty id that carries the message.
    footerResult.setCancelled(true);
    return footerResult;
  }

  private PlaybackResult searchTitleItems(DeviceId deviceId, final String containerId,
      String query, int index, int count, boolean isStale,
      QueryOptions sortOptions)
      throws UpnpDaoException {
    // Match on title only
    final String filter = String.format("dc:title contains \"%s\"", UpnpUtils.escapeQuotes
        (query));
    PlaybackResult itemResult = browseWithFilter(deviceId, containerId, filter, index, count,
        isStale, sortOptions);
    if (itemResult.isFailed()) {
      return itemResult;
    }
    // This tests the total match count, not the rows returned, and replaces an empty result with a
    // message footer.
    if (itemResult.getCount() == 0) {
      // Show zero matching items
      PlaybackResult zeroResults;
      Context context = getContext();
      String one = context.getString(R.string.zmp_items_tc).toLowerCase();
      String noneFound = context.getString(
          com.evdelin.media.R.string.zmp_no_matching_x_were_found, one);
      zeroResults = footerWithText(deviceId, noneFound, null);
      return zeroResults;
    }
    return itemResult;
  }

  /**
   * Searches for music tracks whose title contains the query.
   */
  @Override
  public PlaybackResult loadWithOptions(DeviceId deviceId, String query, int index,
      int count, boolean totalMatches, QueryOptions matchedParms)
      throws UpnpDaoException {
    final String containerId = getSearchPath(deviceId);
    if (containerId == null) {
      // This overload throws when there is no search root, whereas queue and enqueue return an
      // empty result.
      throw new UpnpDaoException("Search not supported");
    }

    // Only return music tracks whose title contains the query
    String filter = String.format(
        "upnp:class derivedfrom \"object.item.audioItem.musicTrack\" and dc:title contains \"%s\"",
        UpnpUtils.escapeQuotes(query));
    filter = adjustFilter(deviceId, containerId, filter, matchedParms);

    // Perform the search
    return browseWithFilter(deviceId, containerId, filter, index, count, totalMatches, matchedParms);
  }

  /**
   * Searches for albums whose artist or title contains the query.
   */
  @Override
  public PlaybackResult queue(DeviceId deviceId, String query, int index, int count,
      boolean totalMatches, QueryOptions matchedParms) throws UpnpDaoException {
    // Has search support?
    final String containerId = getSearchPath(deviceId);
    if (containerId == null) {
      return new PlaybackResult(new Row[0], 0);
    }

    // Filter to only return albums
    String filter = String.format(
        "(upnp:class = \"object.container.album.musicAlbum\" and (dc:creator contains \"%s\" or dc:title contains \"%s\"))",
        UpnpUtils.escapeQuotes(query), UpnpUtils.escapeQuotes(query));
    filter = adjustFilter(deviceId, containerId, filter, matchedParms);

    // Perform the search
    return browseWithFilter(deviceId, containerId, filter, index, count, totalMatches,
        matchedParms);

  }

  /**
   * Searches for artists whose name contains the query.
   */
  @Override
  public PlaybackResult enqueue(DeviceId deviceId, String query, int index,
      int count, boolean totalMatches, QueryOptions matchedParms) throws UpnpDaoException {
    final String containerId = getSearchPath(deviceId);
    if (containerId == null) {
      return new PlaybackResult(new Row[0], 0);
    }

    // Filter to only return artists
    String filter = String.format(
        "(upnp:class = \"object.container.person.musicArtist\" and dc:title contains \"%s\")",
        UpnpUtils.escapeQuotes(query));
    filter = adjustFilter(deviceId, containerId, filter, matchedParms);

    // Perform the search
    return browseWithFilter(deviceId, containerId, filter, index, count, totalMatches,
        matchedParms);
  }

  private String adjustFilter(DeviceId deviceId, String containerId, String filter, QueryOptions
      matchedParms) throws ActionFailedException, NoSuchServiceException, NoSuchDeviceException {
    DeviceCapabilities deviceState = getDeviceState(deviceId);
    // For server type 4, exclude references when searching from the root container
    if (deviceState.getServerType() == 4 && "0".equals(containerId)) {
      Service contentDirectory = getService(deviceId);
      if (deviceState.supportsSortCapabilities(
          upnpService, contentDirectory, "@refID")) {
        filter += " and @refID exists false";
      }
    }
    return filter;
  }

  /**
   * Searches below containerId using the specified search criteria and returns the matching
   * entries. The result is marked stale when the total match count is estimated.
   *
   * @param deviceId
   * @param containerId is the container id where the search should begin
   * @param filter      the search criteria
   * @param startIndex  specifies the starting index of the response set. min = 0
   * @param count       maximum number of records to return in response set. min = 0
   * @param sortOptions Optional search options, or null
   * @return a PlaybackResult with the entries found
   * @throws UpnpDaoException
   */
  private PlaybackResult browseWithFilter(DeviceId deviceId, String containerId,
      String filter, int startIndex, int count, boolean isStale, QueryOptions sortOptions)
      throws UpnpDaoException {
    Service service = getService(deviceId);
    MediaLibraryPath localRootPath = MediaLibraryPath.fromFullPath(containerId);

    // Ensure parent containers in path are browsed
    browseParentContainers(deviceId, service, localRootPath, null);

    // Perform the search on the child entries specified by the containerId
    String parentId = localRootPath.getName();
    SearchAction search = browseSearch(
        deviceId, service, parentId, filter, "*", startIndex, count);
    DidlContentList browseResult = search.getResult();

    String rawXml = search.getRawXml();
    PlaybackResult result = buildPlaybackResult(service.getDevice(), deviceId, containerId, browseResult,
        search.getTotalMatches(), rawXml, sortOptions, null);
    result.setStale(search.isTotalMatchesEstimated());
    return result;
  }

  private SearchAction browseSearch(DeviceId deviceId, Service service, String containerId,
      String filter, String resultFilter,
      int startIndex, int count, SortCriterion... sortBy)
      throws ActionNotImplementedException, ActionFailedException {
    SearchAction action = new SearchAction(service, upnpService.getControlPoint());
    // When no sort criteria are given, the varargs arrive as an empty array.
    ActionException e = action.search(containerId, filter, resultFilter, startIndex, count, sortBy);
    if (e != null) {
      throw new ActionFailedException(e);
    }
    if (action.getTotalMatches() > 0 || action.getNumberReturned() > 0) {
      if (DEBUG) {
        Logger2.verbose(LOG_TAG, "    saving browse history for container=" + containerId);
      }
      DeviceCapabilities state = getDeviceState(deviceId);
      state.lastUpdated.put(containerId, SystemClock.elapsedRealtime());
    }
    return action;
  }

  //endregion

  //region Browse helper methods: buildPlaybackResult(), browseParentContainers()

  /**
   * Generates a list of rows with each DIDLObject converted to a MediaNode, together with the
   * total number of matching items.
   *
   * @param parentId        ID of the parent container.
   * @param result          Result with the list of DIDL objects
   * @param noOfMatchesFull Total count of matches returned
   */
  private PlaybackResult buildPlaybackResult(Device device, DeviceId deviceId, String parentId,
      final DidlContentList result,
      final long noOfMatchesFull, String xml, QueryOptions sortOrder,
      LibrarySettings settings) {
    ContainerRefs refs = getDeviceUrls(device);
    List<DIDLObject> resultList = result.getObjects();
    Row[] rowResults = new Row[resultList.size()];

    // This local sort applies under the same condition as isAlbumTrackQuery, which is why those
    // queries fetch up to 500 items in one page.
    if (sortOrder != null && settings != null) {
      if (sortOrder.item instanceof SearchSummary && settings.sortOrder == 3) {
        // Sort music tracks first, by album, original track number and title
        Collections.sort(resultList, new Comparator() {
          @Override
          public int compare(Object lhs, Object rhs) {
            return compareTracks((DIDLObject) lhs, (DIDLObject) rhs);
          }

          public int compareTracks(DIDLObject object1, DIDLObject object2) {
            int result;
            if (object1 instanceof MusicTrack && object2 instanceof MusicTrack) {
              MusicTrack track1 = (MusicTrack) object1;
              MusicTrack track2 = (MusicTrack) object2;
              result = Strings.compareNullSafe(track1.getAlbum(), track2.getAlbum());
              if (result == 0) {
                result = NumberParser.compareNullable(track1.getOriginalTrackNumber(), track2.getOriginalTrackNumber());
                if (result == 0) {
                  result = Strings.compareNullSafe(object1.getTitle(), object2.getTitle());
                }
              }
            } else if (object1 instanceof MusicTrack) {
              result = -1;
            } else if (object2 instanceof MusicTrack) {
              result = 1;
            } else {
              result = 0;
            }
            return result;
          }
        });
      }
    }

    int index = 0;
    for (DIDLObject entry : resultList) {
      Row rowItem = new Row(1);
      MediaNode item = createMediaEntry(deviceId, parentId, entry, xml, refs, sortOrder);
      rowItem.setValue(0, item);
      rowResults[index++] = rowItem;
    }

    // The total match count is a long from the action and is narrowed to int here.
    return new PlaybackResult(rowResults, (int) noOfMatchesFull);
  }

  /**
   * Returns true if containerId has no browse history, or if its history is older than 60
   * seconds (in which case the history is removed).
   */
  private boolean isBrowseStale(DeviceId deviceId, String containerId) {
    boolean firstTime = false;
    DeviceCapabilities state = getDeviceState(deviceId);
    Long lastTime = state.lastUpdated.get(containerId);
    if (lastTime == null) {
      // Not yet browsed, so must browse.
      if (DEBUG) {
        Logger2.verbose(LOG_TAG, "    browseRequired because no browse history for container="
            + containerId);
      }
      firstTime = true;
    } else {
      // Integer division truncates. For example, 60999 ms gives 60 s and is still fresh, and
      // history first counts as expired at 61000 ms.
      long seconds = (SystemClock.elapsedRealtime() - lastTime) / 1000;
      if (seconds > 60) {
        if (DEBUG) {
          Logger2.verbose(LOG_TAG, "    browseRequired because browse history elapsed for "
              + "container=" + containerId);
        }
        firstTime = true;
        // Drop the expired history entry
        state.lastUpdated.remove(containerId);
      }
    }
    return firstTime;
  }

  /**
   * Browses the root and the parent containers of localRootPath whose browse history is missing
   * or expired. Failures are logged and ignored.
   */
  private void browseParentContainers(DeviceId deviceId, Service service,
      MediaLibraryPath localRootPath, QueryOptions sortOptions)
      throws ActionFailedException, ActionNotImplementedException {
    if (DEBUG) {
      Logger2.verbose(LOG_TAG, "Entered browseParentContainersForAccess");
    }
    // Refresh wipes the history for every container on this device, not just this path, so all
    // parents are browsed again.
    if (sortOptions != null && sortOptions.forceRefresh) {
      if (DEBUG) {
        Logger2.verbose(LOG_TAG, "  clearing browse history because of refresh param set");
      }
      DeviceCapabilities state = getDeviceState(deviceId);
      state.lastUpdated.clear();
    }
    String[] containerIds = localRootPath.getParentSegments();

    // Browse the root level first, unless the path starts with it
    if ((containerIds.length == 0)
        || (containerIds.length > 0 && !TextUtils.equals(containerIds[0], "0"))) {
      if (isBrowseStale(deviceId, "0")) {
        if (DEBUG) {
          Logger2.verbose(LOG_TAG, "  browsing parent container for access: id=0");
        }
        try {
          // Only 10 children are requested, and failures are swallowed so the caller's own action
          // still runs. A successful browse records history and suppresses repeats for 60 seconds.
          browseDirectChildren(deviceId, service, "0", "*",
              0, 10, false);
        } catch (Exception e) {
          Logger2.info(LOG_TAG, e,
              "Error thrown in browseParentContainersForAccess: " + e.toString());
        }
      }
    }
    // Browse all other containers
    for (String containerId : containerIds) {
      if (isBrowseStale(deviceId, containerId)) {
        if (DEBUG) {
          Logger2.verbose(LOG_TAG, "  browsing parent container for access: id=" + containerId);
        }
        try {
          browseDirectChildren(deviceId, service, containerId, "*",
              0, 10, false);
        } catch (Exception e) {
          if (DEBUG) {
            Logger2.info(LOG_TAG, "executeBrowseDirectChildrenAction failed in " +
                "browseParentContainersForAccess: " + e.toString());
          }
        }
      }
    }
    if (DEBUG) {
      Logger2.verbose(LOG_TAG, "Leaving browseParentContainersForAccess");
    }
  }

  //endregion

  //region Search-related helper methods

  public boolean isSearchable(DeviceId deviceId) throws UpnpDaoException {
    DeviceCapabilities state = getDeviceState(deviceId);
    return state.supportsClassSearch(upnpService, getService(deviceId));
  }

  private boolean isBrowseRequired(DeviceId deviceId, Service service)
      throws ActionFailedException {
    DeviceCapabilities state = getDeviceState(deviceId);
    return state.supportsClassSearch(upnpService, service);
  }

  @Override
  public String getCurrentUri(DeviceId deviceId) throws UpnpDaoException {
    return getCurrentUriFor(deviceId, getService(deviceId));
  }

  private String getCurrentUriFor(DeviceId deviceId, Service service)
      throws ActionFailedException {
    DeviceCapabilities state = getDeviceState(deviceId);
    return state.getSearchCapabilities(upnpService, service);
  }

  @Override
  public String getNextUri(DeviceId deviceId) throws UpnpDaoException {
    return getNextUriFor(deviceId, getService(deviceId));
  }

  private String getNextUriFor(DeviceId deviceId, Service service)
      throws ActionFailedException {
    DeviceCapabilities state = getDeviceState(deviceId);
    return state.getSortCapabilities(upnpService, service);
  }

  @Override
  public String getRenderedName(DeviceId deviceId) {
    DeviceCapabilities state = getDeviceState(deviceId);
    return state.getServerName();
  }

  @Override
  public String getDisplayName(DeviceId deviceId) {
    DeviceCapabilities state = getDeviceState(deviceId);
    return state.getModelDescription();
  }

  /**
   * Synchronized so that concurrent callers for the same device key share one DeviceCapabilities
   * instance. Entries are added but never removed from browseStates.
   */
  private DeviceCapabilities getDeviceState(DeviceId deviceId) {
    DeviceCapabilities state;
    synchronized (browseStates) {
      String key = deviceId.toString();
      state = browseStates.get(key);
      if (state == null) {
        state = new DeviceCapabilities(deviceId);
        browseStates.put(key, state);
      }
    }
    return state;
  }

  private MediaNode createMediaEntry(DeviceId deviceId, String parentId, DIDLObject entry,
      String rawXml, ContainerRefs refs, QueryOptions options) {
    BaseEntry media = null;
    MediaLibraryPath parentPath;
    // With an empty parentId, the entry's path is built from the entry alone, with no parent
    // segment.
    if (TextUtils.isEmpty(parentId)) {
      parentPath = new MediaLibraryPath(entry.getId());
    } else {
      parentPath = new MediaLibraryPath(parentId, entry.getId());
    }
    // Order matters here: in Cling, MusicArtist is a PersonContainer, and every branch above the
    // plain Container branch is itself a Container. Moving a general check above a specific one
    // would swallow the specific type. AudioItem is tested before Item for the same reason.
    if (entry instanceof MusicAlbum) {
      MusicAlbum album = (MusicAlbum) entry;
      media = new AlbumEntry(deviceId, album, parentPath, refs);
    } else if (entry instanceof MusicArtist) {
      MusicArtist artist = (MusicArtist) entry;
      media = new FolderEntry(deviceId, artist, parentPath, refs);
    } else if (entry instanceof PersonContainer) {
      PersonContainer person = (PersonContainer) entry;
      media = new com.evdelin.upnp.medialibrary.items.ContainerEntry(deviceId, person, parentPath, 5, refs);
    } else if (entry instanceof PlaylistContainer) {
      Container playlist = (Container) entry;
      media = new com.evdelin.upnp.medialibrary.items.ContainerEntry(deviceId, playlist, parentPath, 9, refs);
    } else if (entry instanceof MusicGenre) {
      Container genre = (Container) entry;
      media = new com.evdelin.upnp.medialibrary.items.ContainerEntry(deviceId, genre, parentPath, 6, refs);
    } else if (entry instanceof StorageFolder && isSearchSupported(deviceId)) {
      Container folder = (Container) entry;
      media = new com.evdelin.upnp.medialibrary.items.ContainerEntry(deviceId, folder, parentPath, 16, refs);
    } else if (entry instanceof Container) {
      Container container = (Container) entry;
      // A null title becomes "?????", which matches none of the label tests below, so such a
      // container keeps the default 1.
      String label = container.getTitle() == null ? "?????" : container.getTitle().toLowerCase();
      int skip = 1;
      ContainerEntry queryItem = options != null ? options.item : null;
      // The first matching label wins. For example, "album artists" contains "artist" and gets 5,
      // not 3, and "music albums" gets 3 because "album" is tested before "music". A four-digit
      // label such as "1999" gets 14 only when the query item count is 13; otherwise it falls
      // through to the default 1.
      if (queryItem != null && queryItem.getEntityType() == 13
          && (label.matches("^\\d{4}$") || label.contains("unknown"))) {
        skip = 14;
      } else if (label.contains("playlists")) {
        skip = 10;
      } else if (label.contains("folder")) {
        skip = 1;
      } else if (label.contains("artist") || label.contains("composer") || label.contains("conductor")) {
        skip = 5;
      } else if (label.contains("album")) {
        skip = 3;
      } else if (label.contains("music") || label.contains("items")) {
        skip = 8;
      } else if (label.contains("genre")) {
        skip = 7;
      } else if (label.startsWith("date") || label.startsWith("year")) {
        skip = 13;
      }
      media = new com.evdelin.upnp.medialibrary.items.ContainerEntry(deviceId, container, parentPath, skip, refs);
    } else if (entry instanceof AudioItem) {
      AudioItem audio = (AudioItem) entry;
      Res res = getAudioRes(audio);
      media = new AudioTrackItem(deviceId, audio, parentPath, res, refs);
    } else if (entry instanceof Item) {
      media = new ItemEntry(deviceId, (Item) entry, parentPath, 101, refs);
    }
    if (media != null) {
      // The raw XML is attached only in debug builds.
      if (BaseApplication.isDebugBuild()) {
        media.setDescription(rawXml);
      }
      return media;
    } else {
      BaseApplication.assertFail();
      // Unrecognized DIDL types still yield a non-null node, so row building never stores null.
      return new MediaContainer(deviceId, "", 101, "?"); // Non-null, empty
    }
  }

  private Res getAudioRes(AudioItem entry) {
    // jUPnP 2.5.2's getFirstResource() answers null for a non-empty list.
    return entry.getResources().isEmpty() ? null : entry.getResources().get(0);
  }

  @Override
  public PlaybackResult playQueue(DeviceId deviceId) throws UpnpDaoException {
    PlaybackResult result = new PlaybackResult(new Row[0], 0);
    Service service = getService(deviceId);
    DeviceCapabilities state = getDeviceState(deviceId);
    // These calls run for their effect on the device state; their results are discarded.
    state.getSearchCapabilities(upnpService, service);
    state.getSortCapabilities(upnpService, service);
    state.clearTracks();
    ContainerEntry item = state.getTracks(this);
    BrowseSource source = RendererManager.getRendererByDescriptor(deviceId);
    if (source instanceof UpnpMediaLibrary) {
      UpnpMediaLibrary library = (UpnpMediaLibrary) source;
      library.setServerInfo(item);
      library.setSearchable(isSearchable(deviceId));
      library.setActive(true);
      library.setRequestedProperties(state.loadSortCapabilities(getUpnpService(), service));
    } else {
      BaseApplication.assertFail();
    }
    // The result is always empty; the outcome is applied to the UpnpMediaLibrary as a side effect.
    return result;
  }


  ContainerEntry findContainerInLibrary(MediaLibrary rootCollection, String libraryPath)
      throws UpnpDaoException {
    MediaLibrary.Section section = rootCollection.findSection(libraryPath);
    if (section == null || section.getRootPath() == null) {
      return null;
    }
    MediaLibraryPath rootPath = section.getRootPath();
    ContainerEntry entry = getDeviceState(rootCollection.getRootCollection())
        .getContainer(this, rootPath.getFullPath());
    return entry;
  }

  /**
   * The search root is the secondary path of the device's tracks entry. It is null when there is
   * no such entry, and an entry of another type throws.
   */
  private String getSearchPath(DeviceId deviceId) throws UpnpDaoException {
    final String containerId;
    DeviceCapabilities state = getDeviceState(deviceId);
    ContainerEntry item = state.getTracks(this);
    if (item == null) {
      return null;
    }
    if (item instanceof com.evdelin.upnp.medialibrary.items.ContainerEntry) {
      containerId = ((com.evdelin.upnp.medialibrary.items.ContainerEntry) item).buildMediaLibraryPath().getFullPath();
    } else {
      throw new UpnpDaoException("Internal error (437)");
    }
    return containerId;
  }

  //endregion

  //region Utility methods

  private int indexOrDefault(SeededRandom.Generator callback, int defaultIndex) {
    // Without a generator, indices are taken sequentially.
    if (callback == null) {
      return defaultIndex;
    }
    return callback.next();
  }

  /**
   * A device that is not a RemoteDevice yields empty refs. If an exception is thrown partway, the
   * URLs already resolved are still returned.
   */
  private ContainerRefs getDeviceUrls(Device device) {
    URL primaryUrl = null;
    URL secondaryUrl = null;
    try {
      if (device instanceof RemoteDevice) {
        RemoteDevice remotedevice = (RemoteDevice) device;
        RemoteDeviceIdentity identity = (RemoteDeviceIdentity) remotedevice.getIdentity();
        if (identity != null) {
          URL url = identity.getDescriptorURL();
          primaryUrl = url != null ? remotedevice.normalizeURI(url.toURI()) : null;
          if (remotedevice.getDetails() != null && remotedevice.getDetails().getPresentationURI() != null) {
            secondaryUrl = remotedevice.normalizeURI(remotedevice.getDetails().getPresentationURI());
          }
        }
      }
    } catch (Exception e) {
      BaseApplication.assertFail();
    }
    return createDeviceUrls(primaryUrl, secondaryUrl);
  }

  /**
   * Only the host and port of each URL are kept.
   */
  private static ContainerRefs createDeviceUrls(URL primaryUrl, URL secondaryUrl) {
    ContainerRefs refs = new ContainerRefs();
    if (primaryUrl != null) {
      refs.primary = UriUtils.getHostPort(primaryUrl);
    }
    if (secondaryUrl != null) {
      refs.secondary = UriUtils.getHostPort(secondaryUrl);
    }
    return refs;
  }

  /**
   * Returns the URLs of the device, or empty refs if the device is not found.
   */
  @Override
  public ContainerRefs getMediaLibrary(DeviceId id) {
    ContainerRefs urls;
    try {
      Device device = discoverDevice(id);
      urls = getDeviceUrls(device);
    } catch (NoSuchDeviceException e) {
      urls = new ContainerRefs();
    }
    return urls;
  }

  @Override
  protected void onDeviceMissing(DeviceId deviceId) {
    // Only the browse history is cleared; the device's state object stays in browseStates. The
    // next access browses the parent containers again.
    super.onDeviceMissing(deviceId);
    if (DEBUG) {
      Logger2.verbose(LOG_TAG, "  clearing browse history because device may have gone offline");
    }
    DeviceCapabilities state = getDeviceState(deviceId);
    state.lastUpdated.clear();

  }

  private boolean isSearchSupported(DeviceId deviceId) {
    switch (getDeviceState(deviceId).getServerType()) {
      case 1:
      case 2:
      case 3:
        return true;
    }
    return false;
  }

  private boolean isSeparatorEntry(DeviceId deviceId, com.evdelin.upnp.medialibrary.items.ContainerEntry entry) {
    // Separators are recognized only on server type 5, by the "#--" label prefix.
    // collectRandomTracks skips them without descending.
    if (getDeviceState(deviceId).getServerType() == 5) {
      return entry.getLabel().startsWith("#--");
    }
    return false;
  }

  //endregion
}
