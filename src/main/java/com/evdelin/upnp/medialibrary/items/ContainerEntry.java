/*
 * Adapts a jupnp Container to the container entry model by returning it as the DIDL object, so the
 * base class reads title, art and properties from it. It always reports children-type content.
 */
package com.evdelin.upnp.medialibrary.items;

import com.evdelin.media.model.DeviceId;
import com.evdelin.media.model.MediaLibraryPath;
import com.evdelin.upnp.medialibrary.UpnpMediaLibrary.ContainerRefs;
import com.evdelin.upnp.util.DidlDump;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.container.Container;

public class ContainerEntry extends BaseEntry implements com.evdelin.media.model.ContainerEntry {

    private Container container;

    public ContainerEntry(DeviceId parent, Container container, MediaLibraryPath path,
                          int typeCode, ContainerRefs uriResolver) {
        super(parent, path, typeCode, uriResolver);
        this.container = container;
    }

    @Override
    protected DIDLObject getDidlObject() {
        return container;
    }

    public Container getContainer() {
        return container;
    }

    @Override
    public ContainerType getContainerType() {
        return ContainerType.CONTAINER_CHILDREN;
    }

    @Override
    public boolean isExpandable() {
        // Only a present, searchable container counts as expandable.
        return container != null && container.isSearchable();
    }

    @Override
    public String getKind() {
        // The kind text joins a dump of the container with a dump of the description string held
        // by the base class.
        return DidlDump.describeContainer(container) + DidlDump.describeXml(getDescription());
    }

    @Override
    public String getFilterText() {
        return null;
    }
}
