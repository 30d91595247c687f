/*
 * Container for a search summary row with a title, detail text and result count.
 */
package com.evdelin.media.model;

public interface SearchSummary extends ContainerEntry {
    String getSummaryTitle();

    String getSummaryDetail();

    short getResultCount();
}
