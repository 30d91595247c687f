/*
 * Marker type for containers of search results; it adds nothing to ContainerEntry.
 */
package com.evdelin.media.model;

public interface SearchContainer extends ContainerEntry {
}
