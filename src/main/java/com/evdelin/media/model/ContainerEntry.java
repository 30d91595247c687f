/*
 * Contract for a browsable node that groups others; its ContainerType says whether it lists
 * children or holds one kind of search result.
 */
package com.evdelin.media.model;

public interface ContainerEntry extends MediaNode {
    enum ContainerType {
        NONE,                     // 0 0 0 0
        CONTAINER_CHILDREN,  // 0 0 0 1
        SEARCH_SUMMARY,     // 0 0 1 0
        SEARCH_TRACKS,      // 0 0 1 1
        SEARCH_ALBUMS,      // 0 1 0 0
        SEARCH_ARTISTS,     // 0 1 0 1
        ;
        /**
         * values() allocates a new array on each call; this holds one shared copy.
         */
        public static final ContainerType[] VALUES = ContainerType.values();
    }

    ContainerType getContainerType();

    String getFilterText();

    boolean isExpandable();
}
