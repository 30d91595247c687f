/*
 * Presents an internet radio directory as a browse source: a root menu with top stations, genres
 * and search, each backed by a StationRepository call. browse splits the container's internal id
 * into a type and id pair and dispatches on the type prefix. Result counts below the minimum are
 * raised to the default before they reach the repository. getInfo supplies the filter forms (media
 * type and bitrate lists, or a search form), and the repository later reads the chosen values back
 * as query parameters. prepareForPlayback rewrites an audio entry so that it belongs to this
 * source.
 */
package com.evdelin.shoutcast;

import android.content.Context;
import android.text.TextUtils;

import com.evdelin.app.BaseApplication;
import com.evdelin.cache.query.QuerySource.LoadResult;
import com.evdelin.app.radio.R;
import com.evdelin.browse.BrowseSource;
import com.evdelin.browse.BrowseSource.QueryOptions;
import com.evdelin.browse.PreferenceSchema;
import com.evdelin.browse.PreferenceStore;
import com.evdelin.browse.SearchForm;
import com.evdelin.media.model.AudioEntry;
import com.evdelin.media.model.ContainerEntry;
import com.evdelin.media.model.DeviceId;
import com.evdelin.media.model.MediaNode;
import com.evdelin.media.model2.AudioEntryImpl;
import com.evdelin.media.model2.ContainerEntryImpl;
import com.evdelin.media.model2.ServiceId;
import com.evdelin.util.NameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class ShoutcastProvider extends BrowseSource {
  /**
   * Source id shared with StationRepository, which tags the station and genre entries it builds
   * with it; prepareForPlayback also stamps it onto entries.
   */
  public static final DeviceId SHOUTCAST_SOURCE = ServiceId.of("SCST", "0");
  /**
   * These pairs serialize into container internal ids; browse parses them back and switches on the
   * first part, so each first string must match a case label there.
   */
  private static final NameValuePair ROOT_ID = new NameValuePair("SCROOT", "0");
  private static final NameValuePair TOP_500_ID = new NameValuePair("SCT500", "0");
  private static final NameValuePair SPGS_ID = new NameValuePair("SPGS", "0");
  private static final NameValuePair SEARCH_ID = new NameValuePair("SRCH", "0");
  /**
   * A request for fewer results than this is raised to defaultPageSize in browse and loadQuery;
   * getPageSize also reports this value.
   */
  private final int minPageSize = 30;
  private final int defaultPageSize = 100;
  private final StationRepository repository;
  /**
   * Labels and values are parallel lists read by index; index 0 pairs a localized label with an
   * empty value.
   */
  private final List<String> mediaTypeLabels;
  private final List<String> mediaTypeValues;
  /**
   * Same parallel layout as the media type lists, one entry per selectable bitrate.
   */
  private final List<String> bitrateLabels;
  private final List<String> bitrateValues;

  public ShoutcastProvider(Context context) {
    super(SHOUTCAST_SOURCE, context.getString(R.string.zmp_shoutcast_radio), context.getString(R.string.zmp_shoutcast_radio_desc));
    this.repository = new StationRepository(SHOUTCAST_SOURCE);
    // Option labels are read from the application-wide context rather than the constructor
    // argument.
    Context context2 = BaseApplication.getAppContext();
    this.mediaTypeLabels = new ArrayList<>();
    this.mediaTypeLabels.add(context2.getString(R.string.zmp_format__file));
    this.mediaTypeLabels.add("MP3");
    this.mediaTypeLabels.add("AAC");
    this.mediaTypeValues = new ArrayList<>();
    // An empty value means no filter: StationRepository.buildUri adds the mediatype parameter only
    // when the chosen value is non-empty.
    this.mediaTypeValues.add("");
    this.mediaTypeValues.add("audio/mpeg");
    this.mediaTypeValues.add("audio/aacp");
    this.bitrateLabels = new ArrayList<>();
    this.bitrateLabels.add(context2.getString(R.string.zmp_bitrate));
    this.bitrateLabels.add("16 kbps");
    this.bitrateLabels.add("20 kbps");
    this.bitrateLabels.add("24 kbps");
    this.bitrateLabels.add("32 kbps");
    this.bitrateLabels.add("40 kbps");
    this.bitrateLabels.add("48 kbps");
    this.bitrateLabels.add("56 kbps");
    this.bitrateLabels.add("64 kbps");
    this.bitrateLabels.add("80 kbps");
    this.bitrateLabels.add("96 kbps");
    this.bitrateLabels.add("112 kbps");
    this.bitrateLabels.add("128 kbps");
    this.bitrateLabels.add("144 kbps");
    this.bitrateLabels.add("160 kbps");
    this.bitrateLabels.add("192 kbps");
    this.bitrateLabels.add("224 kbps");
    this.bitrateLabels.add("256 kbps");
    this.bitrateLabels.add("320 kbps");
    this.bitrateValues = new ArrayList<>();
    // Values are sent unchanged as the bitrate parameter; choosing "128 kbps" at index 12 sends
    // bitrate=128.
    this.bitrateValues.add("");
    this.bitrateValues.add("16");
    this.bitrateValues.add("20");
    this.bitrateValues.add("24");
    this.bitrateValues.add("32");
    this.bitrateValues.add("40");
    this.bitrateValues.add("48");
    this.bitrateValues.add("56");
    this.bitrateValues.add("64");
    this.bitrateValues.add("80");
    this.bitrateValues.add("96");
    this.bitrateValues.add("112");
    this.bitrateValues.add("128");
    this.bitrateValues.add("144");
    this.bitrateValues.add("160");
    this.bitrateValues.add("192");
    this.bitrateValues.add("224");
    this.bitrateValues.add("256");
    this.bitrateValues.add("320");
  }

  @Override
  public String getPath() {
    return null;
  }

  @Override
  public String getKey() {
    return null;
  }

  public ContainerEntryImpl clearAllCaches() {
    // New container for this source with the display name, the serialized root id, in the position
    // other containers use for their internal id, and entity type 1.
    ContainerEntryImpl source = new ContainerEntryImpl(SHOUTCAST_SOURCE, this.getDisplayName(), 1, this.getTitle());
    source.setSubtitle(this.getSubtitle());
    return source;
  }

  /**
   * Each root entry's internal id is a serialized pair that browse routes back to the matching
   * repository call; entity types 17, 19 and 22 are the values getInfo and the inline comment
   * there switch on.
   */
  protected LoadResult buildRootItems() {
    String title = this.getContext().getString(R.string.zmp_top_stations_tc);
    ContainerEntryImpl topStations = new ContainerEntryImpl(this.getSource(), TOP_500_ID.serialize(), 17, title);
    topStations.setExpandable(false);

    title = this.getContext().getString(R.string.zmp_genres_tc);
    ContainerEntryImpl genres = new ContainerEntryImpl(this.getSource(), SPGS_ID.serialize(), 19, title);
    genres.setExpandable(false);

    title = this.getContext().getString(R.string.search_tc);
    ContainerEntryImpl search = new ContainerEntryImpl(this.getSource(), SEARCH_ID.serialize(), 22, title);
    search.setExpandable(false);

    return combineItems(new MediaNode[]{topStations, genres, search});
  }

  @Override
  public boolean canMove(MediaNode item, MediaNode targetContainer, int targetInsertIndex) {
    // items of type 51 and 52 cannot be moved
    return item.getEntityType() != 51 && item.getEntityType() != 52;
  }

  @Override
  public boolean isDeletable(MediaNode container) {
    return true;
  }

  @Override
  public int getPageSize() {
    return minPageSize;
  }

  @Override
  public int getBatchSize() {
    return 100;
  }

  @Override
  public int getSearchLimit() {
    return 600;
  }

  @Override
  public boolean isVisibleItem(MediaNode mediaNode) {
    return false;
  }

  @Override
  public boolean supportsPaging() {
    return false;
  }

  @Override
  public boolean requiresLogin() {
    return true;
  }

  @Override
  public PreferenceSchema getInfo(ContainerEntry item) {
    // 17: top stations, 18: sub-genre, 22: search
    switch (item.getEntityType()) {
      case 17:
      case 18:
        // Keys "0" and "1" are the filter keys StationRepository.buildUri reads for mediatype and
        // bitrate, so renaming one here disconnects it from the request.
        SortedMap<String, PreferenceSchema.PreferenceDefinition> preferences = new TreeMap<>();
        preferences.put("0", new PreferenceSchema.PreferenceDefinition(
          PreferenceSchema.PreferenceType.SINGLE_SELECT_LIST,
          this.mediaTypeValues, this.mediaTypeLabels));
        preferences.put("1", new PreferenceSchema.PreferenceDefinition(
          PreferenceSchema.PreferenceType.SINGLE_SELECT_LIST,
          this.bitrateValues, this.bitrateLabels));
        return new PreferenceSchema(preferences, false);
      case 22:
        return this.buildSearchOptions();
    }
    // Any other entity type gets no filter form.
    return null;
  }

  @Override
  public LoadResult browse(ContainerEntry containerInfo, int startPos, int maxResults, boolean recursive, QueryOptions options) {
    // An id that cannot be parsed comes back as an error result rather than an exception.
    NameValuePair itemId = NameValuePair.parse(containerInfo.getInternalId());
    if (itemId == null) {
      return new LoadResult("Invalid containerId=" + containerInfo);
    }
    // For example maxResults 10 becomes 100, while 30 or more passes through unchanged.
    if (maxResults < minPageSize) {
      maxResults = this.defaultPageSize;
    }
    String entityType = itemId.getFirst();
    String entityId = itemId.getSecond();
    switch (entityType) {
      case "SCROOT":
        return this.buildRootItems();
      case "SCT500":
        return this.repository.getTopStations(startPos, maxResults, options);
      // SPGS lists top-level genres; SPG lists one genre's subgenre containers from the same
      // cached load; SSG fetches that genre's or subgenre's stations with paging and filters.
      case "SPGS":
        return this.repository.getAllGenres();
      case "SPG":
        return this.repository.getStationsForGenre(entityId);
      case "SSG":
        return this.repository.getGenreStations(entityId, startPos, maxResults, options);
      case "SRCH":
        // Search takes its keyword from the filter values, not from a query argument.
        return this.searchFromFilter(startPos, maxResults, options);
      default:
        return new LoadResult("Invalid entityType=" + entityType);
    }
  }

  @Override
  protected LoadResult browseInternal(ContainerEntry containerInfo, int startPos, int maxResults, boolean recursive, QueryOptions options) {
    // Unused paths return empty results; keyword search runs only through the SRCH container or
    // loadQuery.
    return LoadResult.empty();
  }

  @Override
  public LoadResult searchItems(String query, int startPos, int maxResults, boolean recursive, QueryOptions options) {
    return LoadResult.empty();
  }

  private LoadResult searchFromFilter(int startPos, int maxResults, QueryOptions options) {
    // Missing options, a missing filter or an empty keyword all give an empty result rather than
    // an error.
    PreferenceStore filter = options == null ? null : options.filter;
    if (filter == null) {
      return LoadResult.empty();
    }
    // The keyword is read from the filter under key "bsfo0".
    String keyword = filter.getValue("bsfo0");
    if (TextUtils.isEmpty(keyword)) {
      return LoadResult.empty();
    }
    return this.loadQuery(keyword, startPos, maxResults);
  }

  @Override
  public LoadResult loadQuery(String keywords, int startPos, int maxResults) {
    // Same result floor as browse, since loadQuery can be called directly; null options mean
    // search requests carry no mediatype or bitrate filter.
    if (maxResults < minPageSize) {
      maxResults = this.defaultPageSize;
    }
    return this.repository.searchStations(keywords, startPos, maxResults, null);
  }

  @Override
  public LoadResult searchInternal(String query, int startPos, int maxResults, boolean recursive, QueryOptions options) {
    return LoadResult.empty();
  }

  @Override
  public LoadResult searchSuggestions(String query, int startPos, int maxResults, boolean recursive, QueryOptions options) {
    return LoadResult.empty();
  }

  @Override
  public String getDisplayName() {
    // The serialized root id doubles as the display name, so the container from clearAllCaches
    // carries the SCROOT id that browse routes to buildRootItems.
    return ROOT_ID.serialize();
  }

  private PreferenceSchema buildSearchOptions() {
    return SearchForm.create("Search...");
  }

  /**
   * Entries that are not AudioEntryImpl, or that have an empty composer, trigger assertFail and
   * are left unchanged.
   */
  public static void prepareForPlayback(AudioEntry item) {
    if (!(item instanceof AudioEntryImpl)) {
      BaseApplication.assertFail();
      return;
    }
    AudioEntryImpl stationItem = (AudioEntryImpl) item;
    String composer = stationItem.getComposer();
    if (TextUtils.isEmpty(composer)) {
      BaseApplication.assertFail();
      return;
    }
    // The composer value becomes the id part of an SCS internal id, the same prefix parseStations
    // gives station entries.
    stationItem.setInternalId(NameValuePair.join("SCS", composer));
    stationItem.setDeviceId(SHOUTCAST_SOURCE);
    stationItem.setEntityType(102);
    stationItem.setExplicit(true);
    stationItem.setSubtitle2(null);
  }
}
