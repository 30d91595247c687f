/*
 * A DeviceItem built from a RouteRecord that always reports itself as selected, whatever the base
 * class would decide.
 */
package com.evdelin.mediarenderer.playback2;

import com.evdelin.mediarenderer.ui.settings.DeviceItem;

public class DefaultEnabledSetting extends DeviceItem {
    public DefaultEnabledSetting(RouteRecord routeRecord) {
        super(routeRecord);
    }

    @Override
    public boolean isSelected() {
        return true;
    }

}
