/*
 * Base contract for every browsable item: artwork URIs, identifiers, display and sort names,
 * position, owning device and parent path, plus applyUpdate to merge fresh browse data and refresh
 * to reload.
 */
package com.evdelin.media.model;

import com.evdelin.http.UriEntry;
import com.evdelin.browse.BrowseSource;
import com.evdelin.util2.Holders;

public interface MediaNode {
    UriEntry getArtLargeUri();

    UriEntry getArtRemoteSmallUri();

    UriEntry getArtSmallUri();

    String getKey();

    String getLabel();

    String getInternalId();

    String getDisplayName();

    String getSortName();

    String getUniqueId();

    boolean isMissingMetadata();

    void setMissingMetadata(boolean isVisible);

    String getKind();

    int getPosition();

    int getEntityType();

    void refresh();

    DeviceId getDeviceId();

    String getParentPath();

    String getTitle();

    void applyUpdate(BrowseSource update, Holders.ObjectHolder childHolder);
}
