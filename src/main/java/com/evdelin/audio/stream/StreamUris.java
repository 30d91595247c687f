package com.evdelin.audio.stream;

import android.net.Uri;
import android.text.TextUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Recognises internet-radio servers from their response headers, and gives the URI that makes a
 * SHOUTcast server send the plain stream instead of its web page.
 */
public class StreamUris {

    public static boolean isShoutcast(Map<String, List<String>> headers) {
        return headerContains(headers, "server", "shoutcast") || headerContains(headers, "icy-notice2", "shoutcast");
    }

    public static boolean isIcecast(Map<String, List<String>> headers) {
        return headerContains(headers, "server", "icecast") || headers != null && findHeader(headers, "ice-audio-info") != null;
    }

    /**
     * A server root ("" or "/") becomes "/;", the path SHOUTcast serves the stream on.
     */
    public static Uri rewrite(Uri uri) {
        String path = uri.getPath();
        if (TextUtils.isEmpty(path) || "/".equals(path)) {
            return uri.buildUpon().path("/;").build();
        }
        return uri;
    }

    private static boolean headerContains(Map<String, List<String>> headers, String name, String text) {
        List<String> values = headers == null ? null : findHeader(headers, name);
        if (values != null) {
            for (String value : values) {
                if (value != null && value.toLowerCase(Locale.US).contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static List<String> findHeader(Map<String, List<String>> headers, String name) {
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if (header.getKey() != null && header.getKey().equalsIgnoreCase(name)) {
                return header.getValue();
            }
        }
        return null;
    }
}
