/*
 * Marks a list item as a section subheader or subfooter with its own label.
 */
package com.evdelin.media.model;

public interface SectionMarker {

    enum MarkerType {
        SUBHEADER,
        SUBFOOTER
    }

    MarkerType getMarkerType();

    String getLabel2();
}
