/*
 * Configures a browse tab over the radio directory source. Only the server is overridden; the
 * inherited root container, search and title behaviour are kept.
 */
package com.evdelin.app.zooter.browse;

import com.evdelin.app.zooter.UpnpCastBaseActivity;
import com.evdelin.media.model.DeviceId;
import com.evdelin.sources.RadioDirectorySource;

public class LibraryTabFactory extends UpnpCastBaseActivity {

    @Override
    protected DeviceId getServer() {
        return RadioDirectorySource.radiosSource;
    }

}
