/*
 * Fetches station and genre listings as JSON over HTTP and turns them into media entries. Each
 * public lookup builds a request Uri from an encoded path plus offset, limit and filter
 * parameters, calls fetchJson, then parses the reply; a failure at either stage comes back as a
 * LoadResult carrying a message instead of an exception. Genres are parsed into two shared
 * collections, the top-level list and a map of subgenre lists by genre id, and reused while the
 * list is non-empty. Station lists are fetched fresh on each call, and each station entry normally
 * carries one playlist track.
 */
package com.evdelin.shoutcast;

import android.content.Context;
import android.net.Uri;

import okhttp3.ResponseBody;

import com.evdelin.app.BaseApplication;
import com.evdelin.cache.query.QuerySource.LoadResult;
import com.evdelin.cache.window.Row;
import com.evdelin.app.radio.R;
import com.evdelin.browse.BrowseSource;
import com.evdelin.browse.BrowseSource.QueryOptions;
import com.evdelin.browse.ApiHttpClient;
import com.evdelin.browse.PreferenceStore;
import com.evdelin.accounts.AuthManager;
import com.evdelin.h.constants.Constants;
import com.evdelin.genre.ServiceUri;
import com.evdelin.media.model.ContainerEntry;
import com.evdelin.media.model.DeviceId;
import com.evdelin.media.model.MediaNode;
import com.evdelin.media.model.SectionMarker;
import com.evdelin.media.model.Track;
import com.evdelin.media.model2.Album;
import com.evdelin.media.model2.AudioEntryImpl;
import com.evdelin.media.model2.AudioTrack;
import com.evdelin.media.model2.ContainerEntryImpl;
import com.evdelin.http.NetworkUtils2;
import com.evdelin.http.UriEntry;
import com.evdelin.http.UriUtils;
import com.evdelin.media.FormatDetector;
import com.evdelin.util.LoadException;
import com.evdelin.util.NameValuePair;
import com.evdelin.util2.AppSignature;
import com.evdelin.util2.JsonUtil;
import com.evdelin.util2.NumberParser;
import com.evdelin.util2.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class StationRepository {
  /**
   * Top-level genre containers; loadGenres treats a non-empty list as already loaded, and
   * parseGenres locks on this list while replacing it.
   */
  final CopyOnWriteArrayList<ContainerEntry> stations = new CopyOnWriteArrayList<>();
  /**
   * Genre id to its subgenre containers, each list starting with an [ALL] container for the genre
   * itself.
   */
  final ConcurrentHashMap<String, List<ContainerEntry>> stationsByGenre = new ConcurrentHashMap<>();
  /**
   * Each path is kept in two parts; the builders below join head, a number computed from a
   * Constants field, and tail, then pass the result to AppSignature.decodeStrings.
   */
  private volatile String topStationsHead = "1281251291271271481341341321";
  private volatile String topStationsTail = "4140138141158144138";
  private volatile String keywordHead = "128125129127127148134134132131133154139152";
  private volatile String keywordTail = "4141145145147143150146151149153156";
  private volatile String genreHead = "12812512912712714813413413213113315413";
  private volatile String genreTail = "5141140144144146143147147149145152148153151155158";
  private volatile String genresHead = "12812512912712714813413413213";
  private volatile String genresTail = "4139141141141143159146142147147150147";
  private final DeviceId provider;

  public StationRepository(DeviceId provider) {
    this.provider = provider;
  }

  public LoadResult getTopStations(int start, int maxResults, QueryOptions options) {
    Uri uri = buildTopStationsUri(start, maxResults, options);
    JSONObject json;
    try {
      json = fetchJson(uri, 200000);
    } catch (Exception e) {
      // Fetch failures report getMessage, while parse failures below use toString so the exception
      // class is included.
      return new LoadResult("Error getting Top Stations: " + e.getMessage());
    }

    try {
      return parseStations(json, start, maxResults);
    } catch (Exception e) {
      return new LoadResult("Error parsing Top Stations: " + e.toString());
    }
  }

  private Uri buildTopStationsUri(int start, int maxResults, QueryOptions options) {

    return buildUri(AppSignature.getInstance().decodeStrings(this.topStationsHead
      + (Constants.keyThree-21L) + this.topStationsTail), start, maxResults, options);
  }

  public LoadResult searchStations(String keywords, int start, int maxResults, QueryOptions options) {
    Uri uri = buildSearchUri(keywords, start, maxResults, options);
    JSONObject json;
    try {
      json = fetchJson(uri, 200000);
    } catch (Exception e) {
      return new LoadResult("Error searching for stations by keyword: " + e.getMessage());
    }

    try {
      LoadResult result = parseStations(json, start, maxResults);
      // A search that finds nothing returns a one-row message result instead of an empty list.
      if (result.getCount() == 0) {
        result = createMessageResult(ShoutcastProvider.SHOUTCAST_SOURCE, R.string.zmp_no_matching_stations);
      }
      return result;
    } catch (Exception e) {
      return new LoadResult("Error parsing stations from keyword search: " + e.toString());
    }
  }

  private Uri buildSearchUri(String keywords, int start, int maxResults, QueryOptions options) {
    String encoded = this.keywordHead + (Constants.keyFive-37L) + this.keywordTail;
    // Keywords go in the s parameter after offset, limit and filters; Uri.Builder encodes them.
    return buildUri(AppSignature.getInstance().decodeStrings(encoded), start, maxResults, options).buildUpon().appendQueryParameter("s", keywords).build();
  }

  public LoadResult getGenreStations(String genreId, int start, int maxResults, QueryOptions options) {
    Uri uri = buildGenreUri(genreId, start, maxResults, options);
    JSONObject json;
    try {
      json = fetchJson(uri, 200000);
    } catch (Exception e) {
      return new LoadResult("Error getting Genre Stations: " + e.getMessage());
    }

    try {
      return parseStations(json, start, maxResults);
    } catch (Exception e) {
      return new LoadResult("Error parsing Genre Stations: " + e.toString());
    }
  }

  private Uri buildGenreUri(String genreId, int start, int maxResults, QueryOptions options) {
    String encoded = this.genreHead + (Constants.keyFour-9861179L) + this.genreTail;
    // The genre or subgenre id from an SSG container is sent as the genreid parameter.
    return buildUri(AppSignature.getInstance().decodeStrings(encoded), start, maxResults, options).buildUpon().appendQueryParameter("genreid", genreId).build();
  }

  public LoadResult getAllGenres() {
    try {
      this.loadGenres();
    } catch (Exception e) {
      return new LoadResult(e.getMessage());
    }

    // The cached top-level genre list is copied into an array for the result.
    return BrowseSource.combineItemArray(this.stations.size(), this.stations.<MediaNode>toArray(new MediaNode[this.stations.size()]));
  }

  public LoadResult getStationsForGenre(String genreId) {
    try {
      this.loadGenres();
    } catch (Exception e) {
      return new LoadResult(e.getMessage());
    }

    List<ContainerEntry> list = this.stationsByGenre.get(genreId);
    return BrowseSource.combineItemArray(list.size(), list.<MediaNode>toArray(new MediaNode[list.size()]));
  }

  private void loadGenres() throws Exception {
    // Loads at most once per non-empty result; a failed load, or a reply with no usable genres,
    // leaves the list empty, so the next call fetches again.
    if (this.stations.size() > 0) {
      return;
    }
    Uri uri = this.buildGenresUri();
    JSONObject json;
    try {
      json = this.fetchJson(uri, 50000);
    } catch (Exception e) {
      throw new Exception("Error getting genres: " + e.getMessage());
    }

    try {
      this.parseGenres(json);
    } catch (Exception e) {
      throw new Exception("Error parsing genres: " + e.toString());
    }
  }

  private Uri buildGenresUri() {
    String encoded = this.genresHead + (Constants.keyTwo/2L) + this.genresTail;
    // Passing -1 for start and maxResults makes buildUri omit offset and limit, and null options
    // omit the filters.
    return this.buildUri(AppSignature.getInstance().decodeStrings(encoded), -1, -1, null);
  }

  private Uri buildUri(String path, int start, int maxResults, QueryOptions options) {
    Uri.Builder b = StationRepository.basePathBuilder(path);
    // For example start 0, maxResults 100 and filter {"0": "audio/mpeg", "1": ""} give offset=0,
    // limit=100 and mediatype=audio/mpeg, with no bitrate parameter.
    if (start >= 0) {
      b.appendQueryParameter("offset", "" + start);
    }
    if (maxResults >= 0) {
      b.appendQueryParameter("limit", maxResults + "");
    }
    if (options != null) {
      String value;
      PreferenceStore filter = options.filter;
      if (filter != null) {
        value = filter.getValue("0");
        if (!Strings.isNullOrEmpty(value)) {
          b.appendQueryParameter("mediatype", value + "");
        }
        value = filter.getValue("1");
        if (!Strings.isNullOrEmpty(value)) {
          b.appendQueryParameter("bitrate", value + "");
        }
      }
    }
    return b.build();
  }

  private static Uri.Builder basePathBuilder(String url) {
    Uri.Builder b = ServiceUri.buildUri();
    // The decoded path is appended as already encoded, so it must be valid in Uri form.
    b.appendEncodedPath(url);
    return b;
  }

  private JSONObject fetchJson(Uri uri, int timeoutMs) throws LoadException {
    ResponseBody response = null;
    try {
      response = ApiHttpClient.get(AuthManager.getCurrentUser(), uri);
      // The body is parsed as one JSON value and cast to JSONObject; any other top-level value
      // fails the cast and reaches the generic catch as a LoadException.
      JSONObject json = (JSONObject) new JSONTokener(response.string()).nextValue();
      // The server reports errors with ErrorCode and optionally ErrorMessage; the message passes
      // through maskApiHosts before it surfaces.
      if (json.has("ErrorCode")) {
        if (json.has("ErrorMessage")) {
          throw new LoadException(NetworkUtils2.maskApiHosts(json.getString("ErrorMessage")));
        }
        throw new LoadException("Unknown error (" + json.getString("ErrorCode") + ")");
      }
      response.close();
      return json;
    } catch (JSONException e) {
      throw new LoadException(e.getMessage());
    } catch (LoadException e) {
      throw e;
    } catch (Exception e) {
      throw new LoadException(NetworkUtils2.maskApiHosts(e.getMessage()));
    } finally {
      if (response != null) {
        response.close();
      }
    }
  }

  private LoadResult parseStations(JSONObject json, int startPos, int maxCount) throws JSONException {
    // TuneIn.BaseM3u is required; if it is missing a JSONException is thrown, and the callers turn
    // it into an error result.
    JSONObject tuneIn = json.getJSONObject("TuneIn");
    String basem3u = tuneIn.getString("BaseM3u");
    // throws when the response has no station list at all
    if (!json.has("Stations")) {
      json.getJSONArray("Stations");
    }
    List<MediaNode> list = new ArrayList<>(maxCount);
    // A Stations value of JSON null yields an empty page rather than an error.
    if (!json.isNull("Stations")) {
      JSONArray stationsRaw = json.getJSONArray("Stations");
      int len = stationsRaw.length();
      for (int i = 0; i < len; ++i) {
        JSONObject stationRaw = stationsRaw.getJSONObject(i);
        // Stations without an "i" key are skipped; the other fields fall back to defaults.
        String key = JsonUtil.safeGetString(stationRaw, "i", null);
        if (key == null) {
          continue;
        }
        String name = JsonUtil.getStringOrDefault(stationRaw, "n", "UNKNOWN");
        String mediaType = JsonUtil.getStringOrDefault(stationRaw, "m", "audio/unknown");
        String bitrate = JsonUtil.getStringOrDefault(stationRaw, "b", "UNKNOWN");
        String genre = JsonUtil.getStringOrDefault(stationRaw, "g", "UNKNOWN");
        String logoUrl = JsonUtil.safeGetString(stationRaw, "l", null);
        int bookmark = JsonUtil.safeGetInt(stationRaw, "gl", 0);
        FormatDetector.Codec codec = FormatDetector.Codec.UNKNOWN;
        // The codec is picked by substring: "audio/mpeg" gives MP3, "audio/aacp" gives AAC, and
        // anything else stays UNKNOWN.
        if (mediaType.contains("mpeg")) {
          codec = FormatDetector.Codec.MP3;
        } else if (mediaType.contains("aac")) {
          codec = FormatDetector.Codec.AAC;
        }
        // For example codec MP3, bitrate "128" and genre "Jazz" give "MP3 128kbps Jazz", which
        // becomes the subtitle after the art block.
        String format = codec.name() + " " + bitrate + "kbps " + genre;
        AudioEntryImpl audioEntry = new AudioEntryImpl(this.provider, NameValuePair.join("SCS", key), name);
        audioEntry.setSubtitle(null);
        audioEntry.setExplicit(true);
        audioEntry.setComposer2(key);
        audioEntry.setDescription2("S");
        audioEntry.setMediaClass(genre);
        audioEntry.setRawStateFlags(bookmark);
        if (logoUrl != null && !logoUrl.isEmpty()) {
          Uri artUri = UriUtils.parseUri(logoUrl);
          if (artUri != null) {
            UriEntry uriEntry = new UriEntry(artUri, true);
            audioEntry.setArtLargeUri(uriEntry);
            audioEntry.setArtSmallUri(uriEntry);
            audioEntry.setArtRemoteSmallUri(uriEntry);
          }
        }
        audioEntry.setSubtitle(format);

        // The playlist Uri is built from the base M3U path and the station key; if parseUri
        // returns null, the entry is still listed, without children.
        Uri uri = UriUtils.parseUri("http://yp.shoutcast.com" + basem3u + "?id=" + key);
        if (uri != null) {
          AudioTrack audioTrack = new AudioTrack(new UriEntry(uri, true), "audio/x-mpegurl;charset=ISO-8859-1");
          audioTrack.setByteSize(1L);
          audioTrack.setDecodeStatus(FormatDetector.FileFormat.M3U);
          // AAC streams get the ADTS container; MP3 and UNKNOWN both get MP3.
          FormatDetector.FileFormat fileFormat = codec == FormatDetector.Codec.AAC ?
            FormatDetector.FileFormat.ADTS :
            FormatDetector.FileFormat.MP3;
          audioTrack.setContainerStatus(fileFormat);
          audioTrack.setEncoding(codec);
          // Converts the kbps string to bits per second: "128" becomes 128000, and a non-numeric
          // value such as "UNKNOWN" becomes 0.
          audioTrack.setBitrate(NumberParser.parseIntOr(bitrate, 0) * 1000);
          audioTrack.setMetadataStatus(Track.MetadataStatus.COMPLETE);
          CopyOnWriteArrayList<Track> trackList = new CopyOnWriteArrayList<>();
          trackList.add(audioTrack);
          audioEntry.setChildren(trackList);
        }

        list.add(audioEntry);
      }
    }

    boolean isStale;
    // For example startPos 0 with maxCount 100: 40 stations give position 40 and not stale, while
    // 100 stations give position 101 and stale set.
    if (list.size() < maxCount) {
      startPos += list.size();
      isStale = false;
    } else {
      startPos += maxCount + 1;
      isStale = true;
    }

    LoadResult response = BrowseSource.combineItemList(startPos, list);
    response.setRequestedPos(startPos);
    response.setStale(isStale);
    return response;
  }

  void parseGenres(JSONObject json) throws JSONException {
    // data.pgl.g is required; if any level is missing, JSONException propagates to loadGenres.
    JSONObject pglJson = json.getJSONObject("data").getJSONObject("pgl");
    JSONArray genreArray = pglJson.getJSONArray("g");
    int count = genreArray.length();
    List<ContainerEntry> list = new ArrayList<>(count);
    Map<String, List<ContainerEntry>> subMap = new HashMap<>();

    for (int i = 0; i < count; ++i) {
      JSONObject genreJson = genreArray.getJSONObject(i);
      String id = JsonUtil.safeGetString(genreJson, "i", null);
      // Genres without an id are skipped; a missing name becomes "UNKNOWN".
      if (id == null || id.isEmpty()) {
        continue;
      }
      String name = JsonUtil.getStringOrDefault(genreJson, "n", "UNKNOWN");
      list.add(new ContainerEntryImpl(this.provider, NameValuePair.join("SPG", id), 19, name));
      JSONObject genreListJson = genreJson.getJSONObject("sgl");
      if (genreListJson != null) {
        List<ContainerEntry> genreList = new ArrayList<>();
        // The [ALL] entry uses the genre's own id under SSG, so browsing it fetches the stations
        // of the whole genre.
        ContainerEntryImpl allContainer = new ContainerEntryImpl(this.provider, NameValuePair.join("SSG", id), 18, "[ALL]");
        genreList.add(allContainer);
        if (genreListJson.has("g") && !genreListJson.isNull("g")) {
          JSONArray subGenreArray = genreListJson.getJSONArray("g");
          int subGenreCount = subGenreArray.length();
          for (int j = 0; j < subGenreCount; ++j) {
            JSONObject subGenreJson = subGenreArray.getJSONObject(j);
            String subgenreId = JsonUtil.safeGetString(subGenreJson, "i", null);
            if (subgenreId == null || subgenreId.isEmpty()) {
              continue;
            }
            String subGenreName = JsonUtil.getStringOrDefault(subGenreJson, "n", "UNKNOWN");
            genreList.add(new ContainerEntryImpl(this.provider, NameValuePair.join("SSG", subgenreId), 18, subGenreName));
          }
        }
        subMap.put(id, genreList);
      }
    }
    // Both collections are replaced under the list's lock so that two parseGenres calls cannot
    // interleave clear and add; putAll merges into the map, so ids from earlier loads stay.
    synchronized (this.stations) {
      this.stations.clear();
      this.stations.addAll(list);
      this.stationsByGenre.putAll(subMap);
    }
  }

  /**
   * Builds a single-row result holding an Album with an empty id, labelled with the given string,
   * marked as a subfooter, with the result flagged as cancelled.
   */
  private LoadResult createMessageResult(DeviceId source, int stringRes) {
    Context context = BaseApplication.getAppContext();
    String label = context.getString(stringRes);
    // item
    Album item = new Album(source, "", label);
    item.setLabel(label);
    item.setCategory(SectionMarker.MarkerType.SUBFOOTER);
    // row
    Row row1 = new Row(1);
    row1.setValue(0, item);
    Row[] rows = new Row[1];
    rows[0] = row1;
    LoadResult result = new LoadResult(rows, rows.length);
    result.setCancelled(true);
    return result;
  }
}
