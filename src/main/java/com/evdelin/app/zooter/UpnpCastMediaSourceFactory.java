/*
 * Chooses the browse source for a media library: roots matching provider "UPNP" get a
 * UpnpMediaLibrary, all others the base factory's choice.
 */
package com.evdelin.app.zooter;

import com.evdelin.browse.BrowseSource;
import com.evdelin.browse.MediaFragmentFactory;
import com.evdelin.media.model.MediaLibrary;
import com.evdelin.upnp.medialibrary.UpnpMediaLibrary;

public class UpnpCastMediaSourceFactory extends MediaFragmentFactory {

    @Override
    public BrowseSource open(MediaLibrary library) {
        if (library.getRootCollection().matchesProvider("UPNP")) {
            return UpnpMediaLibrary.create(library);
        }

        return super.open(library);
    }
}
