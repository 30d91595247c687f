/*
 * Serves a cloud-backed list of radio stations: the two fixed root containers (favourites with
 * internal id "3", my stations with "2") and any nested container are read by fetching a protobuf
 * list from the server and turning each entry into a ContainerEntryImpl or AudioEntryImpl. Writes
 * (adding, deleting, editing or rating a station) need a signed-in, non-anonymous user; each sends
 * a protobuf body, parses a ZooterResponse and lets checkResponse turn a non-zero status into a
 * LoadException. After a successful write, cached pages are dropped, refresh broadcasts with codes
 * 20 or 21 go out and registered StationListeners are called. Static entry points look up the
 * registered instance through RendererManager and run the network work on a background thread or
 * in a StationTaskRunner the caller starts.
 */
package com.evdelin.genre;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import okhttp3.ResponseBody;

import com.evdelin.app.BaseApplication;
import com.evdelin.cache.query.QuerySource;
import com.evdelin.feedback.FeedbackReceiver;
import com.evdelin.media.FormatDetector;
import com.evdelin.http.NetworkUtils2;
import com.evdelin.http.UriEntry;
import com.evdelin.http.UriUtils;
import com.evdelin.browse.BrowseSource;
import com.evdelin.browse.ApiHttpClient;
import com.evdelin.accounts.AuthManager;
import com.evdelin.accounts.RendererManager;
import com.evdelin.fake.MediaStoreProvider;
import com.evdelin.h.loaders.EntryCursorBase;
import com.evdelin.media.model.AudioEntry;
import com.evdelin.media.model.ContainerEntry;
import com.evdelin.media.model.DeviceId;
import com.evdelin.media.model.MediaItem;
import com.evdelin.media.model.MediaNode;
import com.evdelin.media.model.Track;
import com.evdelin.media.model2.AudioEntryImpl;
import com.evdelin.media.model2.AudioTrack;
import com.evdelin.media.model2.ContainerEntryImpl;
import com.evdelin.media.model2.ServiceId;
import com.evdelin.media.proto.ZooterApi;
import com.evdelin.provider.search.InternetRadioProvider;
import com.evdelin.shoutcast.ShoutcastProvider;
import com.evdelin.sources.UnimplementedSource;
import com.evdelin.util.CallbackAsyncTask;
import com.evdelin.util.CallbackAsyncTask.TaskResult;
import com.evdelin.util.LoadException;
import com.evdelin.util2.AppSignature;
import com.evdelin.util2.Callbacks;
import com.evdelin.util2.Holders;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.NumberParser;
import com.evdelin.util2.Strings;
import com.evdelin.util2.ThreadUtils;
import com.google.protobuf.StringValue;
import com.google.firebase.auth.FirebaseUser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registered under zooterSource. The static helpers below find the live instance through
 * RendererManager instead of keeping a reference, so they return early when a different source is
 * registered under that id.
 */
public class ZooterRadioProvider extends UnimplementedSource {
  private static final String logTag = Logger2.tagFor(ZooterRadioProvider.class);
  /**
   * Prefix of the internal id of each favourites item; internal ids have the form "<group>:<id>"
   * built by buildInternalId, and isStationOfType tests this prefix.
   */
  static final String KEY_FAV = "F";
  /**
   * Entry type that fetchStations maps to a ContainerEntry; any other type becomes an AudioEntry.
   */
  static final String KEY_CONTAINER = "C";
  /**
   * Group prefix and "cat" query value for the my-stations list, paired with refresh code 21 in
   * refreshByKey.
   */
  static final String KEY_MY_STATIONS = "M";
  /**
   * isFavouritesStation and isMyStations compare with != against this object, so only entries
   * built with this exact instance match.
   */
  public static final DeviceId zooterSource = ServiceId.of("ZTR", "1");
  /**
   * Internal ids of the two root containers; browse and updateStation branch on them and send "/"
   * as the path for both.
   */
  private static final String FAV_STATION = "3";
  private static final String MY_STATIONS = "2";
  /**
   * Used as a concurrent set; iterating keySet tolerates listeners being added or removed from
   * other threads during a notification loop.
   */
  private final ConcurrentHashMap<StationListener, Boolean> listeners = new ConcurrentHashMap<>(2);

  /**
   * A null lookup result casts to null; a renderer of another type makes the cast throw
   * ClassCastException.
   */
  public static ZooterRadioProvider getInstance() {
    return (ZooterRadioProvider) RendererManager.getRendererByDescriptor(zooterSource);
  }

  /**
   * Every callback has an empty body, so a subclass overrides only the events it needs.
   */
  public static class StationListener {
    /**
     * Receives the same info and update array that were passed to updateTrack, after the server
     * accepted them.
     */
    public void onTrackUpdated(AudioEntry entry, BitrateTable.StationInfo stationInfo, BitrateTable.StationUpdate ... stationUpdates) {}
    public void onTrackAdded(AudioEntry entry) {}
    public void onChanged() {}
    public void onCleared() {}
  }

  public void addListener(final StationListener listener) {
    // The listener is a map key, so registering it twice keeps a single entry and a single
    // callback per event.
    listeners.put(listener, true);
  }

  public void removeListener(final StationListener listener) {
    listeners.remove(listener);
  }

  @Override
  public String getDisplayName() {
    throw new IllegalStateException();
  }

  public static ContainerEntry favouritesStation() {
    // Builds a new container on each call; class 20 is the same code sent in the favourites
    // refresh broadcasts.
    return new ContainerEntryImpl(zooterSource, FAV_STATION, 20, "NOTUSED: Favourites");
  }

  public static ContainerEntry myStationsStation() {
    return new ContainerEntryImpl(zooterSource, MY_STATIONS, 21, "NOTUSED: My Stations");
  }

  public ZooterRadioProvider(Context context) {
    super(zooterSource, "Zooter", "Zooter Radio");
  }

  public void loadFavourites() {
    ContainerEntry containerEntry = favouritesStation();
    // Goes through the overridden loadWithCache, so a clean favourites load also refreshes
    // StationCache and calls onChanged on listeners.
    loadWithCache(containerEntry, null);
  }

  public void loadMyStations() {
    ContainerEntry containerEntry = myStationsStation();
    loadWithCache(containerEntry, null);
  }

  /**
   * Calls onChanged on each listener; used after a favourites reload and after a station change.
   */
  private void notifyListenersCleared() {
    for (StationListener listener : listeners.keySet()) {
      listener.onChanged();
    }
  }

  private void notifyListenersTrackAdded(AudioEntry entry) {
    for (StationListener listener : listeners.keySet()) {
      listener.onTrackAdded(entry);
    }
  }

  private void notifyListenersTrackUpdated(AudioEntry entry, BitrateTable.StationInfo stationInfo, BitrateTable.StationUpdate ... stationUpdates) {
    for (StationListener listener : listeners.keySet()) {
      listener.onTrackUpdated(entry, stationInfo, stationUpdates);
    }
  }

  /**
   * Calls onCleared on each listener; used only when the whole cache is cleared.
   */
  private void notifyListenersRefreshed() {
    for (StationListener listener : listeners.keySet()) {
      listener.onCleared();
    }
  }

  /**
   * Does nothing when no provider of this type is registered; clears the whole source cache and
   * tells listeners through onCleared, but sends no broadcast.
   */
  public static void clearFavouritesCache() {
    BrowseSource renderer = RendererManager.getRendererByDescriptor(zooterSource);
    if (renderer instanceof ZooterRadioProvider == false) {
      return;
    }

    renderer.clearCache();
    final ZooterRadioProvider zooterRadioProvider = (ZooterRadioProvider)renderer;
    zooterRadioProvider.notifyListenersRefreshed();
  }

  /**
   * Unlike clearFavouritesCache, this sends refresh broadcasts for both roots but calls no
   * listener.
   */
  public static void clearAllCaches2() {
    BrowseSource renderer = RendererManager.getRendererByDescriptor(zooterSource);
    if (renderer instanceof ZooterRadioProvider == false) {
      return;
    }

    renderer.clearCache();
    BroadcastHelper.sendRefreshBroadcast(20);
    BroadcastHelper.sendRefreshBroadcast(21);
  }

  /**
   * Picks the first resource with a positive byte size, e.g. sizes [0, 5, 3] give the second
   * track; returns null when there are no resources or none has a positive size.
   */
  public static Track primaryTrackOf(AudioEntry node) {
    CopyOnWriteArrayList<Track> tracks = node.getResources();
    Track track = null;
    if (tracks != null) {
      for (Track t : tracks) {
        if (t.getByteSize() > 0) {
          track = t;
          break;
        }
      }
    }
    return track;
  }

  @Override
  public QuerySource.LoadResult browse(ContainerEntry parentEntry, int startPosition, int maxSize, boolean forX, BrowseSource.QueryOptions options) {
    List<MediaNode> composerList = new ArrayList<>();
    try {
      // Any exception here, including a null internal id, is turned into a LoadResult carrying
      // only the exception message.
      final String stationId = parentEntry.getInternalId();
      if (stationId.equals(FAV_STATION)) {
        composerList.addAll(fetchFavourites());
      } else if (stationId.equals(MY_STATIONS)) {
        composerList.addAll(fetchMyStations());
      } else {
        // Nested containers have ids of the form "<group>:<id>", which fetchContainer splits into
        // the query values.
        composerList.addAll(fetchContainer(parentEntry));
      }
    } catch (Exception ex) {
      return new QuerySource.LoadResult(ex.getMessage());
    }
    return combineItemList(composerList.size(), composerList);
  }

  @Override
  public boolean hasOverflowMenu() {
    return false;
  }

  /**
   * When the favourites container comes back without an error, the station cache is refreshed
   * from it and the listeners are told that the stations changed.
   */
  @Override
  public EntryCursorBase loadWithCache(ContainerEntry entry, BrowseSource.QueryOptions options) {
    EntryCursorBase entries = super.loadWithCache(entry, options);
    boolean isFav = TextUtils.equals(entry.getInternalId(), FAV_STATION);
    if (isFav && entries.hasState() == false) {
      // The cache is refreshed before listeners are told, so a listener that reads StationCache in
      // onChanged sees the new entries.
      StationCache.refresh(entries);
      notifyListenersCleared();
    }
    return entries;
  }

  @Override
  public String getUriPath(UriEntry uriEntry, final Holders.ObjectHolder uriHolder) {
    if(uriEntry.isEnabled()) {
      BaseApplication.assertFail();
      return uriEntry.getUri().getAuthority();
    }

    String host = uriEntry.getUri().getAuthority();
    String uriHost;
    if(host != null && host.startsWith("localhost:")) {
      uriHost = "localhost:" + MediaStoreProvider.localPort;
    } else {
      uriHost = host;
    }
    return uriHost;
  }

  /**
   * Sends a partial station edit: only fields that carry a value are set, so a zero genre, null
   * name, IGNORE formats or zero bitrate leave the server values as they are.
   */
  private void sendTrackUpdate(AudioEntry entry, final BitrateTable.StationInfo info, final BitrateTable.StationUpdate ... updates) throws LoadException {
    // The entry subtitle is used as the station id and becomes the last path segment of the
    // request.
    String sid = entry.getSubtitle();
    if (Strings.isNullOrEmpty(sid)) {
      throw new IllegalStateException("zero station id");
    }

    final FirebaseUser fbUser = AuthManager.getCurrentUser();
    // Anonymous accounts are rejected just like a missing user.
    if (fbUser == null || fbUser.isAnonymous()) {
      throw new LoadException("Not signed in");
    }

    ZooterApi.ZooterStation.Builder stationBuilder = ZooterApi.ZooterStation.newBuilder();
    stationBuilder.setId(sid);
    if (info.genreId != 0) {
      stationBuilder.setGenreId(info.genreId);
    }
    if (info.name != null) {
      stationBuilder.setName(info.name);
    }
    // The StringValue wrapper lets an empty string be sent on purpose: replace with no image sends
    // "" to clear the image, while a null image without replace sends no wrapper at all.
    if (info.imageUri != null || info.replace) {
      String text = info.imageUri == null ? "" : info.imageUri.toString();
      stationBuilder.setImage(StringValue.newBuilder().setValue(text).build());
    }

    for (BitrateTable.StationUpdate update : updates) {
      ZooterApi.ZooterItem.Builder itemBuilder = ZooterApi.ZooterItem.newBuilder();
      if (update.uri != null) {
        itemBuilder.setUrl(update.uri.toString());
      }
      // Only replace codec fields if it's explicitly required
      if (update.containerType != FormatDetector.FileFormat.IGNORE) {
        // Formats travel as enum ordinals and are read back with fromIndex in audioOf, so
        // reordering the enum constants changes what the server stores.
        itemBuilder.setFormat(update.containerType.ordinal());
      }
      if (update.codecType != FormatDetector.FileFormat.IGNORE) {
        itemBuilder.setCodecFormat(update.codecType.ordinal());
      }
      if (update.codecKind != FormatDetector.Codec.IGNORE) {
        itemBuilder.setCodec(update.codecKind.ordinal());
      }
      if (update.bitrate != 0) {
        itemBuilder.setBitrate(update.bitrate);
      }
      stationBuilder.addItem(itemBuilder.build());
    }
    ResponseBody response = ApiHttpClient.put(fbUser, ApiUriBuilder.createBuilder()
                    .appendPath(AppSignature.getInstance().decodeStrings(ApiUriBuilder.fourthEncoded + NumberParser.payloadD))
                    .appendPath("" + sid)
                    .build(),
            "application/octet-stream", stationBuilder.build().toByteArray()
    );
    ZooterApi.ZooterResponse zooterResponse;
    try {
      // Parse failures become a LoadException whose message has API hosts masked.
      zooterResponse = ZooterApi.ZooterResponse.parseFrom(response.byteStream());
    } catch (IOException ex) {
      throw new LoadException("Parse error: " + NetworkUtils2.maskApiHosts(ex.getMessage()), ex);
    }
    checkResponse(zooterResponse);
  }

  /**
   * Runs only after the server accepted the edit; drops cached pages of both roots and broadcasts
   * both codes, since the edited station may appear in either list, then calls onTrackUpdated.
   */
  private void refreshTrackUpdate(final AudioEntry entry, BitrateTable.StationInfo info, BitrateTable.StationUpdate ... updates) {
    removeCachedEntries(myStationsStation());
    BroadcastHelper.sendRefreshBroadcast(21);
    removeCachedEntries(favouritesStation());
    BroadcastHelper.sendRefreshBroadcast(20);
    notifyListenersTrackUpdated(entry, info, updates);
  }

  /**
   * Edits in place the first AudioEntryImpl in the list whose subtitle (station id) equals that of
   * entry, and returns true once one was found; entries of other classes are skipped and false
   * means no match.
   */
  public static boolean applyTrackUpdate(List<AudioEntry> entries, AudioEntry entry, BitrateTable.StationInfo info, BitrateTable.StationUpdate ... stationUpdates) {
    boolean done = false;
    for (AudioEntry existingEntry : entries) {
      if (existingEntry instanceof AudioEntryImpl == false) {
        continue;
      }
      if (TextUtils.equals(existingEntry.getSubtitle(), entry.getSubtitle())) {
        AudioEntryImpl entryImpl = (AudioEntryImpl)existingEntry;
        // An empty name and a zero genre are ignored, so they never erase existing values.
        if (TextUtils.isEmpty(info.name) == false) {
          entryImpl.setTitle2(info.name);
        }
        if (info.genreId != 0) {
          entryImpl.setSortKey(info.genreId);
        }
        if (info.imageUri != null) {
          // Large and small art share one UriEntry; the remote small art is only touched when the
          // image is cleared below.
          UriEntry uriEntry = new UriEntry(info.imageUri, true);
          entryImpl.setArtLargeUri(uriEntry);
          entryImpl.setArtSmallUri(uriEntry);
        } else if (info.replace) {
          entryImpl.setArtLargeUri((UriEntry)null);
          entryImpl.setArtSmallUri((UriEntry)null);
          entryImpl.setArtRemoteSmallUri((UriEntry)null);
        }

        // Exactly one stream update is applied; any other count trips assertFail, yet the entry is
        // still refreshed and true is returned.
        if (stationUpdates.length == 1) {
          BitrateTable.StationUpdate update = stationUpdates[0];
          Track track = primaryTrackOf(entryImpl);
          if (track instanceof AudioTrack) {
            AudioTrack audioTrack = (AudioTrack)track;
            boolean resourceChanged = false;
            if (update.uri != null) {
              // Compares string forms so that an equal URI held in a different object does not
              // count as a change.
              if (TextUtils.equals(update.uri.toString(), track.getUriEntry().getUri().toString()) == false) {
                audioTrack.setUri(new UriEntry(update.uri, true));
                resourceChanged = true;
              }
            }
            if (update.mimeType != null) {
              audioTrack.setLabel(update.mimeType);
            }
            // The update's container type maps to the decode status and its codec type to the
            // container status, the same pairing used by buildStation and audioOf, so the sides
            // stay consistent.
            if (update.containerType != FormatDetector.FileFormat.IGNORE && update.containerType != track.getDecodeStatus()) {
              audioTrack.setDecodeStatus(update.containerType);
              resourceChanged = true;
            }
            if (update.codecType != FormatDetector.FileFormat.IGNORE && update.codecType != track.getContainerStatus()) {
              audioTrack.setContainerStatus(update.codecType);
              resourceChanged = true;
            }
            if (update.codecKind != FormatDetector.Codec.IGNORE && update.codecKind != track.getEncoding()) {
              audioTrack.setEncoding(update.codecKind);
              resourceChanged = true;
            }
            // A negative current bitrate is treated as -2 and a negative new bitrate as 0, which
            // means no change; e.g. current -1 and update 128000 set 128000, while update -5
            // leaves the track alone.
            int curBitrate = track.getBitrate();
            if (curBitrate < 0) {
              curBitrate = -2;
            }
            int newBitrate = update.bitrate;
            if (newBitrate < 0) {
              newBitrate = 0;
            }
            if (newBitrate != 0 && newBitrate != curBitrate) {
              track.setBitrate(newBitrate);
              resourceChanged = true;
            }
            // On any change the entry's children become a list holding only this track and its
            // resolve status is reset to NONE, so the stream is resolved again from the new
            // values.
            if (resourceChanged) {
              CopyOnWriteArrayList<Track> affected = new CopyOnWriteArrayList<>();
              affected.add(track);
              entryImpl.setChildren(affected);
              entryImpl.updateResource(null, MediaItem.ResolveStatus.NONE, null, null);
            }
          } else {
            BaseApplication.assertFail();
          }
        } else {
          BaseApplication.assertFail();
        }
        // Refreshes the entry passed in, not the list element that was edited.
        entry.refresh();
        done = true;
        break;
      }
    }
    return done;
  }

  /**
   * Returns a runner that has not been started; the caller must call execute. Null is returned
   * when the node is not an AudioEntry or no provider of this type is registered.
   */
  public static StationTaskRunner updateTrack(final MediaNode node, final BitrateTable.StationInfo info, final BitrateTable.StationUpdate ... updates) {
    if (node instanceof AudioEntry == false) {
      BaseApplication.assertFail();
      return null;
    }
    BrowseSource renderer = RendererManager.getRendererByDescriptor(zooterSource);
    if (renderer instanceof ZooterRadioProvider == false) {
      BaseApplication.assertFail();
      return null;
    }
    final ZooterRadioProvider zooterRadioProvider = (ZooterRadioProvider)renderer;

    final StationTask task = new StationTask() {
      @Override
      public TaskResult call() throws Exception {
        return runUpdate();
      }

      public TaskResult runUpdate()  {
        TaskResult result;
        try {
          // Local refresh only follows a successful send, because sendTrackUpdate throws before it
          // on any failure.
          zooterRadioProvider.sendTrackUpdate((AudioEntry) node, info, updates);
          zooterRadioProvider.refreshTrackUpdate((AudioEntry) node, info, updates);
          result = TaskResult.success();
        } catch (LoadException ex) {
          logError("Error updating station", ex);
          // Only LoadException is turned into a failure result here; other exceptions reach
          // StationTaskRunner.runTask.
          result = TaskResult.failure("Error updating station: " + ex.getMessage());
        }
        return result;
      }
    };
    return new ZooterRadioProvider.StationTaskRunner(task);
  }

  /**
   * Creates a station in the list named by sourceCode. For a cloud favourites entry whose id
   * already starts with "F", the id is rewritten from the server object id, e.g. object id "abc"
   * gives "F:abc", so a later delete addresses the server record.
   */
  public void pushStationUpdate(AudioEntry entry, String sourceCode) throws LoadException {
    final FirebaseUser fbUser = AuthManager.getCurrentUser();
    if (fbUser == null || fbUser.isAnonymous()) {
      throw new LoadException("Not signed in");
    }
    // Only builds the request entry; the network call is the POST that follows.
    final ZooterApi.ZooterEntry zooterEntry = sendStationUpdate(entry, sourceCode);
    ResponseBody response = ApiHttpClient.post(fbUser, ApiUriBuilder.createBuilder()
                    .appendPath(AppSignature.getInstance().decodeStrings(ApiUriBuilder.thirdEncoded + NumberParser.payloadC))
                    .appendPath(fbUser.getUid())
                    .appendPath(AppSignature.getInstance().decodeStrings(ApiUriBuilder.secondEncoded + NumberParser.payloadB))
                    .build(),
            "application/octet-stream", zooterEntry.toByteArray()
    );
    ZooterApi.ZooterResponse zooterResponse;
    try {
      zooterResponse = ZooterApi.ZooterResponse.parseFrom(response.byteStream());
    } catch (IOException ex) {
      throw new LoadException("Failed to parse response from server - " + NetworkUtils2.maskApiHosts(ex.getMessage()), ex);
    }
    // Throws for any non-zero status, so the id rewrite below runs only after the server accepted
    // the station.
    checkResponse(zooterResponse);
    if (zooterResponse.getStatus() == 0) {
      if (entry.getDeviceId().isCloud() && KEY_FAV.equals(sourceCode)) {
        if (entry.getInternalId().startsWith(KEY_FAV)) {
          String objId = zooterResponse.getObjectId();
          if (!Strings.isNullOrEmpty(objId) && entry instanceof AudioEntryImpl) {
            ((AudioEntryImpl) entry).setInternalId(buildInternalId(sourceCode, objId));
          }
        }
      }
    }
  }

  /**
   * Only cloud entries are accepted. For a favourites entry it finds the list element with the
   * same unique id and hands playback preparation to the source named by its description code ("S"
   * or "D", the codes buildStation writes for system and browse devices), returning false; another
   * code trips assertFail and returns true.
   */
  public static boolean applyTrackUpdateAll(List<AudioEntry> entries, AudioEntry addTrack) {
    if (addTrack.getDeviceId().isCloud() == false) {
      BaseApplication.assertFail();
      return false;
    }

    if (isStationOfType(addTrack, KEY_FAV)) {
      for (AudioEntry existingEntry : entries) {
        if (existingEntry.getUniqueId().equals(addTrack.getUniqueId()) == false) {
          continue;
        }
        String addCode = existingEntry.getDescription2();
        if (TextUtils.equals(addCode, "S")) {
          ShoutcastProvider.prepareForPlayback(addTrack);
          return false;
        }
        if (TextUtils.equals(addCode, "D")) {
          InternetRadioProvider.configureDownload(addTrack);
          return false;
        }
        BaseApplication.assertFail();
        return true;
      }
    } else if (isStationOfType(addTrack, KEY_MY_STATIONS)) {
      for (AudioEntry existingEntry : entries) {
        if (existingEntry.getDeviceId().isCloud() && TextUtils.equals(existingEntry.getSubtitle(), addTrack.getSubtitle())) {
          return true;
        }
      }
    } else {
      BaseApplication.assertFail();
    }
    // Also reached when a favourites entry has no list element with the same unique id.
    return false;
  }

  /**
   * For a LoadException the message is appended and its cause is described instead; e.g.
   * LoadException("Not signed in") with no cause logs "msg: Not signed in, ". Other exceptions add
   * the class name and masked message.
   */
  private static void logError(String message, Throwable ex) {
    String tx = message + ": ";
    if (ex instanceof LoadException) {
      tx += ex.getMessage() + ", ";
      ex = ex.getCause();
    }
    if (ex != null) {
      tx +=  ex.getClass().getName() + ", ";
      tx += NetworkUtils2.maskApiHosts(ex.getMessage());
    }
    Logger2.error(logTag, tx);
  }

  /**
   * Logs status, message and object id on every call, including success, then returns for status
   * 0. Otherwise it throws with the masked server message, or "server code=3" for status 3 with an
   * empty message.
   */
  private static void checkResponse(ZooterApi.ZooterResponse zooterResponse) throws LoadException {
    Logger2.error(logTag, "response code=" + zooterResponse.getStatus());
    Logger2.error(logTag, "response message=" + NetworkUtils2.maskApiHosts(zooterResponse.getMessage()));
    Logger2.error(logTag, "response objId=" + zooterResponse.getObjectId());
    String message;
    if (zooterResponse.getStatus() == 0) {
      return;
    }
    message = zooterResponse.getMessage();
    if (TextUtils.isEmpty(message)) {
      message = "server code=" + zooterResponse.getStatus();
    } else {
      message = NetworkUtils2.maskApiHosts(message);
    }
    throw new LoadException(message);
  }

  public static void addToFavourites(MediaNode node) {
    createStationInBackground(node, KEY_FAV);
  }

  /**
   * doFind true lets a track from another source be mapped to its favourites record before
   * deleting.
   */
  public static void removeFromFavourites(MediaNode node) {
    deleteNode(node, true);
  }

  /**
   * The parent is not used; the node is deleted as given, without a StationCache lookup.
   */
  public static void removeItem(ContainerEntry parent, MediaNode node) {
    deleteNode(node, false);
  }

  /**
   * Null nodes are ignored. The delete runs on a background thread; a deleted AudioEntry triggers
   * onTrackChanged, a deleted ContainerEntry triggers notifyRefreshForStation, and a null result
   * (nothing found or not a cloud node) trips assertFail. LoadException messages go to
   * FeedbackReceiver.
   */
  private static void deleteNode(final MediaNode node, final boolean doFind) {
    if (node == null) {
      return;
    }
    BrowseSource renderer = RendererManager.getRendererByDescriptor(zooterSource);
    if (renderer instanceof ZooterRadioProvider == false) {
      BaseApplication.assertFail();
      return;
    }
    final ZooterRadioProvider zooterRadioProvider = (ZooterRadioProvider)renderer;
    ThreadUtils.executeBackground(new Runnable() {
      @Override
      public void run() {
        try {
          MediaNode result = zooterRadioProvider.removeNode(node, doFind);
          if (result instanceof AudioEntry) {
            zooterRadioProvider.onTrackChanged((AudioEntry)result);
          } else if (result instanceof ContainerEntry) {
            zooterRadioProvider.notifyRefreshForStation((ContainerEntry)result);
          } else {
            BaseApplication.assertFail();
          }
        } catch (LoadException ex) {
          FeedbackReceiver.progress(BaseApplication.getAppContext(), "MSML:324", "Error deleting station: " + ex.getMessage());
        }
      }
    });
  }

  /**
   * When doFind is set and the node is not already a cloud favourite, the matching favourites
   * entry from StationCache is deleted instead, and null is returned if none exists. The node
   * actually deleted is returned so the caller can choose what to refresh.
   */
  public MediaNode removeNode(MediaNode node, boolean doFind) throws LoadException {
    final FirebaseUser fbUser = AuthManager.getCurrentUser();
    if (fbUser == null || fbUser.isAnonymous()) {
      throw new LoadException("Not signed in");
    }
    MediaNode finalNode = null;
    if (node instanceof AudioEntry && doFind && (!node.getDeviceId().isCloud() || !isStationOfType(node, KEY_FAV))) {
      // Look up the matching favourites entry in the station cache.
      finalNode = StationCache.find((AudioEntry)node);
      if (finalNode == null) {
        Logger2.error(logTag, "Could not find FAV entity for track: " + node.getUniqueId());
        return null;
      }
    }
    if (finalNode != null) {
      node = finalNode;
    }

    // Only cloud nodes have a server record; the part of the internal id after the colon is the
    // server station id.
    if (node.getDeviceId().isCloud() == false) {
      BaseApplication.assertFail();
      return null;
    }
    String stationId = extractStationId(node.getInternalId());

    ResponseBody response = ApiHttpClient.delete(fbUser, ApiUriBuilder.createBuilder()
                    .appendPath(AppSignature.getInstance().decodeStrings(ApiUriBuilder.thirdEncoded + NumberParser.payloadC))
                    .appendPath(fbUser.getUid())
                    .appendPath(AppSignature.getInstance().decodeStrings(ApiUriBuilder.secondEncoded + NumberParser.payloadB))
                    .appendPath(stationId)
                    .build());

    ZooterApi.ZooterResponse zooterResponse;
    try {
      zooterResponse = ZooterApi.ZooterResponse.parseFrom(response.byteStream());
    } catch (IOException ex) {
      throw new LoadException("Failed to parse response from server - " + NetworkUtils2.maskApiHosts(ex.getMessage()), ex);
    }
    checkResponse(zooterResponse);
    return node;
  }

  public static boolean isCached(AudioEntry candidate) {
    final boolean result = StationCache.contains(candidate);
    return result;
  }

  /**
   * Classifies the entry by id prefix, removes it from StationCache if present, then calls
   * onTrackAdded and onChanged. Favourites are refreshed when the entry is a favourite or was
   * cached, since StationCache is filled from the favourites list; my stations is refreshed for
   * "M" ids.
   */
  void onTrackChanged(final AudioEntry newEntry) {
    boolean isFav = isStationOfType(newEntry, KEY_FAV);
    boolean isMy = false;
    if (!isFav) {
      isMy = isStationOfType(newEntry, KEY_MY_STATIONS);
    }
    boolean isCached = StationCache.contains(newEntry);

    if (isCached) {
      StationCache.removeStation(newEntry);
    }

    notifyListenersTrackAdded(newEntry);
    notifyListenersCleared();
    if (isFav || isCached) {
      removeCachedEntries(favouritesStation());
    }
    if (isMy) {
      removeCachedEntries(myStationsStation());
    }

    if (isFav || isCached) {
      BroadcastHelper.sendRefreshBroadcast(20);
    }
    if (isMy) {
      BroadcastHelper.sendRefreshBroadcast(21);
    }
  }

  /**
   * Requires both the exact zooterSource instance and the favourites root id "3".
   */
  public static boolean isFavouritesStation(ContainerEntry entry) {
    if (entry.getDeviceId() != zooterSource) {
      return false;
    }
    String sid = entry.getInternalId();
    if (TextUtils.equals(sid, FAV_STATION) == false) {
      return false;
    }
    return true;
  }

  /**
   * Requires both the exact zooterSource instance and the my-stations root id "2".
   */
  public static boolean isMyStations(ContainerEntry entry) {
    if (entry.getDeviceId() != zooterSource) {
      return false;
    }
    String sid = entry.getInternalId();
    if (TextUtils.equals(sid, MY_STATIONS) == false) {
      return false;
    }
    return true;
  }

  /**
   * Sends a container entry with type "M" and mode "C"; a root container is sent with path "/",
   * any other with the part of its internal id after the colon.
   */
  public void updateStation(ContainerEntry containerEntry, String sourceCode) throws LoadException {
    final FirebaseUser fbUser = AuthManager.getCurrentUser();
    if (fbUser == null || fbUser.isAnonymous()) {
      throw new LoadException("Not signed in");
    }
    String stationId;
    String title = containerEntry.getInternalId();
    if (title.equals(FAV_STATION) || title.equals(MY_STATIONS)) {
      stationId = "/";
    } else {
      stationId = extractStationId(title);
    }

    ZooterApi.ZooterEntry.Builder entryBuilder = ZooterApi.ZooterEntry.newBuilder();
    entryBuilder.setType("M");
    entryBuilder.setPath(stationId);
    entryBuilder.setMode("C");

    ResponseBody response = ApiHttpClient.post(fbUser, ApiUriBuilder.createBuilder()
                    .appendPath(AppSignature.getInstance().decodeStrings(ApiUriBuilder.thirdEncoded + NumberParser.payloadC))
                    .appendPath(fbUser.getUid())
                    .appendPath(AppSignature.getInstance().decodeStrings(ApiUriBuilder.secondEncoded + NumberParser.payloadB))
                    .build(),
            "application/octet-stream", entryBuilder.build().toByteArray()
    );
    ZooterApi.ZooterResponse zooterResponse;
    try {
      zooterResponse = ZooterApi.ZooterResponse.parseFrom(response.byteStream());
    } catch (IOException ex) {
      throw new LoadException("Parse error: " + NetworkUtils2.maskApiHosts(ex.getMessage()), ex);
    }
    checkResponse(zooterResponse);
  }

  /**
   * Chooses the broadcast from the id prefix; the root ids "3" and "2" start with neither "F" nor
   * "M", so they send nothing.
   */
  void notifyRefreshForStation(ContainerEntry containerEntry) {
    if (isStationOfType(containerEntry, KEY_FAV)) {
      BroadcastHelper.sendRefreshBroadcast(20);
    } else if (isStationOfType(containerEntry, KEY_MY_STATIONS)) {
      BroadcastHelper.sendRefreshBroadcast(21);
    }
  }

  /**
   * Drops the cached pages of the container before broadcasting; an unknown code trips assertFail
   * and broadcasts code 0.
   */
  private void refreshByKey(ContainerEntry entry, String sourceCode) {
    removeCachedEntries(entry);
    int notifyKey;
    switch (sourceCode) {
    case KEY_FAV:
      notifyKey = 20;
      break;
    case KEY_MY_STATIONS:
      notifyKey = 21;
      break;
    default:
      BaseApplication.assertFail();
      notifyKey = 0;
      break;
    }
    BroadcastHelper.sendRefreshBroadcast(notifyKey);
  }

  /**
   * Any code other than "F" or "M" throws IllegalStateException, which the callers' catch blocks
   * report as a failed create.
   */
  private ContainerEntry containerFor(final String sourceCode) {
    if (KEY_FAV.equals(sourceCode)) {
      return favouritesStation();
    }
    if (!KEY_MY_STATIONS.equals(sourceCode)) {
      throw new IllegalStateException();
    }
    return myStationsStation();
  }

  /**
   * Same flow as createStationInBackground, but returns an unstarted runner so the caller gets the
   * result through execute's callback; null when the node is not an AudioEntry or no provider is
   * registered.
   */
  public static StationTaskRunner tryAddToStation(final MediaNode node, final String sourceCode) {
    if (node instanceof AudioEntry == false) {
      BaseApplication.assertFail();
      return null;
    }
    BrowseSource renderer = RendererManager.getRendererByDescriptor(zooterSource);
    if (renderer instanceof ZooterRadioProvider == false) {
      BaseApplication.assertFail();
      return null;
    }
    final ZooterRadioProvider zooterRadioProvider = (ZooterRadioProvider)renderer;

    final StationTask task = new StationTask() {
      @Override
      public TaskResult call() throws Exception {
        return runCreate();
      }

      public TaskResult runCreate() {
        TaskResult result;
        try {
          zooterRadioProvider.pushStationUpdate((AudioEntry)node, sourceCode);
          ContainerEntry containerEntry = zooterRadioProvider.containerFor(sourceCode);
          zooterRadioProvider.refreshByKey(containerEntry, sourceCode);
          result = TaskResult.success();
        } catch (Exception ex) {
          // Only LoadException messages reach the user text; other errors give the bare "Error
          // creating station".
          String loadExceptionMessage = ex instanceof LoadException ? ": " + ex.getMessage() : "";
          logError("Error creating station", ex);
          result = TaskResult.failure("Error creating station" + loadExceptionMessage);
        }
        return result;
      }
    };
    return new StationTaskRunner(task);
  }

  /**
   * Prefix test on the internal id, e.g. "F:12" is of type "F"; a null internal id throws
   * NullPointerException.
   */
  public static boolean isStationOfType(MediaNode entry, String key) {
    String title = entry.getInternalId();
    return title.startsWith(key);
  }

  @Override
  public boolean canMove(MediaNode adapterSource, MediaNode adapterItem, int flags) {
    if (adapterItem.getDeviceId().isCloud() == false) {
      BaseApplication.assertFail();
      return false;
    }
    if (adapterItem instanceof AudioEntry == false) {
      return false;
    }
    try {
      String title = extractSourceCode(adapterItem.getInternalId());
      if (KEY_FAV.equals(title)) {
        return false;
      }
    } catch (Exception ex) {
      Logger2.error(logTag, ex.toString());
      return false;
    }
    return true;
  }

  @Override
  public boolean canEdit(MediaNode node) {
    return isStationOfType(node, KEY_MY_STATIONS);
  }

  @Override
  public boolean isDeletable(MediaNode node) {
    return true;
  }

  @Override
  public boolean isDownloadable(MediaNode node) {
    return false;
  }

  @Override
  public boolean isRemovable(MediaNode node) {
    return false;
  }

  @Override
  public boolean requiresLogin() {
    return true;
  }

  /**
   * Runs one StationTask on the shared thread pool and reports its TaskResult to the callback set
   * in execute.
   */
  public static class StationTaskRunner extends CallbackAsyncTask<StationTask, Void, TaskResult> {

    final StationTask task;

    public void execute(Callbacks.ErrorCallback callback) {
      // The listener is set before the task is queued, so a fast result cannot arrive without it.
      setListener(callback);
      executeOnExecutor(THREAD_POOL_EXECUTOR, task);
    }

    @Override
    protected TaskResult doInBackground(StationTask[] params) {
      return runTask(params);
    }

    protected final TaskResult runTask(StationTask... params) {
      TaskResult result;
      try {
        // Only the first task is run; execute always passes the single stored task.
        result = params[0].call();
      } catch (Exception ex) {
        logError("ZML[273]", ex);
        // Any exception escaping call becomes a result with code 4 and the exception text.
        result = new TaskResult(4, ex.toString());
      }
      return result;
    }

    public StationTaskRunner(StationTask task) {
      this.task = task;
    }
  }

  interface StationTask extends Callable<TaskResult> {}

  /**
   * Splits "<group>:<id>" and keeps the id, e.g. "F:abc" gives "abc". "F:a:b" has three parts and
   * "F:" splits to one part because split drops trailing empty strings, so both throw "Invalid
   * internalId".
   */
  private String extractStationId(String internalId) throws LoadException {
    // internal ids have the form "<group>:<id>"
    String[] parts = internalId.split(":");
    if (parts.length != 2) {
      throw new LoadException("Invalid internalId");
    }
    String stationId = parts[1];
    if (Strings.isNullOrEmpty(stationId)) {
      throw new LoadException("Invalid internalId [2]");
    }
    return stationId;
  }

  /**
   * Keeps the group, e.g. "M:7" gives "M"; ":7" splits to an empty first part and throws "Invalid
   * internalId [2]".
   */
  private String extractSourceCode(String internalId) throws LoadException {
    // internal ids have the form "<group>:<id>"
    String[] parts = internalId.split(":");
    if (parts.length != 2) {
      throw new LoadException("Invalid internalId");
    }
    String stationId = parts[0];
    if (Strings.isNullOrEmpty(stationId)) {
      throw new LoadException("Invalid internalId [2]");
    }
    return stationId;
  }

  /**
   * Builds, without any network call, the request entry: the station proto with type sourceCode,
   * path "/" and mode "S".
   */
  private ZooterApi.ZooterEntry sendStationUpdate(AudioEntry node, String sourceCode) throws LoadException {
    final ZooterApi.ZooterStation stationProto = buildStation(node);

    ZooterApi.ZooterEntry.Builder entryBuilder = ZooterApi.ZooterEntry.newBuilder();
    entryBuilder.setStation(stationProto);
    entryBuilder.setType(sourceCode);
    entryBuilder.setPath("/");
    entryBuilder.setMode("S");
    return entryBuilder.build();
  }

  /**
   * Describes the node's primary stream and metadata as a station proto; LoadException is thrown
   * when no track has a positive byte size.
   */
  private ZooterApi.ZooterStation buildStation(AudioEntry node) throws LoadException {
    Track track = primaryTrackOf(node);
    if (track == null) {
      throw new LoadException("No stream to add???");
    }

    ZooterApi.ZooterStation.Builder stationBuilder = ZooterApi.ZooterStation.newBuilder();
    ZooterApi.ZooterItem.Builder itemBuilder = ZooterApi.ZooterItem.newBuilder();
    itemBuilder.setUrl(track.getUriEntry().getUri().toString());
    itemBuilder.setFormat(track.getDecodeStatus().ordinal());
    itemBuilder.setCodecFormat(track.getContainerStatus().ordinal());
    itemBuilder.setCodec(track.getEncoding().ordinal());
    if (track.getBitrate() > 0) {
      itemBuilder.setBitrate(track.getBitrate());
    } else {
      // bitrate not known
      itemBuilder.setBitrate(-2);
    }
    stationBuilder.addItem(itemBuilder.build());
    // The station name is taken from the node's getTitle().
    stationBuilder.setName(node.getTitle());

    String descCode;
    String composer;
    String type;
    // System and browse devices send code "S" or "D" with mode "O" and must carry a composer;
    // other devices send their stored description code with mode "U". An empty code throws
    // IllegalStateException.
    if (node.getDeviceId().isSystem()) {
      descCode = "S";
      composer = node.getComposer();
      if (TextUtils.isEmpty(composer)) {
        throw new IllegalStateException("ZML[381]");
      }
      type = "O";
    } else if (node.getDeviceId().isBrowse()) {
      descCode = "D";
      composer = node.getComposer();
      if (TextUtils.isEmpty(composer)) {
        throw new IllegalStateException("ZML[381]");
      }
      type = "O";
    } else {
      descCode = node.getDescription2();
      composer = node.getComposer();
      type = "U";
    }
    if (TextUtils.isEmpty(descCode)) {
      throw new IllegalStateException("ZML[390]");
    }
    stationBuilder.setType(descCode);
    if (composer != null) {
      stationBuilder.setSubtitle(composer);
    }
    final String stationId = node.getSubtitle();
    if (stationId != null) {
      stationBuilder.setId(stationId);
    }
    stationBuilder.setMode(type);
    // The genre id is stored in the entry sort key, as audioOf and applyTrackUpdate also do.
    stationBuilder.setGenreId(node.getSortKey());
    UriEntry artUri = node.getArtLargeUri();
    if (artUri != null) {
      stationBuilder.setImage(StringValue.newBuilder().setValue(artUri.getUri().toString()).build());
    }
    return stationBuilder.build();
  }

  /**
   * PUTs the full station proto to a path that ends with the node's description code, composer,
   * "rating" and the rating value.
   */
  private void sendRatingUpdate(AudioEntryImpl node, final int rating) throws LoadException {
    final FirebaseUser fbUser = AuthManager.getCurrentUser();
    if (fbUser == null || fbUser.isAnonymous()) {
      throw new LoadException("Not signed in");
    }

    final ZooterApi.ZooterStation stationProto = buildStation(node);

    ResponseBody response = ApiHttpClient.put(fbUser, ApiUriBuilder.createBuilder()
                    .appendPath(AppSignature.getInstance().decodeStrings(ApiUriBuilder.thirdEncoded + NumberParser.payloadC))
                    .appendPath(fbUser.getUid())
                    .appendPath(AppSignature.getInstance().decodeStrings(ApiUriBuilder.fourthEncoded + NumberParser.payloadD))
                    .appendPath(node.getDescription2())
                    .appendPath(node.getComposer())
                    .appendPath("rating")
                    .appendPath("" + rating)
                    .build(),
            "application/octet-stream", stationProto.toByteArray()
    );
    ZooterApi.ZooterResponse zooterResponse;
    try {
      zooterResponse = ZooterApi.ZooterResponse.parseFrom(response.byteStream());
    } catch (IOException ex) {
      throw new LoadException("Failed to parse response from server - " + NetworkUtils2.maskApiHosts(ex.getMessage()), ex);
    }
    checkResponse(zooterResponse);
  }

  /**
   * Runs the create on a background thread and refreshes the target list on success; failures are
   * logged and shown through FeedbackReceiver, worded as "Error adding to favorites" for the "F"
   * list.
   */
  public static void createStationInBackground(final MediaNode node, final String sourceCode) {
    if (node instanceof AudioEntry == false) {
      BaseApplication.assertFail();
      return;
    }
    BrowseSource renderer = RendererManager.getRendererByDescriptor(zooterSource);
    if (renderer instanceof ZooterRadioProvider == false) {
      BaseApplication.assertFail();
      return;
    }
    final ZooterRadioProvider zooterRadioProvider = (ZooterRadioProvider)renderer;

    ThreadUtils.executeBackground(new Runnable() {
      @Override
      public void run() {
        try {
          zooterRadioProvider.pushStationUpdate((AudioEntry)node, sourceCode);
          ContainerEntry containerEntry = zooterRadioProvider.containerFor(sourceCode);
          zooterRadioProvider.refreshByKey(containerEntry, sourceCode);
        } catch (Exception ex) {
          String baseMessage = "Error creating station";
          if (KEY_FAV.equals(sourceCode)) {
            baseMessage = "Error adding to favorites";
          }
          String loadExceptionMessage = ex instanceof LoadException ? ": " + ex.getMessage() : "";
          logError(baseMessage, ex);
          FeedbackReceiver.progress(BaseApplication.getAppContext(), "ZML:1", baseMessage + loadExceptionMessage);
        }
      }
    });
  }

  /**
   * Only LoadException is caught; its message is shown through FeedbackReceiver.
   */
  public static void updateStationInBackground(final ContainerEntry containerEntry, final String sourceCode) {
    BrowseSource renderer = RendererManager.getRendererByDescriptor(zooterSource);
    if (renderer instanceof ZooterRadioProvider == false) {
      BaseApplication.assertFail();
      return;
    }
    final ZooterRadioProvider zooterRadioProvider = (ZooterRadioProvider)renderer;

    ThreadUtils.executeBackground(new Runnable() {
      @Override
      public void run() {
        try {
          zooterRadioProvider.updateStation(containerEntry, sourceCode);
        } catch (LoadException ex) {
          FeedbackReceiver.progress(BaseApplication.getAppContext(), "sdfjls", ex.getMessage());
        }
      }
    });
  }

  /**
   * Any failure, including errors thrown by buildStation, is logged and shown to the user.
   */
  public static void updateRating(final AudioEntryImpl node, final int rating) {
    BrowseSource renderer = RendererManager.getRendererByDescriptor(zooterSource);
    if (renderer instanceof ZooterRadioProvider == false) {
      BaseApplication.assertFail();
      return;
    }
    final ZooterRadioProvider zooterRadioProvider = (ZooterRadioProvider)renderer;

    ThreadUtils.executeBackground(new Runnable() {
      @Override
      public void run() {
        try {
          zooterRadioProvider.sendRatingUpdate(node, rating);
        } catch (Exception ex) {
          String loadExceptionMessage = ex instanceof LoadException ? ": " + ex.getMessage() : "";
          logError("Error updating rating on server", ex);
          FeedbackReceiver.progress(BaseApplication.getAppContext(), "ZML:1", "Error updating rating on server" + loadExceptionMessage);
        }
      }
    });
  }

  private List<MediaNode> fetchFavourites() throws Exception {
    List<MediaNode> response = fetchStations("/", KEY_FAV);
    return response;
  }

  private List<MediaNode> fetchMyStations() throws Exception {
    List<MediaNode> response = fetchStations("/", KEY_MY_STATIONS);
    return response;
  }

  private List<MediaNode> fetchContainer(ContainerEntry parentEntry) throws Exception {
    // For a nested container the id after the colon is sent as "cid" and the group before it as
    // "cat".
    List<MediaNode> response = fetchStations(extractStationId(parentEntry.getInternalId()), extractSourceCode(parentEntry.getInternalId()));
    return response;
  }

  @Override
  public boolean supportsPaging() {
    return false;
  }

  /**
   * Lists one container from the server. With no user an empty list is returned, while anonymous
   * users still query, unlike the write calls.
   */
  private List<MediaNode> fetchStations(String stationId, String mode) throws Exception {
    try {
      List<MediaNode> result = new ArrayList<>();

      final FirebaseUser fbUser = AuthManager.getCurrentUser();
      if (fbUser == null) {
        return Collections.emptyList();
      }
      ResponseBody response = ApiHttpClient.get(fbUser, ApiUriBuilder.createBuilder()
                      .appendPath(AppSignature.getInstance().decodeStrings(ApiUriBuilder.thirdEncoded + NumberParser.payloadC))
                      .appendPath(fbUser.getUid())
                      .appendPath(AppSignature.getInstance().decodeStrings(ApiUriBuilder.secondEncoded + NumberParser.payloadB))
                      .appendQueryParameter("cid", stationId)
                      .appendQueryParameter("cat", mode)
                      .build()
      );

      final ZooterApi.ZooterList list;
      try {
        list = ZooterApi.ZooterList.parseFrom(response.byteStream());
      } finally {
        // The response body is closed even when parsing fails.
        response.close();
      }
      final ZooterApi.ZooterResponse zooterResponse = list.getResponse();

      // checkResponse throws for a non-zero status; the LoadException is rethrown below as "Error:
      // " plus its message.
      if (zooterResponse.getStatus() != 0) {
        checkResponse(zooterResponse);
      }

      final int size = list.getEntryCount();
      for (int i = 0; i < size; ++i) {
        final ZooterApi.ZooterEntry entry = list.getEntry(i);
        ContainerEntry containerEntry;
        AudioEntry audioEntry;
        // Entries whose builder returns null are skipped, so the result can be shorter than the
        // server list.
        if (KEY_CONTAINER.equals(entry.getType())) {
          containerEntry = containerOf(entry);
          if (containerEntry == null) {
            continue;
          }
          result.add(containerEntry);
        } else {
          audioEntry = audioOf(entry);
          if (audioEntry == null) {
            continue;
          }
          result.add(audioEntry);
        }
      }
      return result;
    } catch (LoadException ex) {
      logError("getTracksFromStationViews", ex);
      throw new Exception("Error: " + ex.getMessage());
    } catch (Exception ex) {
      // Any other failure, such as an entry with no stream item, makes the whole list fail with
      // the generic "Unexpected error".
      logError("getTracksFromStationViews", ex);
      throw new Exception("Unexpected error");
    }
  }

  /**
   * Builds a nested container whose id and title are both "<group>:<id>"; group "F" gets class 20
   * and any other group class 21.
   */
  private ContainerEntry containerOf(ZooterApi.ZooterEntry entry) {
    if (entry == null) {
      BaseApplication.assertFail();
      return null;
    }
    String title = buildInternalId(entry.getGroup(), entry.getId());
    final int upnpClass = KEY_FAV.equals(entry.getGroup()) ? 20 : 21;
    ContainerEntry result = new ContainerEntryImpl(zooterSource, title, upnpClass, title);
    return result;
  }

  /**
   * Turns a station entry into a playable AudioEntryImpl from its first stream item; an item URL
   * that does not parse drops the entry by returning null.
   */
  private AudioEntry audioOf(ZooterApi.ZooterEntry entry) {
    if (entry == null) {
      BaseApplication.assertFail();
      return null;
    }
    ZooterApi.ZooterStation station = entry.getStation();
    if (station == null) {
      BaseApplication.assertFail();
      return null;
    }
    String internalId = buildInternalId(entry.getGroup(), entry.getId());
    final AudioEntryImpl song;
    if (station.getName() == null) {
      BaseApplication.assertFail();
      return null;
    } else {
      String tn = station.getName();
      if (Strings.isNullOrEmpty(tn)) {
        // An empty station name is shown as "UNKNOWN".
        tn = "UNKNOWN";
      }
      CopyOnWriteArrayList<Track> tracks = new CopyOnWriteArrayList<>();
      FormatDetector.FileFormat containerFormat;
      FormatDetector.FileFormat decodeFormat;
      FormatDetector.Codec codec;
      int bitrate;
      // A station with no stream items throws instead of being skipped.
      if (station.getItemCount() < 1) {
        throw new IllegalStateException("ZML[641]");
      }
      ZooterApi.ZooterItem item0 = station.getItem(0);
      Uri uri = UriUtils.parseUri(item0.getUrl());
      if (uri != null) {
        containerFormat = FormatDetector.FileFormat.fromIndex(item0.getFormat());
        decodeFormat = FormatDetector.FileFormat.fromIndex(item0.getCodecFormat());
        codec = FormatDetector.Codec.fromIndex(item0.getCodec());
        bitrate = item0.getBitrate();
      } else {
        return null;
      }

      final String mime;
      // Playlist containers take their own MIME type, other streams the decode format's type; when
      // that is null the track uses "audio/unknown".
      if (containerFormat.isPlaylist()) {
        mime = containerFormat.getMimeType();
      } else {
        mime = decodeFormat.getMimeType();
      }

      AudioTrack track = new AudioTrack(new UriEntry(uri, true), mime != null ? mime : "audio/unknown");
      track.setByteSize(item0.getByteSize());
      // A zero byte size would stop primaryTrackOf from picking this track.
      if (track.getByteSize() == 0) {
        BaseApplication.assertFail();
      }
      track.setDecodeStatus(containerFormat);
      track.setContainerStatus(decodeFormat);
      track.setEncoding(codec);
      // Bitrates under 1000 are not stored on the track and not shown in the summary.
      if (bitrate >= 1000) {
        track.setBitrate(bitrate);
      }
      tracks.add(track);

      String summary;
      {
        String codecValue;
        if (codec == FormatDetector.Codec.AAC) {
          codecValue = "AAC";
        } else {
          codecValue = decodeFormat.isPlayable() ? decodeFormat.name() : null;
        }
        // Integer division, e.g. 96500 gives "96kbps"; with codec AAC the summary reads "AAC
        // 96kbps" followed by the genre name, and empty parts are left out.
        String bitrateValue = (bitrate < 1000) ? null : ((bitrate/1000) + "kbps");
        int genreCode = station.getGenreId();
        String genreValue = Genre.nameForCode(genreCode);
        genreValue = genreValue == null ? "" : genreValue;
        summary = Strings.joinNonEmpty(" ", codecValue, bitrateValue, genreValue);
      }
      song = new AudioEntryImpl(zooterSource, internalId, tn);
      // The summary goes to setSubtitle, while the station id goes to setSubtitle2 below.
      song.setSubtitle(summary);
      song.setChildren(tracks);
      song.setExplicit(true);
      song.setSortKey(station.getGenreId());

      String description = station.getType();
      if (!TextUtils.isEmpty(description)) {
        song.setDescription2(description);
      }

      String composer = station.getSubtitle();
      if (!TextUtils.isEmpty(composer)) {
        song.setComposer2(composer);
      }

      // An empty station id leaves the subtitle unset.
      String stationId = "" + station.getId();
      if (!TextUtils.isEmpty(stationId)) {
        song.setSubtitle2(stationId);
      }

      // An image wrapper with an empty value, as sent when art is cleared, leaves the entry
      // without art.
      StringValue image = station.getImage();
      if (image != null) {
        Uri artUri;
        String surl = image.getValue();
        if (!TextUtils.isEmpty(surl)) {
          artUri = UriUtils.parseUri(surl);
          if (artUri != null) {
            UriEntry uriEntry = new UriEntry(artUri, true);
            song.setArtSmallUri(uriEntry);
            song.setArtLargeUri(uriEntry);
          }
        }
      }
    }

    return song;
  }

  /**
   * Joins group and id, e.g. ("F", "abc") gives "F:abc"; an empty group trips assertFail and uses
   * "X".
   */
  private String buildInternalId(String sourceCode, String id) {
    if (TextUtils.isEmpty(sourceCode)) {
      BaseApplication.assertFail();
      sourceCode = "X";
    }
    return sourceCode + ":" + id;
  }

  /**
   * Builds a local station with an empty internal id and one track. The byte size of 1 lets
   * primaryTrackOf pick the track, and description code "C" is set on the entry.
   */
  public static AudioEntryImpl newStation(String title, int genreId, Uri uri, String mimeType, FormatDetector.FileFormat containerFormat,
      FormatDetector.FileFormat decodeFormat, FormatDetector.Codec codec, int bitrate) {
    AudioEntryImpl station = new AudioEntryImpl(zooterSource, "", title);
    CopyOnWriteArrayList<Track> tracks = new CopyOnWriteArrayList<>();
    UriEntry uriEntry = new UriEntry(uri, true);
    AudioTrack track = new AudioTrack(uriEntry, mimeType);
    track.setByteSize(1L);
    track.setDecodeStatus(containerFormat);
    track.setContainerStatus(decodeFormat);
    track.setEncoding(codec);
    // A sample count of -2 is set for the stream.
    track.setSampleCount(-2L);
    track.setBitrate(bitrate);
    tracks.add(track);
    station.setChildren(tracks);
    station.setMissingMetadata(false);
    station.setExplicit(true);
    station.setDescription2("C");
    station.setSortKey(genreId);
    return station;
  }
}
