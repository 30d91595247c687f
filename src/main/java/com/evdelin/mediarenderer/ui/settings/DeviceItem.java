/*
 * Base list entry for a playback device. It holds a RouteRecord plus an optional subtitle and icon
 * set by callers. Its defaults for availability, connecting and selection are overridden by
 * subclasses such as ChromecastDeviceItem.
 */
package com.evdelin.mediarenderer.ui.settings;

import android.content.Context;
import android.net.Uri;

import com.evdelin.mediarenderer.playback2.RouteRecord;
import com.evdelin.mediarenderer.playback2.RouteUtil;

public class DeviceItem {

    private RouteRecord info;
    private String subtitle;
    private Uri iconUri;

    public DeviceItem(RouteRecord info) {
        this.info = info;
    }

    /**
     * Returns the record's route id, not a display name.
     */
    public String getTitle() {
        return info.getRouteId();
    }

    public RouteRecord getInfo() {
        return info;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public Uri getIconUri() {
        return iconUri;
    }
    
    public void setIconUri(Uri iconUri) {
        this.iconUri = iconUri;
    }

    public boolean isAvailable() {
        return true;
    }

    /**
     * Does nothing in the base class.
     */
    public void connect(Context context) {
        // Override this.
    }

    /**
     * True whenever the title, which is the route id, is not a local route according to RouteUtil.
     */
    public boolean isNameMissing() {
        return !RouteUtil.isLocalRoute(getTitle());
    }

    public boolean isSelected() {
        return false;
    }
}
