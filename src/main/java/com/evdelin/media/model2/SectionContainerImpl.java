/*
 * A container that also acts as a section subheader or subfooter marker in a list. The constructor
 * passes an empty context URI and a fixed type code to the parent, and stores its deviceId
 * argument as the filter text. Marker type and label stay null until their setters are called.
 */
package com.evdelin.media.model2;

import com.evdelin.media.model.ContainerEntry;
import com.evdelin.media.model.DeviceId;
import com.evdelin.media.model.SectionMarker;

public class SectionContainerImpl extends ContainerEntryImpl implements ContainerEntry, SectionMarker {

    private SectionMarker.MarkerType markerType;
    private String label;

    public SectionContainerImpl(DeviceId id, ContainerEntry.ContainerType containerType, String deviceId,
                                String subtypeOffset) {
        super(id, containerType, "", 11, subtypeOffset);
        this.setFilterText(deviceId);
    }

    @Override
    public SectionMarker.MarkerType getMarkerType() {
        return this.markerType;
    }

    public void setMarkerType(SectionMarker.MarkerType type) {
        this.markerType = type;
    }

    @Override
    public String getLabel2() {
        return this.label;
    }

    public void setLabel(String value) {
        this.label = value;
    }
}
