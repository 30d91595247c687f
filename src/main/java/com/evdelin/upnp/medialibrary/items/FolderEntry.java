/*
 * Exposes a generic UPnP container as a SearchContainer with fixed type code 4; otherwise it
 * behaves exactly like ContainerEntry.
 */
package com.evdelin.upnp.medialibrary.items;

import com.evdelin.media.model.DeviceId;
import com.evdelin.media.model.MediaLibraryPath;
import com.evdelin.media.model.SearchContainer;
import com.evdelin.upnp.medialibrary.UpnpMediaLibrary.ContainerRefs;

import org.jupnp.support.model.container.Container;

public class FolderEntry extends ContainerEntry
        implements SearchContainer {

    public FolderEntry(DeviceId parent, Container item,
                       MediaLibraryPath path, ContainerRefs uriResolver) {
        super(parent, item, path, 4,
                uriResolver);
    }

}
