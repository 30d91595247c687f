/*
 * Searches a remote radio station directory and turns its JSON replies into browse results and
 * playable tracks. A search builds a request URI, then requestJson fetches and error-checks the
 * JSON. Next, parseStations makes one stub AudioEntryImpl per station, and buildResult wraps the
 * stubs with paging data. Stubs carry only a redirect playlist track; fetchStreamUrl and
 * loadDetails later make separate lookup and detail requests for a direct stream, artwork and
 * description. Genre text is mapped to the app's Genre values through a lazily filled map, which
 * is also scanned in reverse to turn a numeric genre code into a query term.
 */
package com.evdelin.provider.search;

import android.net.Uri;
import android.text.TextUtils;

import okhttp3.ResponseBody;

import com.evdelin.app.BaseApplication;
import com.evdelin.cache.query.QuerySource;
import com.evdelin.cache.window.Row;
import com.evdelin.http.NetworkUtils2;
import com.evdelin.http.UriEntry;
import com.evdelin.http.UriUtils;
import com.evdelin.media.FormatDetector;
import com.evdelin.app.radio.R;
import com.evdelin.browse.BrowseSource;
import com.evdelin.browse.ApiHttpClient;
import com.evdelin.browse.PreferenceStore;
import com.evdelin.accounts.AuthManager;
import com.evdelin.genre.Genre;
import com.evdelin.genre.ServiceUri;
import com.evdelin.media.model.AudioEntry;
import com.evdelin.media.model.DeviceId;
import com.evdelin.media.model.MediaItem;
import com.evdelin.media.model.MediaNode;
import com.evdelin.media.model.SectionMarker;
import com.evdelin.media.model.Track;
import com.evdelin.media.model2.Album;
import com.evdelin.media.model2.AudioEntryImpl;
import com.evdelin.media.model2.AudioTrack;
import com.evdelin.shoutcast.ShoutcastProvider;
import com.evdelin.util.LoadException;
import com.evdelin.util.NameValuePair;
import com.evdelin.util2.AppSignature;
import com.evdelin.util2.CountryDetector;
import com.evdelin.util2.Holders;
import com.evdelin.util2.JsonUtil;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.NumberParser;
import com.evdelin.util2.Strings;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Instances keep the device id stamped on every stub and their own genre map, while the request
 * helper and the lookup and detail paths are static and shared.
 */
public class DarFmStationSearch {

    private static final String TAG = Logger2.tagFor(DarFmStationSearch.class);

    private static long getApiVersion() {
        return apiVersion;
    }

    /**
     * Written as decimal digits in front of each path string before decoding; public and volatile,
     * so a new value assigned by other code is seen by later requests on any thread.
     */
    public static volatile long apiVersion = 1271261291L;

    /**
     * Path strings handed, after the version prefix, to AppSignature.decodeStrings; lookupPath is
     * static because the static fetchStreamUrl reads it.
     */
    private volatile String searchPath =           "25132128133134135150133154140140138137139160146143147147149145152148153151155158153174160156161157164165";
    static volatile String lookupPath =            "25132128133134135150133154140140138137139160146143148146150146151151153149155170153174160156161157164165";
    public static volatile String detailPath =     "25132128133134135150133154140140138137139160146143148146149145152150153157155172157173155176162158163159166167";

    private static volatile boolean initialized;

    /**
     * Device id set as owner of every station stub this instance builds.
     */
    private final DeviceId provider;

    /**
     * Maps service genre label to Genre and is filled on first use by getGenreMap; a
     * ConcurrentHashMap so it can be read and filled from more than one thread.
     */
    private final Map<String, Genre> genreMap = new ConcurrentHashMap<>();

    public DarFmStationSearch(DeviceId provider) {
        this.provider = provider;
    }

    /**
     * includeGenre is a numeric Genre code as text; getGenreId turns it into the service's genre
     * label, which is searched with search type "1". An unknown code comes back as an error result
     * carrying the LoadException message rather than as a thrown exception.
     */
    public QuerySource.LoadResult searchByGenre(String includeGenre, int startPos, int count, BrowseSource.QueryOptions queryOptions) {
        QuerySource.LoadResult result;

        try {
            String genreId = getGenreId(includeGenre);
            result = searchStations(genreId, "1", startPos, count, queryOptions);
        } catch (LoadException e) {
            result = new QuerySource.LoadResult(e.getMessage());
        }
        return result;
    }

    /**
     * Search terms come from the "bsfo0" value of the filter in queryOptions, and the keyword
     * argument is sent as the search type (the "t" parameter). With no filter the result is an
     * internal error; an empty stored value gives an empty result without any request.
     */
    public QuerySource.LoadResult searchByConfiguredKeyword(String keyword, int startPos, int count, BrowseSource.QueryOptions queryOptions) {
        PreferenceStore prefs = (queryOptions == null ? null : queryOptions.filter);
        if (prefs == null) {
            return new QuerySource.LoadResult("Internal error [DFML:72]");
        }

        String keywords = prefs.getValue("bsfo0");
        if (TextUtils.isEmpty(keywords)) {
            return QuerySource.LoadResult.empty();
        }

        return searchStations(keywords, keyword, startPos, count, queryOptions);
    }

    /**
     * Network and service errors become a result prefixed "Error searching for stations:", and
     * parse failures one prefixed "Error parsing stations...". A search with no stations returns a
     * one-row no-matching-stations message instead of an empty result. The signed-in user is
     * passed to the HTTP client here, while the lookup and detail requests pass null.
     */
    public QuerySource.LoadResult searchStations(String keywords, String keywordSearchType, int startPos, int count, BrowseSource.QueryOptions queryOptions) {
        Uri requestUri = buildSearchUri(keywords, keywordSearchType);
        JSONObject jsonResult = null;

        try {
            jsonResult = requestJson(AuthManager.getCurrentUser(), requestUri);
        } catch (LoadException e) {
            return new QuerySource.LoadResult("Error searching for stations: " + e.getMessage());
        }

        try {
            QuerySource.LoadResult result = buildResult(jsonResult, startPos, count);
            if (result.getCount() == 0) {
                result = makeMessageResult(ShoutcastProvider.SHOUTCAST_SOURCE, R.string.zmp_no_matching_stations);
            }
            return result;
        } catch (Exception e) {
            return new QuerySource.LoadResult("Error parsing stations from keyword search: " + e.toString());
        }
    }

    /**
     * Example: keywords "Rock" with type "1" add q=Rock, t=1 and uc set to the device country code
     * from CountryDetector, all on the decoded search path.
     */
    private Uri buildSearchUri(String keywords, String keywordSearchType) {
        Uri.Builder builder = buildApiUri(AppSignature.getInstance().decodeStrings(getApiVersion() + searchPath));

        builder.appendQueryParameter("q", keywords);
        builder.appendQueryParameter("t", keywordSearchType);
        builder.appendQueryParameter("uc", CountryDetector.getCountryCode(BaseApplication.getAppContext()));

        return builder.build();
    }

    /**
     * Fetches requestUri and parses the body as a single JSON object. A body with "ErrorCode"
     * becomes a LoadException holding "ErrorMessage" if present, else the code. JSON errors, a
     * top-level value that is not an object (ClassCastException) and transport failures are all
     * rethrown as LoadException; all but JSON parse messages pass through maskApiHosts. Once
     * obtained, the response body is closed in finally on every path.
     */
    private static JSONObject requestJson(FirebaseUser firebaseUser, Uri requestUri) throws LoadException {
        ResponseBody response = null;
        try {
            response = ApiHttpClient.get(firebaseUser, requestUri);
            JSONObject jsonResult = (JSONObject) new JSONTokener(response.string()).nextValue();
            if (jsonResult.has("ErrorCode")) {
                if (jsonResult.has("ErrorMessage")) {
                    throw new LoadException(NetworkUtils2.maskApiHosts(jsonResult.getString("ErrorMessage")));
                } else {
                    throw new LoadException("Unknown error (" + jsonResult.getString("ErrorCode") + ")");
                }
            }
            return jsonResult;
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

    /**
     * A page shorter than count marks the end: with startPos 40, count 20 and 12 stations, nextPos
     * is 52 and stale is false. A full page keeps hasMore true, which goes to setStale, and moves
     * nextPos beyond the requested range.
     */
    QuerySource.LoadResult buildResult(JSONObject jsonResult, int startPos, int count) throws JSONException {
        List<MediaNode> list = parseStations(jsonResult);
        boolean hasMore = true;
        int nextPos;

        if (list.size() < count) {
            nextPos = startPos + list.size();
            hasMore = false;
        } else {
            nextPos = startPos + count + 1;
        }

        QuerySource.LoadResult result =  BrowseSource.combineItemList(nextPos, list);
        result.setRequestedPos(nextPos);
        result.setStale(hasMore);
        return result;
    }

    /**
     * A reply with success false gives an empty list, which searchStations shows as the no-match
     * message. A missing "success", "result" or "station_id" throws JSONException, while a missing
     * callsign or genre falls back to "UNKNOWN".
     */
    List<MediaNode> parseStations(JSONObject jsonResult) throws JSONException {
        List<MediaNode> list = new ArrayList<>(50);
        boolean success = jsonResult.getBoolean("success");
        if (!success) {
            return list;
        }

        JSONArray resultArray = jsonResult.getJSONArray("result");
        for (int i = 0, count = resultArray.length(); i < count; i++) {
            JSONObject obj = resultArray.getJSONObject(i);

            String id = obj.getString("station_id");
            String name = JsonUtil.getStringOrDefault(obj, "callsign", "UNKNOWN");
            // Removes "Music, " so that "Music, Rock" becomes "Rock" and matches Genre.ROCK;
            // replace also removes the text wherever else it appears in the string.
            String genre = JsonUtil.getStringOrDefault(obj, "genre", "UNKNOWN").replace("Music, ", "");
            int genreSortKey = -1;

            // A known label is replaced by the Genre's own name and its code becomes the sort key;
            // an unknown label stays as sent, with sort key -1.
            Genre g = findGenre(genre);
            if (g != null) {
                genre = g.getName();
                genreSortKey = g.getCode();
            }

            String artistName = JsonUtil.safeGetString(obj, "artist", null);
            // The literal text "null" is treated the same as an absent value.
            if ("null".equals(artistName)) {
                artistName = null;
            }

            String trackName = JsonUtil.safeGetString(obj, "title", null);
            if ("null".equals(trackName)) {
                trackName = null;
            }

            // Artist and title are joined by joinNonEmpty with a ", " separator; a result of
            // exactly "Station Break" is cleared, so no now-playing text is set.
            String trackFull = Strings.joinNonEmpty(", ", artistName, trackName);
            if ("Station Break".equals(trackFull)) {
                trackFull = null;
            }

            // The "gl" value, 0 when absent, is stored as the raw state flags.
            int geographic = JsonUtil.safeGetInt(obj, "gl", 0);

            // Build the bare-bones stub - full details are filled in by loadDetails
            AudioEntryImpl stub = new AudioEntryImpl(provider, NameValuePair.join("DFS", id), name);
            stub.setSubtitle(genre);
            stub.setComposer(trackFull); // Now-playing track from API
            stub.setExplicit(true);

            // The bare station id goes into composer2, while the entry's own id is built by
            // NameValuePair.join from "DFS" and the id.
            stub.setComposer2(id);
            stub.setDescription2("D");
            stub.setMediaClass(genre);
            stub.setSortKey(genreSortKey);
            stub.setRawStateFlags(geographic);

            // Gives each stub one playlist child at the station's redirect URL, marked as M3U with
            // complete metadata and a byte size of 1. If the URL cannot be parsed, the stub gets
            // no children.
            String baseUri = "http://api.dar.fm/uberstationurl.php?station_id=" + id;
            Uri redirUri = UriUtils.parseUri(baseUri);
            if (redirUri != null) {
                AudioTrack track = new AudioTrack(new UriEntry(redirUri, true), "audio/x-mpegurl;charset=ISO-8859-1");
                track.setByteSize(1L);
                track.setDecodeStatus(FormatDetector.FileFormat.M3U);
                track.setMetadataStatus(Track.MetadataStatus.COMPLETE);

                CopyOnWriteArrayList<Track> children = new CopyOnWriteArrayList<Track>();
                children.add(track);
                stub.setChildren(children);
            }

            stub.setMissingMetadata(true);
            list.add(stub);
        }
        return list;
    }

    /**
     * Wraps a localized message as a single-row result: an Album titled and labelled with the text
     * and flagged as a SUBFOOTER section marker, with the result marked stale.
     */
    private QuerySource.LoadResult makeMessageResult(DeviceId deviceId, int stringId) {
        String message = BaseApplication.getAppContext().getString(stringId);
        Album msg = new Album(deviceId, "", message);
        msg.setLabel(message);
        msg.setCategory(SectionMarker.MarkerType.SUBFOOTER);
        Row row = new Row(1);
        row.setValue(0, msg);
        Row[] rows = new Row[] { row };
        QuerySource.LoadResult result = new QuerySource.LoadResult(rows, rows.length);
        result.setStale(true);
        return result;
    }

    /**
     * Looks up a direct stream for a station stub. On success it stores the track in resultHolder
     * and returns null; the track itself is null when parseStreamUrl finds nothing usable.
     * Otherwise it returns an error message and leaves the holder untouched. A non-AudioEntryImpl
     * item or a null composer value fails an assertion and returns "Internal error".
     */
    public static String fetchStreamUrl(MediaItem mediaItem, Holders.Holder<Track> resultHolder) {
        String message = null;
        Track track = null;

        if (!(mediaItem instanceof AudioEntryImpl)) {
            BaseApplication.assertFail();
            return "Internal error";
        }

        String id = ((AudioEntry) mediaItem).getComposer();
        if (id == null) {
            BaseApplication.assertFail();
            return "Internal error";
        }

        Uri.Builder builder = buildApiUri(AppSignature.getInstance().decodeStrings(getApiVersion() + lookupPath));
        builder.appendQueryParameter("id", id);

        try {
            JSONObject jsonResult = requestJson(null, builder.build());
            track = parseStreamUrl(jsonResult);
            resultHolder.setValue(track);
            return null;
        } catch (LoadException e) {
            message = e.getMessage();
        } catch (Exception e) {
            message =  NetworkUtils2.maskApiHosts(e.getMessage());
        }
        return message;
    }

    /**
     * Only the first result item is used. The method returns null when success is false, when the
     * result array is empty, or when that item's "url" cannot be parsed.
     */
    static Track parseStreamUrl(JSONObject jsonResult) throws JSONException {
        boolean success = jsonResult.getBoolean("success");
        if (!success) {
            return null;
        }

        JSONArray resultArray = jsonResult.getJSONArray("result");
        if (resultArray.length() < 1) {
            return null;
        }

        JSONObject item = resultArray.getJSONObject(0);
        String streamAddr = JsonUtil.safeGetString(item, "url", null);
        Uri uri = UriUtils.parseUri(streamAddr);
        if (uri == null) {
            return null;
        }

        FormatDetector.FileFormat fileFormat;
        // The encoding becomes a file name so FormatDetector can classify it by extension: "mp3"
        // gives "a.mp3", and a missing encoding gives "a.null".
        String extension = "a." + JsonUtil.safeGetString(item, "encoding", null);
        fileFormat = FormatDetector.FileFormat.fromFileName(extension);

        FormatDetector.Codec codec = FormatDetector.Codec.fromFormat(fileFormat);
        // ADTS streams get "audio/aacp" in place of the format's own MIME type, and a format with
        // no MIME type falls back to "audio/unknown".
        String mimeType = (fileFormat == FormatDetector.FileFormat.ADTS ? "audio/aacp" : fileFormat.getMimeType());
        if (mimeType == null) {
            mimeType = "audio/unknown";
        }

        AudioTrack stream = new AudioTrack(new UriEntry(uri, true), mimeType);
        stream.setContainerStatus(fileFormat);
        stream.setEncoding(codec);
        return stream;
    }

    /**
     * Fetches the detail record for one entry and applies image and description to it in place.
     * Failures are only logged and leave the entry as it was. A null composer value fails an
     * assertion and returns without making a request.
     */
    void loadDetails(AudioEntryImpl entry) {
        String id = entry.getComposer();
        if (id == null) {
            BaseApplication.assertFail();
            return;
        }

        Uri.Builder builder = buildApiUri(AppSignature.getInstance().decodeStrings(getApiVersion() + detailPath));
        builder.appendQueryParameter("id", id);

        try {
            JSONObject jsonResult = requestJson(null, builder.build());
            applyDetails(entry, jsonResult);
        } catch (LoadException e) {
            Logger2.error(TAG, e.getMessage());
        } catch (Exception e) {
            Logger2.error(TAG, NetworkUtils2.maskApiHosts(e.getMessage()));
        }
    }

    /**
     * Reads result[0].stations[0]; success false, or an empty array at either level, leaves the
     * entry unchanged. A missing or unparsable "imageurl" returns before the description is read.
     */
    void applyDetails(AudioEntryImpl entry, JSONObject jsonResult) throws JSONException {
        boolean success = jsonResult.getBoolean("success");
        if (!success) {
            return;
        }

        JSONArray resultArray = jsonResult.getJSONArray("result");
        if (resultArray.length() < 1) {
            return;
        }

        resultArray = resultArray.getJSONObject(0).getJSONArray("stations");
        if (resultArray.length() < 1) {
            return;
        }

        JSONObject stationInfo = resultArray.getJSONObject(0);

        String imageUrl = JsonUtil.safeGetString(stationInfo, "imageurl", null);
        Uri uri = UriUtils.parseUri(imageUrl);
        if (uri == null) {
            return;
        }

        if (! uri.toString().contains("//data:image/")) { // Ignore base64 encoded images
            // The same UriEntry serves as both small and large artwork.
            UriEntry uriEntry = new UriEntry(uri, true);
            entry.setArtSmallUri(uriEntry);
            entry.setArtLargeUri(uriEntry);
        }
        String description = JsonUtil.safeGetString(stationInfo, "description", null);
        // An empty or missing description keeps whatever description the entry already had.
        if (! Strings.isNullOrEmpty(description)) {
            entry.setDescription(description);
        }
    }

    /**
     * appendEncodedPath adds the decoded path as is, without percent-encoding it again, onto the
     * base from ServiceUri.buildUri.
     */
    private static Uri.Builder buildApiUri(String apiPath) {
        Uri.Builder builder = ServiceUri.buildUri();
        builder.appendEncodedPath(apiPath);
        return builder;
    }

    /**
     * Filled on the first call that finds the map empty. Keys must match, case for case, the genre
     * text that parseStations passes in after stripping "Music, ".
     */
    private Map<String, Genre> getGenreMap() {
        if (genreMap.size() == 0) {
            genreMap.put("70's", Genre.DECADES__70S);
            genreMap.put("80's", Genre.DECADES__80S);
            genreMap.put("90's", Genre.DECADES__90S);
            genreMap.put("00's", Genre.DECADES__00S);
            genreMap.put("10's", Genre.DECADES__10S);
            genreMap.put("Adult Contemporary", Genre.POP_ADULT_CONTEMPORARY);
            genreMap.put("Alternative", Genre.ALTERNATIVE);
            genreMap.put("Christian", Genre.INSPIRATIONAL_CHRISTIAN);
            genreMap.put("Christmas", Genre.SEASONAL_AND_HOLIDAY_CHRISTMAS);
            genreMap.put("Classical", Genre.CLASSICAL);
            genreMap.put("Country", Genre.COUNTRY);
            genreMap.put("Electronic / Chill", Genre.ELECTRONIC_CHILL);
            genreMap.put("Electronic / Dance", Genre.ELECTRONIC_DANCE);
            genreMap.put("Electronic / Dubstep", Genre.ELECTRONIC_DUBSTEP);
            genreMap.put("Electronic / House", Genre.ELECTRONIC_HOUSE);
            genreMap.put("Electronic / Industrial", Genre.ALTERNATIVE_INDUSTRIAL);
            genreMap.put("Electronic / Techno", Genre.ELECTRONIC_TECHNO);
            genreMap.put("Electronic / Trance", Genre.ELECTRONIC_TRANCE);
            genreMap.put("Hip Hop", Genre.RAP_HIP_HOP);
            genreMap.put("Hit Music", Genre.POP_TOP_40);
            genreMap.put("Indian", Genre.INTERNATIONAL_INDIAN);
            genreMap.put("Jazz", Genre.JAZZ);
            genreMap.put("Latin Hits", Genre.LATIN);
            genreMap.put("Metal", Genre.METAL);
            genreMap.put("Oldies", Genre.POP_OLDIES);
            genreMap.put("Rock", Genre.ROCK);
            genreMap.put("Roots", Genre.ROOTS);
            genreMap.put("Soul", Genre.R_B_AND_URBAN_SOUL);
            genreMap.put("Standards", Genre.NOT_SPECIFIED);
            genreMap.put("World", Genre.INTERNATIONAL);
        }
        return genreMap;
    }

    /**
     * A null label returns null without touching the map; any label not in the map also gives
     * null.
     */
    private Genre findGenre(String genre) {
        if (genre == null) {
            return null;
        }
        return getGenreMap().get(genre);
    }

    /**
     * Turns a numeric Genre code, given as text, back into its service label by scanning every map
     * entry. Text that does not parse becomes -1, and when no mapped Genre has the code a
     * LoadException is thrown.
     */
    String getGenreId(String code) throws LoadException {
        int codeInt = NumberParser.parseIntOr(code, -1);

        for (Map.Entry<String, Genre> entry : getGenreMap().entrySet()) {
            if (entry.getValue().getCode() == codeInt) {
                return entry.getKey();
            }
        }
        throw new LoadException("Internal error: DFD[532]");
    }
}
