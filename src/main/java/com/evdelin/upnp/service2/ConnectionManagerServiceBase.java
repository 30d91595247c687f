/*
 * Supplies the ConnectionManager service type and search header from UpnpUtils to the
 * single-device DAO base; subclasses add the actions.
 */
package com.evdelin.upnp.service2;

import android.content.Context;

import com.evdelin.media.model.DeviceId;
import com.evdelin.upnp.util.UpnpUtils;

import org.fourthline.cling.android.AndroidUpnpService;
import org.jupnp.model.message.header.ServiceTypeHeader;
import org.jupnp.model.types.ServiceType;

/**
 * Common base class for controllers that use ConnectionManager service.
 */
public abstract class ConnectionManagerServiceBase extends SingleDeviceUpnpServiceDao {

    public ConnectionManagerServiceBase(Context context, AndroidUpnpService upnpService, DeviceId deviceId) {
        super(context, upnpService, deviceId);
    }

    @Override
    public ServiceType getServiceType() {
        return UpnpUtils.connectionManagerType;
    }

    @Override
    public ServiceTypeHeader getServiceTypeHeader() {
        // The header form of the same service type that getServiceType returns.
        return UpnpUtils.connectionManagerHeader;
    }
}
