/*
 * Drawer fragment whose tab content is the favourites list, supplied by FavouritesTabFactory.
 */
package com.evdelin.app.zooter.browse;

import com.evdelin.app.zooter.UpnpCastBaseActivity;

public class FavouritesDrawerFragment extends BaseDrawerFragment {

    @Override
    protected UpnpCastBaseActivity createTab() {
        return new FavouritesTabFactory();
    }

}
