/**
 * Stand-in for the Last.fm web service (API 2.0), which can't be reached here. It listens over HTTP
 * on this machine's loopback address and answers the calls that accounts.LastFmScrobbler makes
 * through last.fm-java: auth.getMobileSession for the accounts it is given, and
 * track.updateNowPlaying and track.scrobble for the sessions it has issued, in the XML forms that
 * last.fm-java parses. It records each now-playing update and scrobble it accepts. It takes any
 * API key and does not check signatures (it holds no secret).
 * <p>
 * Point last.fm-java at it with {@code Caller.getInstance().setApiRootUrl(standIn.apiRoot())}.
 */
package com.evdelin.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.umass.util.StringUtilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class LastFmStandIn {
    private final HttpServer server;
    private final Map<String, String> passwords = new HashMap<>();
    /** User names by session key. */
    private final Map<String, String> sessions = new HashMap<>();
    private final List<Map<String, String>> scrobbles = new ArrayList<>();
    private final List<Map<String, String>> nowPlaying = new ArrayList<>();

    public LastFmStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/2.0/", this::handle);
        server.start();
    }

    public String apiRoot() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/2.0/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addUser(String username, String password) {
        passwords.put(username, password);
    }

    /** The parameters of each accepted scrobble, with "user" set to the session's user. */
    public synchronized List<Map<String, String>> scrobbles() {
        return new ArrayList<>(scrobbles);
    }

    /** The parameters of each accepted now-playing update, with "user" set to the session's user. */
    public synchronized List<Map<String, String>> nowPlaying() {
        return new ArrayList<>(nowPlaying);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Parameters are read only from the request body, so any sent in the URL query are
        // ignored. Last.fm also reads parameters from the URL query.
        Map<String, String> params = parseForm(readAll(exchange.getRequestBody()));
        int status = 200;
        String content;
        synchronized (this) {
            String method = String.valueOf(params.get("method"));
            // Only these three methods are answered. Any other method gets error 3 here, including
            // methods the real service offers.
            if (method.equals("auth.getMobileSession")) {
                String username = params.get("username");
                String password = passwords.get(username);
                // Last.fm's mobile auth token: md5(username + md5(password)).
                if (password != null && StringUtilities.md5(username + StringUtilities.md5(password))
                        .equals(params.get("authToken"))) {
                    String key = UUID.randomUUID().toString().replace("-", "");
                    sessions.put(key, username);
                    content = "<session><name>" + xml(username) + "</name><key>" + key
                            + "</key><subscriber>0</subscriber></session>";
                } else {
                    status = 403;
                    content = error(4, "Authentication Failed - You do not have permissions to access the service");
                }
            } else if (method.equals("track.updateNowPlaying") || method.equals("track.scrobble")) {
                String user = sessions.get(params.get("sk"));
                if (user == null) {
                    status = 403;
                    content = error(9, "Invalid session key - Please re-authenticate");
                } else {
                    Map<String, String> track = new LinkedHashMap<>(params);
                    track.keySet().removeAll(Arrays.asList("method", "api_key", "api_sig", "sk"));
                    track.put("user", user);
                    String body = "<track corrected=\"0\">" + xml(track.get("track")) + "</track>"
                            + "<artist corrected=\"0\">" + xml(track.get("artist")) + "</artist>"
                            + "<album corrected=\"0\">" + xml(track.get("album")) + "</album>"
                            + "<albumArtist corrected=\"0\">" + xml(track.get("albumArtist")) + "</albumArtist>";
                    // Every scrobble is reported as one accepted track, with corrected="0" and the
                    // fields echoed as sent. Last.fm can correct names or ignore a scrobble, and
                    // reports either in these same fields.
                    if (method.equals("track.scrobble")) {
                        scrobbles.add(Collections.unmodifiableMap(track));
                        content = "<scrobbles accepted=\"1\" ignored=\"0\"><scrobble>" + body
                                + "<timestamp>" + xml(track.get("timestamp")) + "</timestamp>"
                                + "<ignoredMessage code=\"0\"></ignoredMessage></scrobble></scrobbles>";
                    } else {
                        nowPlaying.add(Collections.unmodifiableMap(track));
                        content = "<nowplaying>" + body + "<ignoredMessage code=\"0\"></ignoredMessage></nowplaying>";
                    }
                }
            } else {
                status = 400;
                content = error(3, "Invalid Method - No method with that name in this package");
            }
        }
        String ok = status == 200 ? "ok" : "failed";
        byte[] response = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<lfm status=\"" + ok + "\">"
                + content + "</lfm>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, response.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response);
        }
    }

    private static String error(int code, String message) {
        return "<error code=\"" + code + "\">" + xml(message) + "</error>";
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String xml(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
