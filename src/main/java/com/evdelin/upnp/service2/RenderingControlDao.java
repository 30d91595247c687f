/*
 * Gives a high-level interface to one renderer's UPnP RenderingControl service: reading the
 * allowed volume ranges, getting and setting the volume, and subscribing to change events through
 * StateMonitor. subscribeWithRetries should run first, because both bounds start at -1 and
 * setVolume rejects targets outside them. Ranges read from the service description are also pushed
 * into RendererState. Every action looks up the service for the fixed device again, so it fails
 * with a device or service exception when that lookup does not succeed.
 */
package com.evdelin.upnp.service2;

import android.content.Context;

import com.evdelin.app.BaseApplication;
import com.evdelin.media.model.DeviceId;
import com.evdelin.upnp.action.RenderingControlActions;
import com.evdelin.upnp.client.LastChangeReader;
import com.evdelin.upnp.client.RenderingControlParser;
import com.evdelin.upnp.util.RendererState;
import com.evdelin.upnp.util.UpnpUtils;
import com.evdelin.util2.Callbacks;

import org.fourthline.cling.android.AndroidUpnpService;
import org.jupnp.model.message.header.ServiceTypeHeader;
import org.jupnp.model.meta.Service;
import org.jupnp.model.meta.StateVariable;
import org.jupnp.model.types.ServiceType;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

/**
 * Class purpose:
 *  - Provide Rendering Control service high-level interface
 */
public class RenderingControlDao extends StateMonitor {

    // ------
    // Fields
    // ------

    private int minVolume = -1;
    /**
     * Both bounds stay -1 until subscribeWithRetries reads them. While both are -1, setVolume
     * accepts only a target of -1.
     */
    private volatile int maxVolume = -1;

    /**
     * The instance id passed to every GetVolume and SetVolume action.
     */
    private UnsignedIntegerFourBytes instanceId3;

    // ------------
    // Construction
    // ------------

    public RenderingControlDao(Context context, AndroidUpnpService upnpService, DeviceId deviceId, UnsignedIntegerFourBytes instanceId) {
        super(context, upnpService, deviceId, instanceId);
        this.instanceId3 = instanceId;
    }

    // ------------------------
    // Implements UpnpServiceDao
    // ------------------------

    @Override
    public ServiceType getServiceType() {
        return UpnpUtils.renderingControlType;
    }

    @Override
    public ServiceTypeHeader getServiceTypeHeader() {
        return UpnpUtils.renderingControlHeader;
    }

    // ----------------------------
    // Public methods (non-abstract)
    // ----------------------------

    /**
     * Reads the allowed ranges of the Volume and VolumeDB state variables from the service description.
     */
    public void subscribeWithRetries() throws UpnpServiceDao.NoSuchDeviceException, UpnpServiceDao.NoSuchServiceException {
        // Throws if the device or service cannot be found, leaving the previous bounds unchanged.
        Service service = getServiceForDevice(getDeviceId());

        // Read Volume range
        StateVariable volumeVar = service.getStateVariable("Volume");
        if (volumeVar != null && volumeVar.getTypeDetails() != null && volumeVar.getTypeDetails().getAllowedValueRange() != null) {
            // Range values are cast to int, so an allowed range of 0..100 sets minVolume 0 and
            // maxVolume 100. Without a declared range, the bounds keep their old values.
            minVolume = (int)volumeVar.getTypeDetails().getAllowedValueRange().getMinimum();
            RendererState.setMinVolume(minVolume);
            maxVolume = (int)volumeVar.getTypeDetails().getAllowedValueRange().getMaximum();
            RendererState.setMaxVolume(maxVolume);
        }

        // Read VolumeDB range
        try {
            // VolumeDB is optional. Any exception while reading its range is ignored, and the
            // Volume bounds already set stay in effect.
            StateVariable volumeDbVar = service.getStateVariable("VolumeDB");
            if (volumeDbVar != null && volumeDbVar.getTypeDetails() != null && volumeDbVar.getTypeDetails().getAllowedValueRange() != null) {
                RendererState.setMinDbVolume((int) volumeDbVar.getTypeDetails().getAllowedValueRange().getMinimum());
                RendererState.setMaxDbVolume((int)volumeDbVar.getTypeDetails().getAllowedValueRange().getMaximum());
            }
        } catch (Exception ignored) {
        }

    }

    public int getVolume() throws Exception {
        Service renderingControlService = getServiceForDevice(getDeviceId());
        // If the service lacks GetVolume, assertFail is called and -1 is returned instead of
        // sending an action.
        if (renderingControlService.getAction("GetVolume") == null) {
            BaseApplication.assertFail();
            return -1;
        }
        return new RenderingControlActions.GetVolumeAction(
                instanceId3,
                getServiceForDevice(getDeviceId()),
                upnpService.getControlPoint()
        ).sendAction();
    }

    public boolean canGetVolume() {
        return hasAction("GetVolume");
    }

    /**
     * @return true if the device offers the SetVolume action.
     */
    public boolean canSetVolume() {
        return hasAction("SetVolume");
    }

    public void setVolume(int target) throws Exception {
        // Out-of-range targets are dropped after assertFail rather than clamped. With bounds
        // 0..100, a target of 101 sends nothing.
        if (target < minVolume || target > maxVolume) {
            BaseApplication.assertFail();
            return;
        }
        new RenderingControlActions.SetVolumeAction(
                instanceId3,
                getServiceForDevice(getDeviceId()),
                upnpService.getControlPoint(),
                target
        ).execute();
    }

    public int getMinVolume() {
        return minVolume;
    }

    public int getMaxVolume() {
        return maxVolume;
    }

    /**
     * Changes only the local upper bound used by setVolume. RendererState keeps the value stored
     * by subscribeWithRetries.
     */
    public void setMaxVolume(int maxVolume) {
        this.maxVolume = maxVolume;
    }

    /**
     * Passes a new RenderingControlParser to startMonitoring on each call. Synchronized, so
     * concurrent subscribe calls start one at a time.
     */
    public synchronized void subscribe(Callbacks.ResultCallback<LastChangeReader> subscriptionCallback) {
        startMonitoring(subscriptionCallback, new RenderingControlParser());
    }

    @Override
    protected String getLogName() {
        return "RC";
    }

}
