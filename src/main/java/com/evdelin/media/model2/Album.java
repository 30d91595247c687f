/*
 * Stores a marker category and a label on a media container created with entity type 103, exposing
 * them through getMarkerType() and getLabel2().
 */
package com.evdelin.media.model2;

import com.evdelin.media.model.DeviceId;
import com.evdelin.media.model.MediaItem;
import com.evdelin.media.model.SectionMarker;

/**
 * A {@link MediaContainer} that is also a {@link SectionMarker}.
 */
public class Album extends MediaContainer implements MediaItem, SectionMarker {
    /**
     * Null until setCategory() is called, and getMarkerType() returns it unchanged.
     */
    private MarkerType category;
    /**
     * Separate from the inherited getLabel(), which returns the subtitle, so the two labels can
     * differ.
     */
    private String label;

    public Album(DeviceId deviceId, String internalId, String title) {
        super(deviceId, internalId, 103, title);
    }

    @Override
    public MarkerType getMarkerType() {
        return category;
    }

    public void setCategory(MarkerType category) {
        this.category = category;
    }

    @Override
    public String getLabel2() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
