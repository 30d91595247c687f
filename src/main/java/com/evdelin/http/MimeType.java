package com.evdelin.http;

import android.net.Uri;

import java.util.Locale;

public class MimeType {

    private String raw;
    private String type;
    private String subtype;
    private String parameters;

    /**
     * Needs exactly one "/". "Audio/MP4; codecs=x" gives "audio", "mp4" and "codecs=x", lowercased
     * in Locale.US so the device locale cannot change the case mapping. A null text throws
     * NullPointerException.
     */
    public static MimeType parse(String text) {
        String[] parts = text.split("/");
        if (parts.length != 2) return null;

        final String type = parts[0].trim().toLowerCase(Locale.US);
        parts = parts[1].split(";");
        final String subtype = parts[0].trim().toLowerCase(Locale.US);
        String params = "";
        if (parts.length >= 2) {
            // Only the text between the first and second ";" is kept: "a/b;x=1;y=2" keeps "x=1".
            params = parts[1].trim().toLowerCase(Locale.US);
        }

        // "/mp4" or "audio/;x" returns null. toString still returns the raw text, unchanged.
        if (type.isEmpty() || subtype.isEmpty()) return null;
        return new MimeType(text, type, subtype, params);
    }

    public MimeType(String raw, String type, String subtype, String parameters) {
        this.raw = raw;
        this.type = type;
        this.subtype = subtype;
        this.parameters = parameters;
    }

    public String getSubtype() {
        return subtype;
    }

    public String getType() {
        return type;
    }

    public String getParameters() {
        return parameters;
    }

    @Override
    public String toString() {
        return raw;
    }

    /**
     * Derive a mime type from a complete URI (with scheme, etc).
     * @param uri The URI to get name of
     * @return A best guess for the MIME type, or NULL if it could not be determined from the URI.
     */
    public static String fromUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        return fromPath(uri.getPath());
    }

    /**
     *
     * @param path A string path, like "/path/to/file.ext" or the result of Uri.getPath()
     * @return A best guess for the MIME type, or NULL if it could not be determined from the path.
     */
    public static String fromPath(String path) {
        if (path == null) {
            return null;
        }
        // "/music/song.FLAC" gives "audio/flac". A path without a dot, or one ending in ".",
        // returns null.
        int lastPeriodPos = path.lastIndexOf(".");
        int startExtPos = lastPeriodPos + 1;
        // A dot only in a directory, as in "/a.b/song", gives "b/song", which matches no case and
        // returns null.
        if (startExtPos > 0 && startExtPos < path.length()) {
            String fileExtension = path.substring(startExtPos, path.length()).trim();
            return fromExtension(fileExtension);
        }
        return null;
    }

    public static String fromExtension(String extension) {
        // Matching ignores case. An unknown extension returns null, and a null extension throws
        // NullPointerException.
        switch (extension.toLowerCase(Locale.US)) {
            // MPEG4 Audio
            case "mp4":
                return "audio/mp4";
            case "m4a":
                return "audio/m4a";

            // ADTS Audio (typically streaming AAC)
            case "adts":
                return "audio/vnd.dlna.adts";

            // AAC Audio
            case "aac":
                return "audio/aac";

            // MPEG Audio
            case "mp3":
                return "audio/mpeg";

            // FLAC Audio
            case "flac":
            case "fla":
                return "audio/flac";

            // OGG Audio
            case "ogg":
                return "audio/ogg";
            case "opus":
                return "audio/opus";

            // WAV
            case "wav":
                return "audio/wav";

            // WMA
            case "wma":
                return "audio/x-ms-wma";

            // AIFF
            case "aiff":
                return "audio/x-aiff";

            // Playlists
            case "m3u":
                // Both playlist types share one base type and differ only in the declared charset.
                // MimeType.parse keeps the charset as a lowercased parameter.
                return "audio/x-mpegurl;charset=ISO-8859-1";
            case "m3u8":
                return "audio/x-mpegurl;charset=UTF-8";

            // DSD
            case "dff":
                return "audio/x-dff";
            case "dsf":
                return "audio/x-dsf";
            case "dsd":
                return "audio/x-dsd";

        }
        return null;
    }

}
