/**
 * Stand-in for the two internet-radio directory web APIs that the app browses, which can't be
 * reached here: the Shoutcast directory (read by shoutcast.StationRepository) and the station
 * search (read by provider.search.DarFmStationSearch). It serves a small station list that it is
 * given, over HTTP on this machine's loopback address, and answers the requests those classes make
 * in the JSON forms that they parse. It tells the requests apart by their query parameters, so it
 * needs none of the APIs' (encoded) hosts or paths. {@link #client()} is an OkHttp client whose
 * interceptor leads every request here; hand it to browse.ApiHttpClient.client.
 * <p>
 * It also answers the directory's tune-in playlist (an M3U listing the station's stream), which the
 * player fetches with java.net from the tune-in host that the directory's listings point to (their
 * BaseM3u path). {@link #proxySelector()} leads java.net connections for that path to this stand-in
 * as their HTTP proxy, and every other connection direct; hand it to ProxySelector.setDefault.
 * <p>
 * Each station is a JSON object with: id, name, genre ("Rock" or, for a sub-genre, "Rock/Indie"),
 * mediaType ("audio/mpeg" or "audio/aacp"), bitrate (kbps), city, artist and title (playing now),
 * url (the stream), encoding ("mp3", "aac"), logo and description.
 */
package com.evdelin.standin;

import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class RadioDirectoryStandIn {
    /** The path of the tune-in playlist, as the directory's listings give it (BaseM3u). */
    private static final String TUNE_IN = "/tunein.m3u";
    private final List<JSONObject> stations = new ArrayList<>();
    /** Genre ids by genre name ("Rock", "Rock/Indie"), numbered in order of first appearance. */
    private final Map<String, Integer> genreIds = new LinkedHashMap<>();
    private final HttpServer server;

    public RadioDirectoryStandIn(JSONArray stationList) throws IOException, JSONException {
        for (int i = 0; i < stationList.length(); i++) {
            JSONObject station = stationList.getJSONObject(i);
            stations.add(station);
            String genre = station.optString("genre");
            if (genre.contains("/") && !genreIds.containsKey(topGenre(station))) {
                genreIds.put(topGenre(station), genreIds.size() + 1);
            }
            if (!genreIds.containsKey(genre)) {
                genreIds.put(genre, genreIds.size() + 1);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** A client that sends each request, path and query unchanged, to this stand-in. */
    public OkHttpClient client() {
        final InetSocketAddress address = server.getAddress();
        return new OkHttpClient.Builder().addInterceptor(chain -> {
            Request request = chain.request();
            HttpUrl url = request.url().newBuilder().scheme("http")
                    .host(address.getAddress().getHostAddress()).port(address.getPort()).build();
            return chain.proceed(request.newBuilder().url(url).build());
        }).build();
    }

    /** Leads java.net connections for the tune-in playlist here, and every other connection direct. */
    public ProxySelector proxySelector() {
        final Proxy here = new Proxy(Proxy.Type.HTTP, server.getAddress());
        return new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(TUNE_IN.equals(uri.getPath()) ? here : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        };
    }

    private void handle(HttpExchange exchange) throws IOException {
        Uri request = Uri.parse(exchange.getRequestURI().toString());
        if (TUNE_IN.equals(request.getPath())) {
            String stream = streamUrl(request.getQueryParameter("id"));
            send(exchange, stream == null ? 404 : 200, "audio/x-mpegurl",
                    (stream == null ? "" : "#EXTM3U\n" + stream + "\n").getBytes(StandardCharsets.ISO_8859_1));
            return;
        }
        int status = 200;
        byte[] body;
        try {
            JSONObject answer = answer(request);
            if (answer == null) {
                status = 404;
                answer = new JSONObject().put("ErrorCode", "404").put("ErrorMessage", "Unknown request");
            }
            body = answer.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            status = 500;
            body = e.toString().getBytes(StandardCharsets.UTF_8);
        }
        send(exchange, status, "application/json", body);
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(Uri request) throws JSONException {
        if (request.getQueryParameter("q") != null) {
            return searchAnswer(request.getQueryParameter("q"), request.getQueryParameter("t"));
        }
        if (request.getQueryParameter("id") != null) {
            return streamAnswer(request.getQueryParameter("id"));
        }
        String keyword = request.getQueryParameter("s");
        String genreId = request.getQueryParameter("genreid");
        if (keyword != null || genreId != null || request.getQueryParameter("limit") != null) {
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject station : stations) {
                boolean matches = keyword != null ? contains(station, "name", keyword) || contains(station, "genre", keyword)
                        : genreId == null || genreId.equals("" + genreIds.get(station.optString("genre")))
                        || genreId.equals("" + genreIds.get(topGenre(station)));
                String mediaType = request.getQueryParameter("mediatype");
                String bitrate = request.getQueryParameter("bitrate");
                if (matches && (mediaType == null || mediaType.equals(station.optString("mediaType")))
                        && (bitrate == null || bitrate.equals("" + station.optInt("bitrate")))) {
                    found.add(station);
                }
            }
            return directoryStations(found, intParameter(request, "offset"), intParameter(request, "limit"));
        }
        return request.getQueryParameterNames().isEmpty() ? directoryGenres() : null;
    }

    /** A Shoutcast-directory page of stations. */
    private JSONObject directoryStations(List<JSONObject> found, int offset, int limit) throws JSONException {
        JSONArray page = new JSONArray();
        for (int i = offset; i < found.size() && page.length() < limit; i++) {
            JSONObject station = found.get(i);
            page.put(new JSONObject().put("i", station.getString("id")).put("n", station.optString("name"))
                    .put("m", station.optString("mediaType")).put("b", "" + station.optInt("bitrate"))
                    .put("g", station.optString("genre")).put("l", station.optString("logo", null)));
        }
        return new JSONObject().put("TuneIn", new JSONObject().put("BaseM3u", TUNE_IN)).put("Stations", page);
    }

    /** The Shoutcast directory's genre tree: top-level genres, each with its sub-genres. */
    private JSONObject directoryGenres() throws JSONException {
        JSONArray top = new JSONArray();
        for (Map.Entry<String, Integer> genre : genreIds.entrySet()) {
            if (genre.getKey().contains("/")) {
                continue;
            }
            JSONArray subGenres = new JSONArray();
            for (Map.Entry<String, Integer> sub : genreIds.entrySet()) {
                if (sub.getKey().startsWith(genre.getKey() + "/")) {
                    subGenres.put(new JSONObject().put("i", "" + sub.getValue())
                            .put("n", sub.getKey().substring(genre.getKey().length() + 1)));
                }
            }
            top.put(new JSONObject().put("i", "" + genre.getValue()).put("n", genre.getKey())
                    .put("sgl", new JSONObject().put("g", subGenres)));
        }
        return new JSONObject().put("data", new JSONObject().put("pgl", new JSONObject().put("g", top)));
    }

    /** A station-search answer; type 0 searches names, 1 genres, 3 cities, 10 artists, 11 titles. */
    private JSONObject searchAnswer(String text, String type) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject station : stations) {
            boolean matches = "1".equals(type) ? topGenre(station).equalsIgnoreCase(text)
                    : contains(station, "0".equals(type) ? "name" : "3".equals(type) ? "city"
                    : "10".equals(type) ? "artist" : "11".equals(type) ? "title" : "", text);
            if (matches) {
                result.put(new JSONObject().put("station_id", station.getString("id"))
                        .put("callsign", station.optString("name")).put("genre", topGenre(station))
                        .put("artist", station.optString("artist", "null")).put("title", station.optString("title", "null")));
            }
        }
        return new JSONObject().put("success", true).put("result", result);
    }

    /** A station's stream and its details, in one answer to the stream and the details look-ups. */
    private JSONObject streamAnswer(String id) throws JSONException {
        for (JSONObject station : stations) {
            if (id.equals(station.getString("id"))) {
                JSONObject details = new JSONObject().put("imageurl", station.optString("logo", null))
                        .put("description", station.optString("description", null));
                return new JSONObject().put("success", true).put("result", new JSONArray().put(new JSONObject()
                        .put("url", station.optString("url", null)).put("encoding", station.optString("encoding", null))
                        .put("stations", new JSONArray().put(details))));
            }
        }
        return new JSONObject().put("success", false);
    }

    private String streamUrl(String id) {
        for (JSONObject station : stations) {
            if (station.optString("id").equals(id)) {
                return station.optString("url", null);
            }
        }
        return null;
    }

    private static String topGenre(JSONObject station) {
        return station.optString("genre").split("/")[0];
    }

    private static boolean contains(JSONObject station, String field, String text) {
        return station.optString(field).toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT));
    }

    private static int intParameter(Uri request, String name) {
        String value = request.getQueryParameter(name);
        return value == null ? (name.equals("limit") ? Integer.MAX_VALUE : 0) : Integer.parseInt(value);
    }
}
