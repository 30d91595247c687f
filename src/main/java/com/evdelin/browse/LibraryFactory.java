package com.evdelin.browse;

import com.evdelin.media.model.MediaLibrary;

/**
 * Subclasses supply the BrowseSource that opens a given MediaLibrary.
 */
public abstract class LibraryFactory {
    /**
     * Creates the browse source for the given library.
     */
    public abstract BrowseSource open(MediaLibrary mediaLibrary);

}
