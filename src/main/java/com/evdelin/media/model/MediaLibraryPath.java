/*
 * Represents a slash-separated library path in which each segment is stored URI-encoded, so a
 * slash inside a name cannot be mistaken for a separator. The name is encoded on construction,
 * while the parent is kept as an already encoded path string. fromFullPath parses the string
 * produced by getFullPath back into an equal path, and the segment getters decode each part.
 * Invalid input throws in debug builds and yields a placeholder path otherwise.
 */
package com.evdelin.media.model;

import android.net.Uri;
import android.text.TextUtils;

import com.evdelin.app.BaseApplication;
import com.evdelin.util2.Logger2;

public class MediaLibraryPath {

    /**
     * Last segment, always encoded with Uri.encode.
     */
    private String encodedName;
    /**
     * Encoded parent path, or null for a top-level name; the constructor rejects a parent that is
     * empty or starts or ends with '/'.
     */
    private String encodedParent;

    public MediaLibraryPath(String name) {
        this.encodedName = Uri.encode(name);
        this.encodedParent = null;
    }

    /**
     * parent must already be encoded, and name is raw and gets encoded here. Example: parent
     * "music/rock" with name "AC/DC" stores "AC%2FDC", giving the full path "music/rock/AC%2FDC".
     */
    public MediaLibraryPath(String parent, String name) {
        if ((TextUtils.isEmpty(parent) || parent.charAt(0) == '/' || parent.charAt(parent.length() - 1) == '/')) {
            if (BaseApplication.isDebugBuild()) {
                throw new IllegalStateException();
            }
            this.encodedName = Uri.encode("??");
            this.encodedParent = null;
            return;
        }
        if (TextUtils.isEmpty(name)) {
            if (BaseApplication.isDebugBuild()) {
                throw new IllegalStateException();
            }
            this.encodedName = Uri.encode("???");
            this.encodedParent = null;
            return;
        }
        this.encodedName = Uri.encode(name);
        this.encodedParent = parent;
    }

    public String getFullPath() {
        return encodedParent == null ? encodedName : encodedParent + "/" + encodedName;
    }

    public String getName() {
        return Uri.decode(encodedName);
    }

    /**
     * Returns the parent still in encoded form, unlike getName.
     */
    public String getParentName() {
        return encodedParent;
    }

    public MediaLibraryPath getParentPath() {
        return encodedParent == null ? null : fromFullPath(this.encodedParent);
    }

    public String[] getParentSegments() {
        if (encodedParent == null) {
            return new String[0];
        }
        // Splitting the encoded string keeps encoded slashes inside their segment; "music/rock"
        // yields "music" and "rock" before decoding.
        String[] segments = this.encodedParent.split(String.valueOf('/'));
        int i = 0;
        String[] result = new String[segments.length];
        for (String s: segments) {
            result[i++] = Uri.decode(s);
        }
        return result;
    }

    public String[] getSegments() {
        String[] parentSegments = getParentSegments();
        String[] result = new String[parentSegments.length + 1];
        System.arraycopy(parentSegments, 0, result, 0, parentSegments.length);
        result[parentSegments.length] = Uri.decode(this.encodedName);
        return result;
    }

    /**
     * Splits at the last '/' only. "music/rock/AC%2FDC" gives parent "music/rock" and child
     * "AC/DC", which the constructor re-encodes; a string with no '/' becomes a top-level path.
     */
    public static MediaLibraryPath fromFullPath(String fullPath) {
        if (!TextUtils.isEmpty(fullPath) && fullPath.charAt(0) != '/' && fullPath.charAt(fullPath.length() - 1) != '/') {
            int ix = fullPath.lastIndexOf("/");
            if (ix < 0) {
                return new MediaLibraryPath(Uri.decode(fullPath));
            }
            String parent = fullPath.substring(0, ix);
            String child = fullPath.substring(ix + 1, fullPath.length());
            return new MediaLibraryPath(parent, Uri.decode(child));
        }
        if (BaseApplication.isDebugBuild()) {
            Logger2.error("MediaLibraryPath", "Invalid fullPath=" + fullPath);
            throw new IllegalStateException("fullPath=" + fullPath);
        }
        return new MediaLibraryPath("????");
    }

    /**
     * Picks one of two fixed keys, depending on whether the application instance exists yet.
     */
    public static String getCacheKey() {
        return BaseApplication.getInstance() != null ? "abf" : "07d";
    }
}
