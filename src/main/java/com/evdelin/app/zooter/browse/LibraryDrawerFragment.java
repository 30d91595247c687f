/*
 * Drawer fragment whose tab content comes from LibraryTabFactory.
 */
package com.evdelin.app.zooter.browse;

import com.evdelin.app.zooter.UpnpCastBaseActivity;

public class LibraryDrawerFragment extends BaseDrawerFragment {


    @Override
    protected UpnpCastBaseActivity createTab() {
        return new LibraryTabFactory();
    }

}
