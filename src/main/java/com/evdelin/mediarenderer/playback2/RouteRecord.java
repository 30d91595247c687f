/*
 * Holds one saved playback route: its id, its display name and a device type that can change
 * later. It also maps the id to a MediaSource. Ids starting with "UPNP:" become UPnP sources, Cast
 * ids keep the whole id, and all other ids map to the local source "0".
 */
package com.evdelin.mediarenderer.playback2;

import com.evdelin.app.BaseApplication;
import com.evdelin.media.model.MediaSource;

public class RouteRecord {
    private String deviceType;
    private final String displayName;
    private final String routeId;

    public String getRouteId() {
        return routeId;
    }

    public RouteRecord(String routeId, String displayName, String deviceType) {
        this.displayName = displayName;
        this.routeId = routeId;
        this.deviceType = deviceType;
    }

    public MediaSource toDeviceId() {
        if (this.routeId.startsWith("UPNP:")) {
            // Limit 2 splits only at the first colon, so "UPNP:a:b" yields "a:b" as the UPnP
            // device id.
            String[] parts = this.routeId.split(":", 2);
            if (parts.length == 2) {
                return MediaSource.create(MediaSource.SourceType.UPNP, parts[1]);
            }
        } else if (RouteUtil.isCastRoute(this.routeId)) {
            return MediaSource.create(MediaSource.SourceType.CAST, this.routeId);
        } else if (RouteUtil.isLocalRoute(this.routeId)) {
            return MediaSource.create(MediaSource.SourceType.LOCAL, "0");
        }

        BaseApplication.assertFail();
        return MediaSource.create(MediaSource.SourceType.LOCAL, "0");
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Only deviceType is mutable, so only its accessors and describe synchronize on the record.
     */
    public synchronized String getDeviceType() {
        return deviceType;
    }

    public synchronized void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * Example: id r, type t and name n give "r => {DeviceType=t, DisplayName=n}".
     */
    public synchronized String describe() {
        return routeId + " => {DeviceType=" + deviceType + ", DisplayName=" + displayName + "}";
    }

}
