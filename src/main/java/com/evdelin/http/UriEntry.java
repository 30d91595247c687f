/*
 * Holds a URI with an enabled flag and optional label, and round-trips them through a
 * colon-separated string: encode percent-encodes the URI and label so their own colons cannot
 * split fields, and parse reverses that.
 */
package com.evdelin.http;

import android.net.Uri;

import com.evdelin.app.BaseApplication;

public class UriEntry {
    private boolean enabled;
    private Uri uri;
    private String label;

    public UriEntry(Uri uri, boolean enabled) {
        this.uri = uri;
        this.enabled = enabled;
    }

    public UriEntry(Uri uri, boolean enabled, String label) {
        this.uri = uri;
        this.enabled = enabled;
        this.label = label;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getLabel() {
        return label;
    }

    public String encode() {
        String value = Uri.encode(uri.toString()) + ":" + enabled;
        if (label != null) value += (":" + Uri.encode(label));
        return value;
    }

    public static UriEntry parse(String encoded) {
        if (encoded == null) return null;
        // The -1 limit keeps trailing empty fields, so "x:true:" parses with an empty label rather
        // than null.
        String[] parts = encoded.split(":", -1);
        if (parts.length < 2) return null;
        UriEntry result;
        try {
            Uri uri = Uri.parse(Uri.decode(parts[0]));
            // Any value other than "true", ignoring case, becomes false.
            boolean enabled = Boolean.valueOf(parts[1]);
            String label = parts.length >= 3
                    ? Uri.decode(parts[2]) : null;
            result = new UriEntry(uri, enabled, label);
        } catch (Exception e) {
            // Decoding or parsing failures assert and return null, matching the result for too few
            // fields.
            BaseApplication.assertFail();
            result = null;
        }
        return result;
    }

    @Override
    public String toString() {
        // Unencoded, so a URI or label containing colons would not read back through parse.
        String value = uri.toString() + ":" + enabled;
        if (label != null) value += (":" + label);
        return value;
    }
}
