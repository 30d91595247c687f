/*
 * Specialises the UPnP media library only by reporting "minimserver" as its tag in getSourceName
 * diagnostics.
 */
package com.evdelin.upnp.medialibrary;

import com.evdelin.media.model.MediaLibrary;

public class MinimServerMediaLibrary extends UpnpMediaLibrary {

    public MinimServerMediaLibrary(MediaLibrary library) {
        super(library);
    }

    @Override
    protected String clearAllCaches() {
        return "minimserver";
    }
}
