/*
 * Creates a search container entry with entity type 4 and adds no state of its own.
 */
package com.evdelin.media.model2;

import com.evdelin.media.model.DeviceId;
import com.evdelin.media.model.SearchContainer;

/**
 * Implementation of {@link SearchContainer}.
 */
public class Playlist extends ContainerEntryImpl implements SearchContainer {

    public Playlist(DeviceId deviceId, String internalId, String title) {
        super(deviceId, internalId, 4, title);
    }

}
