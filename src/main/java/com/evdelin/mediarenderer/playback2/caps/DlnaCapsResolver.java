package com.evdelin.mediarenderer.playback2.caps;

import com.evdelin.mediarenderer.playback2.DeviceCapsProfile;
import com.evdelin.mediarenderer.playback2.RouteRecord;

/**
 * Capabilities of a Cast route: the device fetches its media itself, so every track needs a
 * network URL.
 */
public class DlnaCapsResolver {

    public DeviceCapsProfile resolve(RouteRecord route, boolean forceReload) {
        return DeviceCapsProfile.requiresHttpUrl(route.getRouteId());
    }
}
