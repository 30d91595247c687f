package com.evdelin.upnp.service2;

import android.content.Context;

import com.evdelin.media.model.DeviceId;
import com.evdelin.upnp.util.UpnpUtils;

import org.fourthline.cling.android.AndroidUpnpService;

/**
 * Holds the context, UPnP service and device used by a service.
 */
public class ServiceContext {

    private final Context context;
    private final AndroidUpnpService upnpService;
    private final DeviceId host;

    /**
     * All three values are fixed at construction, and the getters return the same references.
     */
    public ServiceContext(Context context, AndroidUpnpService upnpService, DeviceId host) {
        this.context = context;
        this.upnpService = upnpService;
        this.host = host;
    }

    public Context getContext() {
        return context;
    }

    public AndroidUpnpService getUpnpService() {
        return upnpService;
    }

    public DeviceId getHost() {
        return host;
    }

    /**
     * Whether the given device is registered with the UPnP service.
     */
    public boolean isCompatible(DeviceId endpoint) {
        // Only checks registration with the UPnP service. The endpoint is not compared with the
        // host.
        return UpnpUtils.isDeviceRegistered(upnpService, endpoint);
    }
}
