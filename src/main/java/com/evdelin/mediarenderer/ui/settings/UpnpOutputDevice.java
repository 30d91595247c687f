/*
 * Device list entry for a UPnP renderer: it keeps the route record through DeviceItem and holds
 * the remote device it was built from.
 */
package com.evdelin.mediarenderer.ui.settings;

import com.evdelin.mediarenderer.playback2.RouteRecord;

import org.jupnp.model.meta.RemoteDevice;

public class UpnpOutputDevice extends DeviceItem {
    private final RemoteDevice device;

    public UpnpOutputDevice(RouteRecord route, RemoteDevice device) {
        super(route);
        this.device = device;
    }

    public RemoteDevice getDevice() {
        return device;
    }
}
