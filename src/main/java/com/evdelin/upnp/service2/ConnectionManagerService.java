/*
 * Negotiates a connection with one renderer's ConnectionManager service before playback.
 * prepareForConnection reloads the renderer's protocol list with GetProtocolInfo, keeps the
 * HTTP-GET audio, wildcard and recognised application formats, adds a few formats chosen by
 * manufacturer and model, and publishes the list to RendererState. It then sends
 * PrepareForConnection with the first kept protocol and returns the aid and rid values as instance
 * IDs. When the action is absent, the model is exempt or the call fails, it returns two zero IDs
 * instead. The connection ID it receives is kept for connectionComplete, and the PrepareConn state
 * variable records each outcome.
 */
package com.evdelin.upnp.service2;

import android.content.Context;

import com.evdelin.media.FormatDetector;
import com.evdelin.media.model.DeviceId;
import com.evdelin.upnp.action.ConnectionManagerActions.ConnectionCompleteAction;
import com.evdelin.upnp.action.ConnectionManagerActions.GetProtocolInfoAction;
import com.evdelin.upnp.action.ConnectionManagerActions.PrepareForConnectionAction;
import com.evdelin.upnp.util.RendererState;
import com.evdelin.upnp.util.UpnpUtils;
import com.evdelin.util2.Logger2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.fourthline.cling.android.AndroidUpnpService;
import org.jupnp.model.ModelUtil;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.model.Protocol;
import org.jupnp.support.model.ProtocolInfo;

public class ConnectionManagerService extends ConnectionManagerServiceBase {

    private final static String LOG_TAG3 = Logger2.tagFor(ConnectionManagerService.class);

    /**
     * The same array object is returned on every fallback path, in the same aid, rid order as a
     * successful result.
     */
    private static final UnsignedIntegerFourBytes[] DEFAULT_INSTANCE_IDS = new UnsignedIntegerFourBytes[] {
            UpnpUtils.zeroFourBytes, UpnpUtils.zeroFourBytes};

    /**
     * Cleared and refilled by each loadSupportedProtocols call; getSupportedProtocols hands out
     * this same list.
     */
    private final List<ProtocolInfo> supportedProtocols;
    /**
     * Stays 0 until a PrepareForConnection call returns all three values; connectionComplete sends
     * whatever value it holds.
     */
    private volatile int connectionId;

    /**
     * Create a new service.
     *
     * @param context         Context for service to use.
     * @param upnpService     Upnp service for service to use.
     * @param deviceId        DeviceId of renderer.
     */
    public ConnectionManagerService(Context context, AndroidUpnpService upnpService, DeviceId deviceId) {
        super(context, upnpService, deviceId);
        this.supportedProtocols = Collections.synchronizedList(new ArrayList<ProtocolInfo>());
        this.connectionId = 0;
    }

    public List<ProtocolInfo> getSupportedProtocols() {
        return this.supportedProtocols; // synchronizedList: no need for copy
    }

    public UnsignedIntegerFourBytes[] prepareForConnection(Device device) throws Exception {
        // Resetting to "false" first keeps an earlier attempt's value from remaining; each later
        // branch overwrites it with its own outcome.
        RendererState.putStateVariableValue("PrepareConn", "false");
        // A failure here propagates to the caller before any action is sent.
        loadSupportedProtocols();
        RendererState.setProtocolInfos(this.supportedProtocols);

        // Skip prepare for devices without PrepareForConnection by returning default instance IDs.
        if (getServiceForDevice(getDeviceId()).getAction("PrepareForConnection") == null) {
            RendererState.putStateVariableValue("PrepareConn", "NA");
            return DEFAULT_INSTANCE_IDS;
        }

        // The device is only used for the model check; a null device is logged and preparation
        // continues.
        if (device != null) {
            final DeviceDetails details = device.getDetails();
            if (details != null) {
                final ModelDetails modelDetails = details.getModelDetails();
                if (modelDetails != null) {
                    final String modelName = modelDetails.getModelName();
                    if (modelName != null) {
                        // SC-61 models use the default instance IDs.
                        if (modelName.contains("SC-61")) {
                            return DEFAULT_INSTANCE_IDS;
                        }
                    }
                }
            }
        } else {
            Logger2.error(LOG_TAG3, "NULL device: [UCMSSD:78]");
        }

        // Null when no protocol was kept, which leads to "err2" and the default IDs.
        final String protocolInfo = getFirstProtocolInfo();
        if (protocolInfo != null) {
            try {
                // Marked as failed before the call; every branch after it writes its own value.
                RendererState.putStateVariableValue("PrepareConn", "failed");
                final PrepareForConnectionAction action =
                        new PrepareForConnectionAction(
                                getServiceForDevice(getDeviceId()), this.getUpnpService().getControlPoint(), protocolInfo);
                action.setMaxAttempts(5);
                final Integer[] results = action.sendAction();
                // Results arrive in the order cid, rid, aid; for {7, 1, 3}, connectionId becomes 7
                // and the method returns IDs {3, 1}.
                if (results.length == 3) {
                    final Integer cid = results[0];
                    final Integer rid = results[1];
                    final Integer aid = results[2];
                    try {
                        RendererState.putStateVariableValue("PrepareConn", "cid=" +
                                (cid == null ? "null" : cid.toString()) +
                                ",aid=" +
                                (aid == null ? "null" : aid.toString()) +
                                ",rid=" +
                                (rid == null ? "null" : rid.toString()) +
                                ","
                        );
                    } catch (Exception e) {
                        RendererState.putStateVariableValue("PrepareConn", "oops");
                    }

                    // If any of the three values is null, the default IDs are returned and
                    // connectionId keeps its old value.
                    if (cid != null && rid != null && aid != null) {
                        this.connectionId = cid;
                        return new UnsignedIntegerFourBytes[]{
                                new UnsignedIntegerFourBytes((long) aid),
                                new UnsignedIntegerFourBytes((long) rid)
                        };
                    }
                } else {
                    RendererState.putStateVariableValue("PrepareConn", "err1");
                }
            } catch (Exception e) {
                Logger2.error(LOG_TAG3, "CM Prepare failed: " + e.toString());
                RendererState.putStateVariableValue("PrepareConn", "f:" + e.getMessage());
            }
        } else {
            RendererState.putStateVariableValue("PrepareConn", "err2");
        }

        return DEFAULT_INSTANCE_IDS;
    }

    public void connectionComplete() throws Exception {
        // Does nothing when the renderer lacks ConnectionComplete.
        if (getServiceForDevice(getDeviceId()).getAction("ConnectionComplete") == null) {
            return;
        }

        new ConnectionCompleteAction(
                getServiceForDevice(getDeviceId()), this.getUpnpService().getControlPoint(), this.connectionId).execute();
    }

    /**
     * Returns the first supported protocol info, or null if there is none.
     */
    private String getFirstProtocolInfo() throws Exception {
        // The first entry is one the renderer reported, unless none was kept, in which case it is
        // a manufacturer extra.
        return this.supportedProtocols.size() < 1 ? null : this.supportedProtocols.get(0).toString();
    }

    /**
     * Replaces the contents of supportedProtocols with the entries loaded from the renderer.
     */
    private void loadSupportedProtocols() throws Exception {
        final GetProtocolInfoAction action = new GetProtocolInfoAction(
                this.getServiceForDevice(getDeviceId()), this.getUpnpService().getControlPoint());
        action.setMaxAttempts(5);
        // Splits the renderer's comma-separated reply into single protocol info strings.
        final String[] protocolInfos = ModelUtil.fromCommaSeparatedList(action.sendAction());
        // Clearing first keeps repeated prepare calls from accumulating entries; other threads can
        // see a partial list until the refill ends.
        this.supportedProtocols.clear();
        if (protocolInfos != null) {
            // Keep HTTP-GET audio formats, wildcards and recognised application formats.
            for (final String protocolInfoString : protocolInfos) {
                try {
                    final ProtocolInfo protocolInfo = new ProtocolInfo(protocolInfoString);
                    if (protocolInfo.getProtocol() == Protocol.HTTP_GET) {
                        final String contentFormat = protocolInfo.getContentFormat();
                        // "http-get:*:audio/mpeg:*" and "http-get:*:*:*" are kept, while
                        // "http-get:*:video/mp4:*" is dropped.
                        if (contentFormat != null && (contentFormat.startsWith("audio") || contentFormat.equals("*"))) {
                            this.supportedProtocols.add(protocolInfo);
                        } else if (contentFormat != null && contentFormat.startsWith("application/")) {
                            // Application formats are kept only when FormatDetector maps them to a
                            // known file format.
                            if (FormatDetector.FileFormat.fromMimeString(contentFormat) != FormatDetector.FileFormat.UNKNOWN) {
                                this.supportedProtocols.add(protocolInfo);
                            }
                        }
                    }
                } catch (Exception e) {
                    // An entry that fails to parse is logged and skipped, so the remaining entries
                    // are still read.
                    Logger2.error(LOG_TAG3, "UCMSD: " + e.toString());
                }
            }
        }

        // Add formats known to be supported by some renderers.
        Device device = getOrDiscoverDevice();
        if (device instanceof RemoteDevice) {
            final DeviceDetails deviceDetails = ((RemoteDevice) device).getDetails();
            if (deviceDetails != null) {
                final ManufacturerDetails manufacturerDetails = deviceDetails.getManufacturerDetails();
                final ModelDetails modelDetails = deviceDetails.getModelDetails();
                String manufacturer = manufacturerDetails == null ? "" : manufacturerDetails.getManufacturer();
                // Null-safe upper-casing so that prefix matching ignores case: "Yamaha
                // Corporation" becomes "YAMAHA CORPORATION" and matches.
                manufacturer = manufacturer == null ? "" : manufacturer.toUpperCase(Locale.US);
                String modelName = modelDetails == null ? "" : modelDetails.getModelName();
                modelName = modelName == null ? "" : modelName.toUpperCase(Locale.US);
                if (manufacturer.startsWith("ONKYO")) {
                    if (modelName.startsWith("TX-")) {
                        this.supportedProtocols.add(new ProtocolInfo(Protocol.HTTP_GET, "*", "audio/mp4", "*"));
                    }
                } else if (manufacturer.startsWith("YAMAHA")) {
                    if (modelName.startsWith("RX-V6")) {
                        this.supportedProtocols.add(new ProtocolInfo(Protocol.HTTP_GET, "*", "audio/flac", "*"));
                    }
                } else if (manufacturer.startsWith("DENON")) {
                    if (modelName.startsWith("AVR-19")) {
                        this.supportedProtocols.add(new ProtocolInfo(Protocol.HTTP_GET, "*", "audio/ogg", "*"));
                    }
                }
            }
        }
    }
}
