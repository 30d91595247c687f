/*
 * Configures a browse tab over the my-stations container of the ZooterRadioProvider source. Search
 * is turned off, and the title comes from the attached activity's string resources.
 */
package com.evdelin.app.zooter.browse;

import android.support.v7.app.AppCompatActivity;

import com.evdelin.app.radio.R;
import com.evdelin.app.zooter.UpnpCastBaseActivity;
import com.evdelin.genre.ZooterRadioProvider;
import com.evdelin.media.model.ContainerEntry;
import com.evdelin.media.model.DeviceId;

public class MyStationsTabFactory extends UpnpCastBaseActivity {

    @Override
    protected DeviceId getServer() {
        return ZooterRadioProvider.zooterSource;
    }

    @Override
    protected ContainerEntry getMusicRootContainer() {
        return ZooterRadioProvider.myStationsStation();
    }

    @Override
    protected boolean isSearchable() {
        return false;
    }


    @Override
    protected String getDefaultTitle() {
        // Without an attached activity no resources can be read, so a fixed English title is
        // returned instead of the localized string.
        AppCompatActivity activity = getAttachedActivity();
        if (activity == null) {
            return "My Stations";
        }

        return activity.getString(R.string.zmp_my_stations_tc);
    }
}
