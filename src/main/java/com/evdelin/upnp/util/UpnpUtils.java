/*
 * Static helpers for a UPnP client. They turn discovered devices into library entries, names and
 * debug strings, parse UPnP time strings into milliseconds, and pick cover and album art URIs from
 * DIDL properties by profile rank. They also send control-point searches for the standard service
 * and device types. bindUpnpService creates an UpnpServiceConnection, which gives a new
 * UpnpMediaBrowser to a ControllerHolder once the Android service connects, and waitForService
 * polls that same holder. pingAllDevices and discoverAllDevices run off the main thread and walk
 * the stored UPNP libraries; for each, a background task either HEAD-checks the cached descriptor
 * URL or asks the service for a unicast discovery.
 */
package com.evdelin.upnp.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import com.evdelin.app.BaseApplication;
import com.evdelin.http.NetworkUtils2;
import com.evdelin.browse.BaseMusicApplication;
import com.evdelin.browse.MediaLibraryStore;
import com.evdelin.media.model.DeviceId;
import com.evdelin.media.model.MediaLibrary;
import com.evdelin.media.model2.Provider;
import com.evdelin.media.model2.ServiceId;
import com.evdelin.upnp.content.UpnpRouter;
import com.evdelin.upnp.content.UpnpService;
import com.evdelin.upnp.medialibrary.settings.UpnpCacheSettings;
import com.evdelin.upnp.service2.RendererController;
import com.evdelin.upnp.service2.UpnpMediaBrowser;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.Strings;
import com.evdelin.util2.ThreadUtils;

import java.net.InetAddress;
import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.fourthline.cling.android.AndroidUpnpService;
import org.jupnp.model.message.header.DeviceTypeHeader;
import org.jupnp.model.message.header.ServiceTypeHeader;
import org.jupnp.model.message.header.UDNHeader;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteDeviceIdentity;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.model.DIDLAttribute;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.PositionInfo;

public class UpnpUtils {

    public static final String logTag = "f";

    /**
     * Read once when the class loads. It gates every verbose log below, including those inside the
     * background runnables.
     */
    private static final boolean debugEnabled = BaseApplication.isDebugBuild();

    /**
     * Each UDA type (version 1) is paired with a prebuilt search header, so the register methods
     * can pass a header straight to the control point.
     */
    public static final UDAServiceType contentDirectoryType = new UDAServiceType("ContentDirectory", 1);
    public static final ServiceTypeHeader contentDirectoryHeader = new ServiceTypeHeader(contentDirectoryType);
    public static final UDAServiceType avTransportType = new UDAServiceType("AVTransport", 1);
    public static final ServiceTypeHeader avTransportHeader = new ServiceTypeHeader(avTransportType);
    public static final UDAServiceType connectionManagerType = new UDAServiceType("ConnectionManager", 1);
    public static final ServiceTypeHeader connectionManagerHeader = new ServiceTypeHeader(connectionManagerType);
    public static final UDAServiceType renderingControlType = new UDAServiceType("RenderingControl", 1);
    public static final ServiceTypeHeader renderingControlHeader = new ServiceTypeHeader(renderingControlType);
    public static final UDADeviceType mediaRendererType = new UDADeviceType("MediaRenderer", 1);
    public static final DeviceTypeHeader mediaRendererHeader = new DeviceTypeHeader(mediaRendererType);
    public static final UDADeviceType mediaServerType = new UDADeviceType("MediaServer", 1);
    public static final DeviceTypeHeader mediaServerHeader = new DeviceTypeHeader(mediaServerType);

    /**
     * Matches an optional sign, hours of any length, two-digit minutes and seconds, and an
     * optional tail that starts with a dot (group 4). The sign is accepted but never applied to
     * the result.
     */
    private static Pattern timePattern = Pattern.compile("^[+-]?(\\d+):(\\d\\d):(\\d\\d)(\\..*)?");

    public static final UnsignedIntegerFourBytes zeroFourBytes = new UnsignedIntegerFourBytes(0L);

    /**
     * The Provider is keyed by deviceKey, titled by deviceName and given the device display string
     * as its descriptor URL.
     */
    public static MediaLibrary deviceEntry(Device device) {
        DeviceId id = deviceKey(device);
        return new Provider(id, deviceName(device), getDescriptorUrl(device));
    }

    public static DeviceId deviceKey(Device device) {
        // The key holds the bare UDN identifier string under provider "UPNP". isUdnRegistered
        // later turns that name back into a UDN.
        return ServiceId.of("UPNP", device.getIdentity().getUdn().getIdentifierString());
    }

    /**
     * Falls back from details.getFriendlyName() to the descriptor URL and then to the identifier string used by
     * deviceKey. This way some name is returned even when the details are missing or empty.
     */
    public static String deviceName(Device device) {
        DeviceDetails details = device.getDetails();

        String deviceName = details != null ? details.getFriendlyName() : null;
        if (TextUtils.isEmpty(deviceName)) {
            deviceName = device.getDisplayString();
        }
        if (TextUtils.isEmpty(deviceName)) {
            deviceName = device.getIdentity().getUdn().getIdentifierString();
        }
        return deviceName;
    }

    public static String getDescriptorUrl(Device device) {
        return device.getDisplayString();
    }

    /**
     * Integer division truncates: 61500 ms gives 61. A failed parse (-1 ms) yields 0 here, because
     * -1 / 1000 truncates toward zero.
     */
    public static long parseDurationSeconds(String timestring) {
        return parseDurationMillis(timestring) / 1000;
    }

    /**
     * Null or non-matching input gives -1. Otherwise the whole hours, minutes and seconds become
     * milliseconds, and any fractional tail is added on top.
     */
    public static long parseDurationMillis(String timestring) {
        if (timestring == null) {
            return -1;
        }
        Matcher m = timePattern.matcher(timestring.trim());
        // The pattern always has four groups, so once matches() succeeds the groupCount check
        // holds.
        if (m.matches() && m.groupCount() >= 3) {
            String hours = m.group(1);
            String minutes = m.group(2);
            String seconds = m.group(3);
            // Example: "1:02:03" gives 1000 * (3600 + 120 + 3) = 3723000 ms.
            long millis = 1000 * (Long.valueOf(hours) * 60 * 60 + Long.valueOf(minutes) * 60 + Long.valueOf(seconds));
            String remainder = m.group(4);
            if (remainder == null) {
                return millis;
            }
            // A tail such as ".3/4" loses its dot and is read as numerator/denominator, adding
            // 1000 * 3 / 4 = 750 ms. A tail that does not split into exactly two parts adds
            // nothing.
            if (remainder.contains("/")) {
                String[] fraction = remainder.substring(1).split("/");
                if (fraction.length == 2) {
                    millis += (1000 * Long.valueOf(fraction[0]) / Long.valueOf(fraction[1]));
                }
            } else {
                // The tail keeps its leading dot, which Float accepts: ".250" gives 0.25, so 250
                // ms is added. If parsing fails, only the whole seconds are returned.
                try {
                    float fraction = Float.valueOf(remainder);
                    millis += (long) (fraction * 1000);
                } catch (Exception ignored) {
                }
            }
            return millis;
        }
        return -1;
    }

    /**
     * Keeps the text after an optional leading sign and before the first dot, so "track.01.mp3"
     * gives "track". Null input gives "". So does a name that starts with a dot, such as ".mp3",
     * because [^.]+ needs at least one character.
     */
    public static String stripExtension(String fileName) {
        String name = "";
        if (fileName != null) {
            Matcher m = Pattern.compile("[+-]?([^\\.]+)(\\..*)?$").matcher(fileName.trim());
            if (m.matches() && m.groupCount() >= 1) {
                name = m.group(1);
            }
        }
        return name;
    }

    /**
     * Over every albumArtURI property, keeps two separate winners: the best by secondaryArtRank
     * for album art (largest sizes first) and the best by primaryArtRank for cover art (thumbnails
     * first). Returns {cover, album}, and either may be null.
     */
    public static Uri[] getAlbumArtUris(DIDLObject object) {
        Uri albumArtUri = null;
        Uri coverArtUri = null;

        String alternateArtUri = null;
        String albumArtStr = null;
        String iconStr = null;
        int albumArtKingdom = -1;
        int coverArtKingdom = -1;

        int albumRank, coverRank;

        for (DIDLObject.Property p : object.getProperties()) {

            if (p.getDescriptorName().equals("albumArtURI")) {
                DIDLObject.Property prop = p.getAttribute("profileID");
                // An albumArtURI without a usable profileID attribute is ranked as SM.
                String profile = "SM";
                if (prop != null && prop.getValue() != null) {
                    String profileId = ((DIDLAttribute) prop.getValue()).getValue();
                    if (profileId != null) {
                        // Split with limit 2 keeps inner underscores: "JPEG_TN" gives "TN" and
                        // "JPEG_LRG_ICO" gives "LRG_ICO". A value with no underscore keeps the SM
                        // default.
                        String[] split = profileId.split("_", 2);
                        if (split.length == 2) {
                            profile = split[1];
                        }
                    }
                }

                albumRank = secondaryArtRank(profile);
                // The comparison is strictly greater, so on equal ranks the first property wins;
                // of two LRG entries, the first is kept.
                if (albumRank > albumArtKingdom) {
                    albumArtStr = p.getValue().toString();
                    albumArtKingdom = albumRank;
                }

                coverRank = primaryArtRank(profile);
                if (coverRank > coverArtKingdom) {
                    alternateArtUri = p.getValue().toString();
                    coverArtKingdom = coverRank;
                }

            } else if (p.getDescriptorName().equals("icon")) {
                // Each icon property overwrites the last one, so the last icon seen is the one
                // used.
                iconStr = p.getValue().toString();
            }
        }
        // Without a small album art entry, fall back to the icon
        if (alternateArtUri == null) {
            alternateArtUri = iconStr;
        }
        // Every albumArtURI scores at least 10 against the starting -1, so the icon fallback
        // applies only when the object has no albumArtURI at all.
        if (alternateArtUri != null) {
            coverArtUri = Uri.parse(alternateArtUri);
        }
        if (albumArtStr != null) {
            albumArtUri = Uri.parse(albumArtStr);
        }
        return new Uri[]{coverArtUri, albumArtUri};
    }

    /**
     * Cover preference, best first: TN, LRG_ICO, SM, SM_ICO, MED, LRG; any other profile scores
     * 10. getAlbumArtUris never passes null, because the profile starts as SM.
     */
    private static int primaryArtRank(String profile) {
        if (profile == null) {
            return 0;
        } else if (profile.equalsIgnoreCase("TN")) {
            return 100;
        } else if (profile.equalsIgnoreCase("LRG_ICO")) {
            return 90;
        } else if (profile.equalsIgnoreCase("SM")) {
            return 80;
        } else if (profile.equalsIgnoreCase("SM_ICO")) {
            return 70;
        } else if (profile.equalsIgnoreCase("MED")) {
            return 60;
        } else if (profile.equalsIgnoreCase("LRG")) {
            return 50;
        }
        // Unknown value
        return 10;
    }

    /**
     * Album art preference is roughly the reverse of the cover order: LRG, MED, SM, TN, LRG_ICO,
     * SM_ICO; any other profile scores 10.
     */
    private static int secondaryArtRank(String profile) {
        if (profile == null) {
            return 0;
        } else if (profile.equalsIgnoreCase("LRG")) {
            return 100;
        } else if (profile.equalsIgnoreCase("MED")) {
            return 90;
        } else if (profile.equalsIgnoreCase("SM")) {
            return 80;
        } else if (profile.equalsIgnoreCase("TN")) {
            return 70;
        } else if (profile.equalsIgnoreCase("LRG_ICO")) {
            return 60;
        } else if (profile.equalsIgnoreCase("SM_ICO")) {
            return 50;
        }
        // Unknown value
        return 10;
    }

    /**
     * Blocks the calling thread for about 10 seconds at most, checking once per second, and stops
     * early on interrupt. It reports nothing, so the caller must check holder.getController()
     * again afterwards.
     */
    public static void waitForService(RendererController.ControllerHolder holder) {
        if (holder.getController() != null) {
            return;
        }

        for (int i = 0; i < 10; i++) {
            try {
                Thread.sleep(1000);
                if (holder.getController() != null) {
                    break;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                break;
            }
        }
    }

    /**
     * BIND_AUTO_CREATE starts the service if it is not running. The controller arrives later, in
     * onServiceConnected, so callers that need it at once use waitForService. A null return means
     * bindService refused the binding.
     */
    public static ServiceConnection bindUpnpService(Context context, RendererController.ControllerHolder listener) {
        // Bind to the Android UPnP service
        ServiceConnection conn = new UpnpServiceConnection(context, listener);
        Intent intent = new Intent(context, getUpnpServiceClass());
        if (!context.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
            Logger2.error(logTag, "Failed to bind to android upnp service");
            return null;
        } else {
            if (debugEnabled) Logger2.verbose(logTag, "Bind to Upnp service succeeded");
            return conn;
        }
    }

    /**
     * Accepts null, so the result of a failed bind can be passed in directly.
     */
    public static void unbindUpnpService(Context context, ServiceConnection connection) {
        if (connection != null) {
            context.unbindService(connection);
        }
    }

    public static Class getUpnpServiceClass() {
        return BaseMusicApplication.getAppServiceClass();
    }

    /**
     * Each register method only sends one search to the control point. Matching devices turn up
     * later in the registry.
     */
    public static void registerContentDirectory(AndroidUpnpService upnpService) {
        upnpService.getControlPoint().search(contentDirectoryHeader);
    }

    public static void registerAvTransport(AndroidUpnpService upnpService) {
        upnpService.getControlPoint().search(avTransportHeader);
    }

    public static void registerMediaRenderer(AndroidUpnpService upnpService) {
        upnpService.getControlPoint().search(mediaRendererHeader);
    }

    public static void registerMediaServer(AndroidUpnpService upnpService) {
        upnpService.getControlPoint().search(mediaServerHeader);
    }

    public static void registerHeader(AndroidUpnpService upnpService, UDNHeader header) {
        upnpService.getControlPoint().search(header);
    }

    /**
     * Sends a search with no header; nothing in this method removes entries from the registry.
     */
    public static void resetRegistry(AndroidUpnpService upnpService) {
        upnpService.getControlPoint().search();
    }

    /**
     * Example: a"b becomes a\"b and a\b becomes a\\b. If quotes were escaped first, the backslash
     * pass would double the backslashes added for the quotes.
     */
    public static String escapeQuotes(String value) {
        // first escape any backslashes, then escape any quotes
        return (value == null) ? null : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Builds a debug string. A LocalDevice shows its identity, display string and details. A
     * RemoteDevice shows its UDN, friendly name, manufacturer, model, display string, root flag,
     * max age and the local address it was found on, and writes "null" placeholders when the
     * identity is missing. Any other type shows only its class name.
     */
    public static String describeDevice(Device device) {
        if (device == null) {
            return "device==null";
        }

        if (device instanceof LocalDevice) {
            LocalDevice localDevice = (LocalDevice) device;
            return new StringBuilder(localDevice.getIdentity().toString())
                    .append(" => {")
                    .append("DS=").append(localDevice.getDisplayString())
                    .append(",DD=").append(localDevice.getDetails())
                    .append("}")
                    .toString();

        } else if (device instanceof RemoteDevice) {
            RemoteDevice remoteDevice = (RemoteDevice) device;

            RemoteDeviceIdentity rdi = (RemoteDeviceIdentity) remoteDevice.getIdentity();
            UDN udn = (rdi == null ? null : rdi.getUdn());
            InetAddress localIp = (rdi == null ? null : rdi.getDiscoveredOnLocalAddress());

            String localIpStr = (localIp == null ? "null" : localIp.getHostAddress());

            StringBuilder str = new StringBuilder(udn == null ? "udn=null" : udn.toString());
            str.append(" => {");
            DeviceDetails deviceDetails = remoteDevice.getDetails();
            if (deviceDetails != null) {
                str.append("FN=").append(deviceDetails.getFriendlyName());
                ManufacturerDetails manufacturer = deviceDetails.getManufacturerDetails();
                if (manufacturer != null) {
                    str.append(",MNFCTR=").append(manufacturer.getManufacturer());
                }
                ModelDetails modelDetails = deviceDetails.getModelDetails();
                if (modelDetails != null) {
                    str.append(",MODEL=").append(modelDetails.getModelName());
                }
            }

            str.append(",DS=").append(remoteDevice.getDisplayString());
            str.append(",ROOT=").append(remoteDevice.isRoot());
            // The Object cast gives both branches one common type, so append(Object) takes either
            // the placeholder string or the max-age value.
            str.append(",MAX_AGE=").append(rdi == null ? "rdi==null" : (Object) rdi.getMaxAgeSeconds());
            str.append(",LOCALIP=").append(rdi == null ? "rdi==null" : localIpStr);
            str.append("\n}");
            return str.toString();

        } else {
            return "Unknown device type: " + device.getClass().getSimpleName();
        }

    }

    /**
     * Returns null when the binder is not this app's UpnpService.LocalBinder, null included.
     */
    public static UpnpRouter getUpnpRouter(AndroidUpnpService upnpService) {
        UpnpService service = asUpnpService(upnpService);
        if (service == null) {
            return null;
        }
        return service.getRouter();
    }

    public static UpnpService asUpnpService(AndroidUpnpService upnpService) {
        // The null check is redundant, since instanceof is already false for null.
        if (upnpService != null && upnpService instanceof UpnpService.LocalBinder) {
            return (((UpnpService.LocalBinder) upnpService).getService());
        }
        return null;
    }

    public static Service getContentDirectoryService(Device device) {
        return device.findService(contentDirectoryType);
    }

    /**
     * A URI from a device description, possibly relative, is normalized against its parent device.
     * A null URI gives null, and so does any exception during normalizing or parsing.
     */
    public static Uri resolveUri(RemoteDevice parentDevice, URI uri) {
        if (uri == null) {
            return null;
        }
        Uri resolvedUri = null;
        try {
            resolvedUri = Uri.parse(parentDevice.normalizeURI(uri).toString());
        } catch (Exception ex) {
            // Leave the result as null
        }
        return resolvedUri;
    }

    /**
     * Must not run on the main thread. Only the first three UPNP libraries in the store's
     * iteration order are pinged, each in its own background task. Results are only logged.
     */
    public static void pingAllDevices(final Context context) {
        ThreadUtils.assertNotMainThread();
        int count = 0;
        try {
            for (final MediaLibrary device : MediaLibraryStore.getDevices(BaseApplication.getAppContext()).values()) {
                final DeviceId id = device.getRootCollection();
                // Only UPNP-provider libraries count toward the limit; other providers are skipped
                // without being counted.
                if (id.matchesProvider("UPNP")) {
                    count++;
                    if (count < 4) {
                        ThreadUtils.executeBackground(new Runnable() {
                            @Override
                            public void run() {
                                if (debugEnabled) Logger2.verbose(logTag, "Pinging " + device.getDefaultTitle());
                                final String devId = id.getName();
                                final String ipAddress = pingDevice(context, devId);
                                if (debugEnabled) Logger2.verbose(logTag, "Ping result=" + ipAddress + " for " + device.getDefaultTitle());
                            }
                        });
                    } else {
                        if (debugEnabled)
                            Logger2.verbose(logTag, "Too many devices: not pinging " + device.getDefaultTitle());
                    }
                }
            }
        } catch (Exception ex) {
            BaseApplication.assertFailWith(ex);
        }

    }

    /**
     * The DeviceId name is the bare UDN identifier, as built by deviceKey.
     */
    public static boolean isDeviceRegistered(AndroidUpnpService upnpService, DeviceId deviceId){
        return isUdnRegistered(upnpService, deviceId.getName());
    }

    public static boolean isUdnRegistered(AndroidUpnpService upnpService, String udnStr){
        UDN udn = new UDN(udnStr);
        // rootOnly is false, so embedded devices also count as registered.
        return upnpService.getRegistry().getDevice(udn, false) != null;
    }

    /**
     * Handles up to 20 UPNP libraries, each in a background task. With connection-info caching
     * enabled, it asks the service for a unicast discovery using the cached descriptor URL.
     * Otherwise it only HEAD-pings that URL and discards the result.
     */
    public static void discoverAllDevices(final AndroidUpnpService service, final Context context) {
        ThreadUtils.assertNotMainThread();
        int count = 0;
        try {
            for (final MediaLibrary device : MediaLibraryStore.getDevices(BaseApplication.getAppContext()).values()) {
                final DeviceId id = device.getRootCollection();
                if (id.matchesProvider("UPNP")) {
                    count++;
                    // Unlike pingAllDevices, the check here is <= 20, so the twentieth library is
                    // still processed.
                    int forth = 20;
                    if (count <= forth) {
                        ThreadUtils.executeBackground(new Runnable() {
                            @Override
                            public void run() {
                                if (debugEnabled) Logger2.verbose(logTag, "Discovering " + device.getDefaultTitle());

                                final String devId = id.getName();
                                if (UpnpCacheSettings.isCacheConnectionInfoEnabled()) {
                                    updateDeviceName(service, devId);
                                } else {
                                    pingDevice(context, devId);
                                }
                            }
                        });
                    } else {
                        if (debugEnabled)
                            Logger2.verbose(logTag, "Too many devices: not pinging " + device.getDefaultTitle());
                    }
                }
            }

        } catch (Exception ex) {
            BaseApplication.assertFailWith(ex);
        }

    }

    /**
     * Returns "OK" or "Unreachable" from a HEAD check of the cached descriptor URL. Any exception
     * returns its text, and a device with no cached URL returns "Unknown descriptor URL".
     */
    public static String pingDevice(Context context, String devId) {
        try {
            String url = UpnpCacheSettings.getDescriptorUrl(context, devId);
            if (url != null) {
                if (debugEnabled) Logger2.verbose(logTag, "  Pinging: " + url);
                boolean exists = NetworkUtils2.checkResourceExists("HEAD", Uri.parse(url), 2, 2000);
                return (exists ? "OK" : "Unreachable");
            }
        } catch (Exception ex) {
            return ex.toString();
        }
        return "Unknown descriptor URL";
    }

    /**
     * Does nothing unless the binder is a LocalBinder and a non-empty descriptor URL is cached for
     * this UDN. In that case, the UDN and URL go to discoverUnicast.
     */
    public static void updateDeviceName(AndroidUpnpService service, String udn) {
        if (service instanceof UpnpService.LocalBinder) {
            UpnpService upnpService = ((UpnpService.LocalBinder) service).getService();
            String descUrl = UpnpCacheSettings.getDescriptorUrl(upnpService.getApplicationContext(), udn);
            if (Strings.isNullOrEmpty(descUrl)) {
                return; // fail silently
            }
            upnpService.discoverUnicast(udn, descUrl);
        }
    }

    /**
     * Links Android service binding to a ControllerHolder. The holder is public, so it must be set
     * before the system calls back.
     */
    public static class UpnpServiceConnection implements ServiceConnection {

        public Context context;
        public RendererController.ControllerHolder listener;

        public UpnpServiceConnection(Context context, RendererController.ControllerHolder listener) {
            this.context = context;
            this.listener = listener;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Each connect builds a new browser around the binder, treated as an
            // AndroidUpnpService. A reconnect replaces whatever controller the holder had.
            UpnpMediaBrowser control = new UpnpMediaBrowser(context, (AndroidUpnpService) service);
            listener.setController(control);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After disconnect the holder has no controller, so waitForService blocks again until
            // the next connect.
            listener.clear();
            listener.setController(null);

        }
    }

    /**
     * Prefers the relative track time and falls back to the absolute time. Example: RelTime
     * "NOT_IMPLEMENTED" fails the pattern, so AbsTime is tried. The result is -1 when both fail or
     * positionInfo is null.
     */
    public static long parseTrackPositionMillis(PositionInfo positionInfo) {
        if (positionInfo == null) {
            return -1;
        }

        long duration = parseDurationMillis(positionInfo.getRelTime());
        if (duration >= 0) {
            return duration;
        }

        duration = parseDurationMillis(positionInfo.getAbsTime());
        if (duration >=0) {
            return duration;
        }

        return -1;
    }
}
