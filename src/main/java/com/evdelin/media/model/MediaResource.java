/*
 * Contract for one concrete media resource: its mime type, location, modification time and update
 * hook.
 */
package com.evdelin.media.model;

import com.evdelin.http.UriEntry;
import com.evdelin.browse.BrowseSource;
import com.evdelin.util2.Holders;

public interface MediaResource {
    String getMimeType();

    void applyUpdate(BrowseSource update, Holders.ObjectHolder childHolder);

    long getLastModified();

    String getPath();

    UriEntry getUriEntry();
}
