package com.evdelin.upnp.service2;

import android.content.Context;

import com.evdelin.app.BaseApplication;
import com.evdelin.media.model.DeviceId;
import com.evdelin.upnp.medialibrary.settings.UpnpCacheSettings;
import com.evdelin.upnp.util.UpnpUtils;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.ThreadUtils;

import org.fourthline.cling.android.AndroidUpnpService;
import org.jupnp.model.message.header.UDNHeader;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDN;

/**
 * Holds the context and the UPnP service; subclasses supply the service type and its header.
 */
public abstract class BaseUpnpServiceDao implements UpnpServiceDao {

    // ------------
    // Static/Final
    // ------------

    private static final String LOG_TAG = Logger2.tagFor(BaseUpnpServiceDao.class);
    private static final boolean DEBUG = BaseApplication.isDebugBuild();

    // ------
    // Fields
    // ------

    protected final Context context;
    protected AndroidUpnpService upnpService;

    // ----------------------------
    // Construction and Interfaces
    // ----------------------------

    public BaseUpnpServiceDao(Context context, AndroidUpnpService upnpService) {
        if (DEBUG) Logger2.verbose(LOG_TAG, "UpnpServiceDaoImpl - constructor");
        this.context = context;
        this.upnpService = upnpService;
    }

    public Context getContext() {
        return context;
    }

    // ----------------------------
    // Method implementation
    // ----------------------------

    @Override
    public AndroidUpnpService getUpnpService() {
        return upnpService;
    }

    /**
     * May block for up to about ten seconds in discoverDevice; getServiceForDevice never blocks.
     */
    public Service discoverService(DeviceId deviceId) throws NoSuchDeviceException, NoSuchServiceException {
        return findService(discoverDevice(deviceId));
    }

    public Service getServiceForDevice(DeviceId deviceId) throws NoSuchDeviceException, NoSuchServiceException {
        return findService(findDevice(deviceId));
    }

    public Service findService(Device device) throws NoSuchDeviceException, NoSuchServiceException {
        // Throws NoSuchServiceException when the device does not offer this DAO's service type.
        Service service = device.findService(getServiceType());
        if (service == null) throw new NoSuchServiceException();
        return service;
    }

    // --------------
    // Public methods
    // --------------

    /**
     * Used for UPnP Devices that are already registered.
     *
     * This call is non-blocking, and returns immediately. It does not trigger an active discovery search.
     *
     * @param deviceId The DeviceId of the UPnP Device to look for
     * @return the {@link Device} with the corresponding DeviceId. Throws NoSuchDeviceException if not found.
     */
    public Device findDevice(DeviceId deviceId) throws NoSuchDeviceException {
        UDN udn = new UDN(deviceId.getName());
        Device device = upnpService.getRegistry().getDevice(udn, false);
        if (device == null) {
            throw new NoSuchDeviceException(udn.getIdentifierString());
        }
        return device;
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
        UDN udn = new UDN(deviceId.getName());
        Device device;

        // Step 1. Try to find the device in the registry without sending out a discovery request
        device = upnpService.getRegistry().getDevice(udn, false);

        // Step 2. If not found, lookup blocking
        if (device != null) {
            return device;
        }
        // Only the slow path must stay off the main thread; a registry hit returns on any thread.
        ThreadUtils.assertNotMainThread();

        // Hook for subclasses, called once before waiting starts.
        onDeviceMissing(deviceId);

        if (DEBUG) Logger2.verbose(LOG_TAG, "Waiting for UPnP device to be registered");

        final UDNHeader udnHeader = new UDNHeader(udn);

        // Runs in the background so polling starts at once; the cache setting picks a name update
        // or a ping.
        ThreadUtils.executeBackground(new Runnable() {
            @Override
            public void run() {
                if (UpnpCacheSettings.isCacheConnectionInfoEnabled()) {
                    UpnpUtils.updateDeviceName(upnpService, deviceId.getName());
                } else {
                    UpnpUtils.pingDevice(BaseApplication.getAppContext(), deviceId.getName());
                }
            }
        });

        // Poll the registry once a second, up to 10 times, repeating the search at some steps
        int counter = 0;
        while (device == null && counter < 10) {
            // Steps 0 and 7 register the UDN header, 1 and 5 pass the service type header, 4 pings
            // again, and other steps only wait.
            switch (counter) {
                case 0:
                    UpnpUtils.registerHeader(upnpService, udnHeader);
                    break;
                case 1:
                    upnpService.getControlPoint().search(getServiceTypeHeader());
                    break;
                case 4:
                    ThreadUtils.executeBackground(new Runnable() {
                        @Override
                        public void run() {
                            UpnpUtils.pingDevice(BaseApplication.getAppContext(), deviceId.getName());
                        }
                    });
                    break;
                case 5:
                    upnpService.getControlPoint().search(getServiceTypeHeader());
                    break;
                case 7:
                    UpnpUtils.registerHeader(upnpService, udnHeader);
                    break;
                default:
                    break;
            }
            // Sleeps before each re-check, so a device that never appears costs ten sleeps, about
            // ten seconds, before the exception.
            ThreadUtils.sleepQuietly(1000);
            device = upnpService.getRegistry().getDevice(udn, false);

            counter++;
        }

        // Throw exception if the device is not available
        if (device == null) {
            throw new NoSuchDeviceException(udn.getIdentifierString());
        }

        return device;
    }

    @Override
    public boolean isDiscovered(DeviceId deviceId) {
        return UpnpUtils.isDeviceRegistered(upnpService, deviceId);
    }

    // --------------------------
    // Protected, Non-Final, Non-Abstract methods
    // --------------------------

    protected void onDeviceMissing(DeviceId deviceId) {
    }

}
