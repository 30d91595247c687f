/*
 * Wraps the AVTransport service of one renderer instance. Each command builds an action from the
 * stored instance ID, the device's AVTransport service and the control point, then executes it.
 * init stores the renderer's A_ARG_TYPE_SeekMode state variable in RendererState, and addListener
 * starts LastChange monitoring through the StateMonitor base. The query methods return MediaInfo,
 * PositionInfo or TransportInfo; the Safe variants log a failure and return null instead of
 * throwing.
 */
package com.evdelin.upnp.service2;

import android.content.Context;
import android.net.Uri;

import com.evdelin.app.BaseApplication;
import com.evdelin.media.model.DeviceId;
import com.evdelin.upnp.action.AvTransportActions.GetMediaInfoAction;
import com.evdelin.upnp.action.AvTransportActions.GetPositionInfoAction;
import com.evdelin.upnp.action.AvTransportActions.GetTransportInfoAction;
import com.evdelin.upnp.action.AvTransportActions.PauseAction;
import com.evdelin.upnp.action.AvTransportActions.PlayAction;
import com.evdelin.upnp.action.AvTransportActions.SeekAction;
import com.evdelin.upnp.action.AvTransportActions.SetNextUriAction;
import com.evdelin.upnp.action.AvTransportActions.SetUriAction;
import com.evdelin.upnp.action.AvTransportActions.StopAction;
import com.evdelin.upnp.client.AvTransportLastChangeParser;
import com.evdelin.upnp.client.LastChangeReader;
import com.evdelin.upnp.util.RendererState;
import com.evdelin.upnp.util.UpnpUtils;
import com.evdelin.util2.Callbacks;
import com.evdelin.util2.Logger2;

import org.fourthline.cling.android.AndroidUpnpService;
import org.jupnp.model.ModelUtil;
import org.jupnp.model.message.header.ServiceTypeHeader;
import org.jupnp.model.types.ServiceType;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.SeekMode;
import org.jupnp.support.model.TransportInfo;

public class AvTransportService extends StateMonitor {

    private static final String LOG_TAG2 = Logger2.tagFor(AvTransportService.class);
    private static final boolean DEBUG5 = BaseApplication.isDebugBuild();

    /**
     * Also passed to the superclass; this copy is used to build every action.
     */
    private UnsignedIntegerFourBytes instanceId;

    public AvTransportService(Context context, AndroidUpnpService upnpService, DeviceId deviceId, UnsignedIntegerFourBytes instanceId) {
        super(context, upnpService, deviceId, instanceId);
        this.instanceId = instanceId;
    }

    public void init() throws Exception {
        // Throws if the device or its service lookup fails.
        validateSeekModes();
    }

    @Override
    public ServiceType getServiceType() {
        return UpnpUtils.avTransportType;
    }

    @Override
    public ServiceTypeHeader getServiceTypeHeader() {
        return UpnpUtils.avTransportHeader;
    }

    /**
     * uri must not be null, because toString is called on it directly.
     */
    public void setUri(Uri uri, String metaData) throws Exception {
        final SetUriAction action = new SetUriAction(
                instanceId, getServiceForDevice(getDeviceId()), this.upnpService.getControlPoint(), uri.toString(), metaData);
        action.execute();
    }

    public void setNextUri(Uri uri, String metaData) throws Exception {
        // A null uri is sent as an empty string.
        final String sentNextUri = uri == null ? "" : uri.toString();
        // Unlike setUri, this method accepts a null uri.
        final SetNextUriAction action = new SetNextUriAction(
                instanceId, getServiceForDevice(getDeviceId()), this.upnpService.getControlPoint(), sentNextUri, metaData);
        action.execute();
    }

    public void play() throws Exception {
        new PlayAction(instanceId, getServiceForDevice(getDeviceId()), this.upnpService.getControlPoint()).execute();
    }

    public void pause() throws Exception {
        new PauseAction(instanceId, getServiceForDevice(getDeviceId()), this.upnpService.getControlPoint()).execute();
    }

    public void stop() throws Exception {
        new StopAction(instanceId, getServiceForDevice(getDeviceId()), this.upnpService.getControlPoint()).execute();
    }

    public void seek(long positionMs) throws Exception {
        final SeekMode seekMode = SeekMode.REL_TIME;
        // Integer division drops the milliseconds, so 125900 ms seeks to 125 seconds.
        final String seekTarget = ModelUtil.toTimeString(positionMs / 1000);
        final SeekAction action =
                new SeekAction(instanceId, getServiceForDevice(getDeviceId()), this.upnpService.getControlPoint(), seekMode, seekTarget);

        // A failed seek is not reported to the caller; the flag is only logged, and only in debug
        // builds.
        final boolean isFailed = action.execute().getOperation().isFailed();
        if (DEBUG5) {
            Logger2.verbose(LOG_TAG2, "isFailed=" + isFailed);
        }
    }

    public MediaInfo getMediaInfo() throws Exception {
        // Uses an attempt limit of 2.
        return getMediaInfo(2);
    }

    public MediaInfo getMediaInfo(int maxRetries) throws Exception {
        final GetMediaInfoAction action =
                new GetMediaInfoAction(instanceId, getServiceForDevice(getDeviceId()), this.upnpService.getControlPoint());
        // The value is used as the total attempt limit for the action.
        action.setMaxAttempts(maxRetries);

        final MediaInfo mediaInfo = action.sendAction();
        return mediaInfo;
    }

    public MediaInfo getMediaInfoSafe(String tag) {
        try {
            // Allows 5 attempts; any exception is logged with the caller's tag, and null is
            // returned.
            return getMediaInfo(5);
        } catch (Exception e) {
            Logger2.error(LOG_TAG2, "UASD: " + tag + " called getMediaInfo: " + e.toString());
        }
        return null;
    }

    public PositionInfo getPositionInfo() throws Exception {
        final GetPositionInfoAction action =
                new GetPositionInfoAction(instanceId, getServiceForDevice(getDeviceId()), this.upnpService.getControlPoint());

        // Unlike getTransportInfo, there is no null check here, so a null result is returned as it
        // is.
        final PositionInfo positionInfo = action.sendAction();
        return positionInfo;
    }

    /**
     * Get TransportInfo from renderer.
     */
    public TransportInfo getTransportInfo() throws Exception {
        final GetTransportInfoAction action =
                new GetTransportInfoAction(instanceId, getServiceForDevice(getDeviceId()), this.upnpService.getControlPoint());
        final TransportInfo transportInfo = action.sendAction();
        if (transportInfo == null) {
            // Turns a null reply into an exception, so a normal return is never null.
            throw new UpnpServiceDao.UpnpDaoException("Null TransportInfo returned from renderer");
        }
        if (DEBUG5) {
            Logger2.verbose(LOG_TAG2, "TransportInfo (action):");
            Logger2.verbose(LOG_TAG2, " getCurrentSpeed=" + transportInfo.getCurrentSpeed());
            Logger2.verbose(LOG_TAG2, " getTransportState=" + transportInfo.getCurrentTransportState());
            Logger2.verbose(LOG_TAG2, " getTransportStatus=" + transportInfo.getCurrentTransportStatus());
        }
        return transportInfo;
    }

    public TransportInfo getTransportInfoSafe(String tag) {
        try {
            // Also catches the null-reply exception, so a null return covers every failure.
            return getTransportInfo();
        } catch (Exception e) {
            Logger2.error(LOG_TAG2, "UASD: " + tag + " called getTransportInfo: " + e.toString());
        }
        return null;
    }

    private void validateSeekModes() throws Exception {
        // Looks up the device and its service and hands the seek mode state variable to
        // RendererState.
        RendererState.putStateVariable(findService(findDevice(getDeviceId())).getStateVariable("A_ARG_TYPE_SeekMode"));
    }

    public synchronized void addListener(Callbacks.ResultCallback<LastChangeReader> listener) {
        // Each call passes a new AvTransportLastChangeParser; the method is synchronized on this
        // service.
        startMonitoring(listener, new AvTransportLastChangeParser());
    }

    @Override
    protected String getLogName() {
        return "AVT";
    }
}
