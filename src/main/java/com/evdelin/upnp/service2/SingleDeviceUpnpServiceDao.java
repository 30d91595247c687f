package com.evdelin.upnp.service2;

import android.content.Context;

import com.evdelin.media.model.DeviceId;
import com.evdelin.util2.Logger2;

import org.fourthline.cling.android.AndroidUpnpService;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDN;

/**
 * Binds the DAO to one DeviceId and keeps the last Device found, so lookups can outlast a registry
 * drop.
 */
public abstract class SingleDeviceUpnpServiceDao extends BaseUpnpServiceDao {

    // ------------------------
    //  Data members
    // ------------------------

    DeviceId deviceId;
    /**
     * Set on every successful lookup or discovery and never cleared; holds one device whichever id
     * found it.
     */
    private volatile Device cachedDevice;

    // ------------------------
    //  Other methods - Construction
    // ------------------------

    public SingleDeviceUpnpServiceDao(Context context, AndroidUpnpService upnpService, DeviceId deviceId) {
        super(context, upnpService);
        this.deviceId = deviceId;
    }

    public DeviceId getDeviceId() {
        return deviceId;
    }

    // --------------
    // Public methods
    // --------------

    /**
     * Used for UPnP Devices that are registered, falling back to the last device found by this DAO.
     *
     * This call is non-blocking, and returns immediately. It does not trigger an active discovery search.
     *
     * @param deviceId The DeviceId of the UPnP Device to look for
     * @return the {@link Device} with the corresponding DeviceId. Throws NoSuchDeviceException if not found.
     */
    @Override
    public Device findDevice(DeviceId deviceId) throws NoSuchDeviceException {
        // The registry wins when it has the device; the cache is used only when the registry has
        // none.
        UDN udn = new UDN(deviceId.getName());
        Device device = this.upnpService.getRegistry().getDevice(udn, false);
        if (device != null) {
            cachedDevice = device;
            return device;
        } else if (cachedDevice != null && udn.equals(cachedDevice.getIdentity().getUdn())) {
            return cachedDevice;
        } else {
            throw new NoSuchDeviceException(udn.getIdentifierString());
        }
    }

    /**
     * Used for the device that this DAO specifies.
     *
     * This call is non-blocking, and returns immediately. It does not trigger an active discovery search.
     *
     * @return the {@link Device} with the corresponding DeviceId. Throws NoSuchDeviceException if not found.
     */
    public Device getCurrentDevice() throws NoSuchDeviceException {
        return findDevice(getDeviceId());
    }

    /**
     * Used for the device that this DAO specifies.
     *
     * This call is non-blocking, and returns immediately. It does not trigger an active discovery search.
     *
     * @return the {@link Device} with the corresponding DeviceId. Null of not found or not yet discovered.
     */
    public Device getDeviceOrNull() {
        // Turns the not-found exception into null for callers that just test for presence.
        try {
            return getCurrentDevice();
        } catch (NoSuchDeviceException e) {
            return null;
        }
    }

    /**
     * Used for UPnP Devices that we've found, either accidentally through ALIVE messages or by deliberate discovery.
     *
     * This call is blocking and waits for a search to find it if not already found.
     *
     * @param deviceId The DeviceId of the UPnP Device to look for
     * @return the {@link Device} with the corresponding DeviceId. Throws NoSuchDeviceException if not found.
     */
    @Override
    public synchronized Device discoverDevice(DeviceId deviceId) throws NoSuchDeviceException {
        // The cache changes only on success; if discovery throws, the previous device stays
        // cached.
        Device device = super.discoverDevice(deviceId);
        cachedDevice = device;
        return cachedDevice;
    }

    /**
     * Used for the device that this DAO specifies.
     *
     * This call is blocking and waits for a search to find it if not already found.
     *
     * @return the {@link Device} with the corresponding DeviceId. Throws NoSuchDeviceException if not found.
     */
    public synchronized Device getOrDiscoverDevice() throws NoSuchDeviceException {
        // Non-blocking check of registry and cache first, so blocking discovery runs only when
        // both miss.
        Device result = getDeviceOrNull();
        if (result != null) {
            return result;
        }

        return discoverDevice(getDeviceId());
    }

    public boolean hasAction(String actionName) {
        // Any failure, such as a missing device or service, is logged and reported as false.
        try {
            Service contentDirectory = getServiceForDevice(getDeviceId());
            org.jupnp.model.meta.Action action = contentDirectory.getAction(actionName);
            return (action != null);
        } catch (Exception e) {
            Logger2.error("USDSD", "[88]: action=" + actionName + ", e=" + e.toString());
        }
        return false;
    }
}
