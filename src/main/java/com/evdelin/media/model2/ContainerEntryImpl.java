/*
 * Plain ContainerEntry implementation holding a container type, optional filter text and an
 * expandable flag. The four-argument constructor keeps the default type CONTAINER_CHILDREN, which
 * makes MediaScanner.needsScan accept the container; the five-argument constructor sets the type
 * explicitly. There is no setter for the type, so it is fixed at construction.
 */
package com.evdelin.media.model2;

import com.evdelin.media.model.ContainerEntry;
import com.evdelin.media.model.DeviceId;

public class ContainerEntryImpl extends MediaEntry implements ContainerEntry {

    public static String token2 = "c2eabfdab";
    public static int revision = 874108;

    /**
     * Default for instances built without an explicit type.
     */
    private ContainerType containerType = ContainerType.CONTAINER_CHILDREN;
    private boolean expandable;
    private String filterText;

    public ContainerEntryImpl(DeviceId id, ContainerType containerType, String contextUri, int typeCode,
                              String description) {
        super(id, contextUri, typeCode, description);
        this.containerType = containerType;
    }

    public ContainerEntryImpl(DeviceId id, String contextUri, int typeCode, String description) {
        super(id, contextUri, typeCode, description);
    }

    @Override
    public ContainerType getContainerType() {
        return this.containerType;
    }

    @Override
    public String getFilterText() {
        return this.filterText;
    }

    public void setFilterText(String value) {
        this.filterText = value;
    }

    @Override
    public boolean isExpandable() {
        return this.expandable;
    }

    public void setExpandable(boolean isExpandable) {
        this.expandable = isExpandable;
    }
}
