/*
 * Drawer fragment whose tab content is the my-stations list, supplied by MyStationsTabFactory.
 */
package com.evdelin.app.zooter.browse;

import com.evdelin.app.zooter.UpnpCastBaseActivity;

public class MyStationsDrawerFragment extends BaseDrawerFragment {


    @Override
    protected UpnpCastBaseActivity createTab() {
        return new MyStationsTabFactory();
    }
}
