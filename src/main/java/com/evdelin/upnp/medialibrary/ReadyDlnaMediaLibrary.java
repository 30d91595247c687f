/*
 * Specialises the UPnP media library to report the client-side sort entry from getSortMethod,
 * where the base class reports server sort by track number, and to tag itself "readydlna" in
 * diagnostics.
 */
package com.evdelin.upnp.medialibrary;

import com.evdelin.app.BaseApplication;
import com.evdelin.media.model.MediaLibrary;
import com.evdelin.upnp.R;

public class ReadyDlnaMediaLibrary extends UpnpMediaLibrary {

    public ReadyDlnaMediaLibrary(MediaLibrary library) {
        super(library);
    }

    @Override
    public String getSortMethod() {
        return BaseApplication.getAppContext().getString(
                R.string.pref_entryvalue_sort_method_for_album_tracks__clientsort);
    }

    @Override
    protected String clearAllCaches() {
        return "readydlna";
    }
}
