package com.evdelin.mediarenderer.playback2.caps;

import com.evdelin.mediarenderer.playback2.DeviceCapsProfile;
import com.evdelin.mediarenderer.playback2.RouteRecord;

import java.util.HashMap;
import java.util.Map;

/**
 * Capabilities of a Cast route: the device fetches its media itself, so every track needs a
 * network URL. One profile is kept per route until a reload is asked for.
 */
public class DlnaCapsResolver {

    private static final Map<String, DeviceCapsProfile> profiles = new HashMap<>();

    public DeviceCapsProfile resolve(RouteRecord route, boolean forceReload) {
        synchronized (profiles) {
            DeviceCapsProfile profile = profiles.get(route.getRouteId());
            if (profile == null || forceReload) {
                profile = DeviceCapsProfile.requiresHttpUrl(route.getRouteId());
                profiles.put(route.getRouteId(), profile);
            }
            return profile;
        }
    }
}
