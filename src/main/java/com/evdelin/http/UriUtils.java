/*
 * Static helpers for android.net.Uri and java.net.URL: swapping a URI's authority, deciding
 * whether a URI points off-device, resolving host and port with scheme defaults, taking a file
 * extension, and parsing or reading query parameters without throwing. Most methods return null,
 * or the input unchanged, on null or unusable input, so callers must check results. HostPort is
 * the value returned by both getHostPort overloads and formats itself as host:port.
 */
package com.evdelin.http;

import android.net.Uri;
import android.text.TextUtils;

import com.evdelin.app.BaseApplication;
import com.evdelin.util2.Logger2;

import java.net.URL;

public class UriUtils {

    public static class HostPort {
        public final String host;
        public final int port;

        public HostPort(String host, int port) {
            this.host = host;
            this.port = port;
        }

        public String getAddress() {
            return joinHostPort(host, port);
        }

        public String withPort(String host) {
            return joinHostPort(host, port);
        }

        public static String joinHostPort(String host, int port) {
            return host + ":" + port;
        }
    }

    public static Uri withAuthorityIfHttp(Uri uri, String encodedAuthority) {
        if (uri == null) {
            return null;
        }
        if (TextUtils.isEmpty(encodedAuthority)) {
            // Nothing to replace with.
            return uri;
        }
        String scheme = uri.getScheme();
        // startsWith("http") accepts both http and https; any other scheme keeps its original
        // authority.
        if ((scheme == null) || !scheme.startsWith("http")) {
            // Not HTTP. Don't replace.
            return uri;
        }

        return withAuthority(uri, encodedAuthority);
    }

    /**
     * Replaces the whole authority (user info, host and port) through buildUpon, leaving scheme,
     * path, query and fragment as they were; the value must already be encoded.
     */
    public static Uri withAuthority(Uri uri, String encodedAuthority) {
        if (uri == null) {
            return null;
        }
        if (TextUtils.isEmpty(encodedAuthority)) {
            // Nothing to replace with.
            return uri;
        }

        return uri.buildUpon()
                .encodedAuthority(encodedAuthority)
                .build();
    }

    /**
     * Remote means a scheme other than file or content, and no authority starting with
     * "localhost:". A URI with no authority counts as remote, and so does a bare "localhost"
     * without a port.
     */
    public static boolean isRemoteUri(Uri uri) {
        if (!"file".equals(uri.getScheme()) && !"content".equals(uri.getScheme())) {
            String authority = uri.getAuthority();
            return (authority == null) || !authority.startsWith("localhost:");
        }
        return false;
    }

    public static boolean isNetworkUri(Uri uri) {
        return isRemoteUri(uri);
    }

    public static boolean isPlayable(Uri uri) {
        return uri != null && isRemoteUri(uri);
    }

    public static HostPort getHostPort(Uri uri) {
        if (uri == null) {
            return null;
        }
        String host = uri.getHost();
        if (TextUtils.isEmpty(host)) {
            return null;
        }

        // getPort is -1 when the URI has no explicit port, so only http (80) and https (443) get
        // defaults, and any other scheme without a port yields null.
        int port = uri.getPort();
        if (port < 0) {
            // Default ports
            if (TextUtils.equals(uri.getScheme(), "http")) {
                port = 80;
            } else if (TextUtils.equals(uri.getScheme(), "https")) {
                port = 443;
            } else {
                return null;
            }
        }

        return new HostPort(host, port);
    }

    public static HostPort getHostPort(URL url) {
        if (url == null) {
            return null;
        }
        // URL.getDefaultPort is -1 for protocols with no known default, and the check below turns
        // that into null.
        int port = (url.getPort() < 0) ? url.getDefaultPort() : url.getPort();
        String host = url.getHost();
        if ((port < 0) || TextUtils.isEmpty(host)) {
            return null;
        }
        return new HostPort(host, port);
    }

    public static String getFileExtension(String name) {
        if (name == null) {
            return null;
        }
        // Takes the text after the last period: "archive.tar.gz" gives "gz", while "name." and
        // "noext" both give null.
        int period = name.lastIndexOf('.');
        if ((period < 0) || (period >= name.length() - 1)) {
            return null;
        }
        return name.substring(period + 1, name.length());
    }

    public static Uri parseUri(String uri) {
        if ((uri == null) || uri.isEmpty()) {
            return null;
        }
        Uri uri2;
        try {
            uri2 = Uri.parse(uri);
        } catch (Exception e) {
            uri2 = null;

            // This is not expected to ever happen.
            BaseApplication.assertFailWith(e);
        }
        return uri2;
    }

    public static String getQueryParam(Uri uri, String key) {
        if (uri == null) {
            return null;
        }

        // getQueryParameter throws on opaque URIs such as "mailto:x", so any failure is logged and
        // treated as a missing parameter.
        try {
            return uri.getQueryParameter(key);
        } catch (Exception e) {
            Logger2.error("UU:162", e.toString());
            return null;
        }
    }
}
