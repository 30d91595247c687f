/*
 * Holds a resource's URI, MIME type, path and a long value reported by getLastModified(), all read
 * and written under the object's own lock. Only applyUpdate() runs without the lock, handing the
 * current URI to the browse source for resolving.
 */
package com.evdelin.media.model2;

import com.evdelin.http.UriEntry;
import com.evdelin.browse.BrowseSource;
import com.evdelin.util2.Holders;

/**
 * Implementation of {@link com.evdelin.media.model.MediaResource}.
 */
public class BaseMediaResource implements com.evdelin.media.model.MediaResource {
    /**
     * Returned by getLastModified(), so a new resource reports -2 until setOffset() is called.
     */
    private long offset = -2L;
    private UriEntry uri;
    /**
     * Holds the MIME type passed to the constructor, returned by getMimeType() and changed through
     * setLabel().
     */
    private String label;
    /**
     * Set only by the constructor, so getPath() returns the same path for the object's lifetime.
     */
    private String name;

    public BaseMediaResource(UriEntry image, String mimeType, String path) {
        uri = image;
        label = mimeType;
        name = path;
    }

    @Override
    public synchronized UriEntry getUriEntry() {
        return uri;
    }

    public synchronized void setUri(UriEntry uri) {
        this.uri = uri;
    }

    @Override
    public synchronized String getMimeType() {
        return label;
    }

    public synchronized void setLabel(String label) {
        this.label = label;
    }

    @Override
    public synchronized String getPath() {
        return name;
    }

    @Override
    public synchronized long getLastModified() {
        return offset;
    }

    public synchronized void setOffset(long offset) {
        this.offset = offset;
    }

    @Override
    public void applyUpdate(BrowseSource source, Holders.ObjectHolder holder) {
        // Unlike MediaEntry, this passes the URI even when it is null. getUriEntry() takes the
        // lock, but resolveUri runs outside it.
        source.resolveUri(this.getUriEntry(), holder);
    }
}
