/*
 * Wraps one MediaRouter route as a DeviceItem, deriving its record from the route id, display name
 * and model code. Connecting hands the route to the Cast companion manager, or switches back to
 * local playback for the default route.
 */
package com.evdelin.mediarenderer.ui.settings;

import android.content.Context;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;

import com.evdelin.mediarenderer.playback2.MediaRouterHelper;
import com.evdelin.mediarenderer.playback2.RouteRecord;
import com.evdelin.mediarenderer.playback2.RouteUtil;
import com.google.android.gms.cast.CastDevice;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

import java.net.InetAddress;

/**
 * Device item for a Chromecast route, with access to the route and a method
 * to connect to the device.
 */
public class ChromecastDeviceItem extends DeviceItem {

    /**
     * Kept so that availability and connect read the route's live state rather than the record
     * built at construction.
     */
    private MediaRouter.RouteInfo route;
    
    public ChromecastDeviceItem(MediaRouter.RouteInfo route) {
        this(route, buildDeviceInfo(route));
    }

    public ChromecastDeviceItem(MediaRouter.RouteInfo route, RouteRecord info) {
        super(info);
        this.route = route;
    }

    @Override
    public boolean isAvailable() {
        // Follows the route's enabled flag.
        return route.isEnabled();
    }

    @Override
    public void connect(Context context) {
        // The default route means this device, so no Cast device is involved and the manager is
        // told that nothing is selected.
        if (route.isDefault()) {
            // Select local playback.
            MediaRouterHelper.ensureLiveAudioRoute();
            VideoCastManager.getInstance().onDeviceSelected((CastDevice)null, (MediaRouter.RouteInfo)null);
        } else {
            // Save the device's IP address.
            route.select();
            // The IP is stored only when the route carries a CastDevice that has an address with a
            // non-empty host string; otherwise connection goes ahead without saving it, and
            // castDevice may still be null when passed on below.
            CastDevice castDevice = CastDevice.getFromBundle(route.getExtras());
            if (castDevice != null) {
                InetAddress address = castDevice.getInetAddress();
                if (address != null) {
                    String ip = address.getHostAddress();
                    
                    if (!TextUtils.isEmpty(ip)) {
                        RouteUtil.setRouteIp(context, route.getId(), ip);
                    }
                }
            }

            // Connect to this Cast device.
            VideoCastManager.getInstance().onDeviceSelected(castDevice, route);
        }
    }

    @Override
    public boolean isSelected() {
        // Always reports not selected, whatever the route's state.
        return false;
    }
    
    /**
     * Builds the record with CastDeviceProvider's static helpers, so naming and model-code rules
     * are shared between the two classes.
     */
    private static RouteRecord buildDeviceInfo(MediaRouter.RouteInfo route) {
        String routeId = route.getId();
        String name = CastDeviceProvider.getRouteName(route);
        String modelType = CastDeviceProvider.getModelType(route);

        return new RouteRecord(routeId, name, modelType);
    }
}
