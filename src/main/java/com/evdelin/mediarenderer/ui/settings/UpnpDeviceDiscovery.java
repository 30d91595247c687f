/*
 * Finds UPnP media renderers through a bound UPnP service and reports them as device items.
 * setListener binds the service, or reuses one already held, and onServiceBound then attaches a
 * registry listener, starts a background refresh of saved routes and registers the AV transport
 * and media renderer. Each registry change posts onDevicesChanged to the listener on the main
 * thread, and the listener reads the current list through getDevices2. start2 runs a slower search
 * on its own thread that repeats registrations until the device count grows, and stop detaches the
 * listener, clears the service and unbinds.
 */
package com.evdelin.mediarenderer.ui.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.widget.Toast;

import com.evdelin.app.BaseApplication;
import com.evdelin.media.model.MediaSource;
import com.evdelin.mediarenderer.playback2.RouteRecord;
import com.evdelin.mediarenderer.playback2.RouteUtil;
import com.evdelin.upnp.medialibrary.settings.UpnpCacheSettings;
import com.evdelin.upnp.util.UpnpUtils;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.android.AndroidUpnpService;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteDeviceIdentity;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;

public class UpnpDeviceDiscovery implements DeviceProvider {
    private static final String TAG = Logger2.tagFor(UpnpDeviceDiscovery.class);
    private static final boolean DEBUG = BaseApplication.isDebugBuild();

    /**
     * Static, so these flags are shared by every instance; they keep one library refresh and one
     * thorough search running at a time across the app.
     */
    private static volatile boolean libraryRefreshRunning;
    private static volatile boolean thoroughSearchRunning;

    private Context context;
    private Listener listener;
    private AndroidUpnpService upnpService;
    private UpnpRegistryListener registryListener;
    /**
     * True only after a successful bindService, so stop unbinds only a connection that was really
     * made.
     */
    private boolean serviceBound;
    /**
     * Counts thorough searches since the last setListener; runThoroughSearch resets the registry
     * only on every third one.
     */
    private int thoroughSearchCount;

    public UpnpDeviceDiscovery(Context context) {
        this.context = context;
    }

    /**
     * Synchronized because the service is written by the connection callbacks and read from the
     * search thread and background tasks.
     */
    public synchronized AndroidUpnpService getUpnpService() {
        return upnpService;
    }

    public synchronized void setUpnpService(AndroidUpnpService service) {
        upnpService = service;
    }

    @Override
    public void setListener(Listener listener) {
        if (DEBUG) Logger2.verbose(TAG, "startDeviceDiscovery()");
        this.listener = listener;
        // Resetting the count here restarts the every-third-search rhythm of registry resets for
        // each new listener.
        thoroughSearchCount = 0;

        AndroidUpnpService service = getUpnpService();
        if (service == null) {
            // BIND_AUTO_CREATE starts the service if needed; the service object arrives later
            // through onServiceConnected, not from this call.
            if (!context.bindService(new Intent(context, UpnpUtils.getUpnpServiceClass()), serviceConnection, Context.BIND_AUTO_CREATE)) {
                Logger2.error(TAG, "Failed to bind to upnp service");
            } else {
                serviceBound = true;
            }
        } else {
            if (DEBUG) Logger2.verbose(TAG, "    already bound: WTF?");
            // Reusing the held service skips binding, so serviceBound keeps whatever value it
            // already had.
            onServiceBound(service);
        }
    }

    @Override
    public void stop() {
        if (DEBUG) Logger2.verbose(TAG, "stopDeviceDiscovery()");
        AndroidUpnpService service = getUpnpService();
        if (service != null) {
            // The listener is removed before the service reference is dropped, because afterwards
            // nothing here can reach that registry.
            if (registryListener != null) service.getRegistry().removeListener(registryListener);
            setUpnpService(null);
        } else {
            if (DEBUG) Logger2.verbose(TAG, "    upnpService is already null: WTF?");
        }
        if (serviceBound) {
            context.unbindService(serviceConnection);
            serviceBound = false;
        }
        // Cleared so the next onServiceBound adds a fresh listener.
        registryListener = null;
    }

    /**
     * Turns registry events into a devices-changed notice: remote additions, removals and
     * discovery failures and local removals trigger it, while local additions do not.
     */
    private class UpnpRegistryListener extends DefaultRegistryListener {
        @Override
        public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
            notifyDevicesChanged();
        }

        @Override
        public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device, Exception exception) {
            // The toast has to be shown on the main thread, and registry callbacks arrive on other
            // threads.
            ThreadUtils.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    // A null exception still produces a message, with the fixed descriptor text as
                    // the reason.
                    String reason = null;
                    if (exception != null) {
                        reason = exception.toString();
                    } else {
                        reason = "Couldn't retrieve device/service descriptors";
                    }

                    String msg = "Discovery failed of '" + device.getDisplayString() + "': " + reason;
                    Logger2.error(TAG, msg);
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                }
            });
            // Notified even on failure, so the list is refreshed either way.
            notifyDevicesChanged();
        }

        @Override
        public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
            notifyDevicesChanged();
        }

        @Override
        public void localDeviceRemoved(Registry registry, LocalDevice device) {
            notifyDevicesChanged();
        }

        @Override
        public void localDeviceAdded(Registry registry, LocalDevice device) {
            // Ignore
        }
    }

    /**
     * A disconnect clears the service and registryListener, so a reconnect registers a new one.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Called by the Android Runtime when a service is connected
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            if (DEBUG) Logger2.verbose(TAG, "onServiceConnected(): service=" + service);

            // The binder returned by the UPnP service is itself the AndroidUpnpService, so a plain
            // cast is enough.
            AndroidUpnpService upnpService = (AndroidUpnpService) service;
            setUpnpService(upnpService);
            onServiceBound(upnpService);
        }

        // Called by the Android Runtime when a service is disconnected, (possibly due to a crash)
        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (DEBUG) Logger2.verbose(TAG, "onServiceDisconnected: setting mUpnpService=null");
            setUpnpService(null);
            registryListener = null;
        }
    };

    /**
     * Called from both setListener and onServiceConnected; the null check on registryListener
     * keeps a repeated call from adding a second listener.
     */
    private void onServiceBound(AndroidUpnpService service) {
        if (DEBUG) Logger2.verbose(TAG, "startDeviceDiscovery() : with connected service");
        if (registryListener == null) {
            registryListener = new UpnpRegistryListener();
            service.getRegistry().addListener(registryListener);
        }

        // rediscoverSavedDevices asserts that it runs off the main thread, so this work goes to a
        // background task. With cached connection info the saved descriptors are re-read;
        // otherwise the routes are only pinged.
        ThreadUtils.executeBackground(new Runnable() {
            @Override
            public void run() {
                if (UpnpCacheSettings.isCacheConnectionInfoEnabled()) {
                    rediscoverSavedDevices(context);
                } else {
                    RouteUtil.pingUpnpRoutes(context);
                }
            }});

        UpnpUtils.registerAvTransport(service);
        UpnpUtils.registerMediaRenderer(service);

        // Sent once right away so the listener sees devices the registry already holds, without
        // waiting for a registry event.
        notifyDevicesChanged();
    }

    @Override
    public void start2() {
        // Locking on the class turns the check and set of the static flag into one step, so two
        // instances cannot both start a search; runThoroughSearch clears the flag in its finally
        // block.
        synchronized (UpnpDeviceDiscovery.class) {
            if (thoroughSearchRunning) {
                if (DEBUG) Logger2.verbose(TAG, "Thorough search already in progress");
                return;
            }
            thoroughSearchRunning = true;
        }
        if (DEBUG) Logger2.verbose(TAG, "Running thorough search");
        // Incremented before the search runs, so the first search sees 1 and the third sees 3,
        // which is the one that resets the registry.
        thoroughSearchCount++;

        new Thread(new Runnable() {
            @Override
            public void run() {
                runThoroughSearch();
            }
        }).start();
    }

    private void runThoroughSearch() {
        ThreadUtils.assertNotMainThread();
        thoroughSearchRunning = true;
        try {
            // Single threaded method reentrancy
            if (!libraryRefreshRunning) {
                // The flag is tested again inside the task because it may have changed between
                // queueing and running; the finally block clears it even if the refresh throws.
                ThreadUtils.executeBackground(new Runnable() {
                    @Override
                    public void run() {
                        if (!libraryRefreshRunning) {
                            try {
                                libraryRefreshRunning = true;
                                if (UpnpCacheSettings.isCacheConnectionInfoEnabled()) {
                                    rediscoverSavedDevices(BaseApplication.getAppContext());
                                } else {
                                    RouteUtil.pingUpnpRoutes(BaseApplication.getAppContext());
                                }
                            } finally {
                                libraryRefreshRunning = false;
                            }
                        }
                    }
                });
            }

            // A null service means stop or a disconnect came first; the search ends quietly and
            // the finally block still clears the flag.
            AndroidUpnpService service = getUpnpService();
            if (service == null) return;
            int numberOfDevices = service.getRegistry().getDevices().size();
            int newNumberOfDevices = numberOfDevices;
            int trace = 0;
            // Keep searching, at most six rounds, until new devices show up
            while ((newNumberOfDevices <= numberOfDevices) && trace < 6) {
                // Each round does at most one action and then waits a second. Round 0 registers
                // the AV transport, 1 the media renderer, 2 may reset the registry, 4 registers
                // the AV transport again, and 3 and 5 only wait, so a search that finds nothing
                // takes about six seconds.
                switch (trace)
                {
                    case 0:
                        UpnpUtils.registerAvTransport(service);
                        break;
                    case 1:
                        UpnpUtils.registerMediaRenderer(service);
                        break;
                    case 2:
                        // With thoroughSearchCount at 3, 6, 9 and so on the registry is reset; at
                        // counts 1 and 2 this round only waits.
                        if (thoroughSearchCount % 3 == 0) {
                            UpnpUtils.resetRegistry(service);
                        }
                        break;
                    case 4:
                        UpnpUtils.registerAvTransport(service);
                        break;
                    default:
                        break;
                }
                ThreadUtils.sleepQuietly(1000L);

                trace++;
                // The service is fetched again after each sleep because it may have been cleared
                // in the meantime.
                service = getUpnpService();
                if (service == null) return;

                newNumberOfDevices = service.getRegistry().getDevices().size();
            }

            service = getUpnpService();
            if (service == null) return;
            // New devices appeared, so no further registration is sent.
            if (newNumberOfDevices > numberOfDevices) {
                return;
            }

            // Nothing new appeared after all six rounds, so one last AV transport registration is
            // sent before finishing.
            UpnpUtils.registerAvTransport(service);

        } finally {
            thoroughSearchRunning = false;
        }
    }

    @Override
    public List<DeviceItem> getDevices2() {
        if (DEBUG) Logger2.verbose(TAG, "getDevices(): mUpnpService=" + getUpnpService());
        // Returns an empty list, never null, while no service is bound.
        List<DeviceItem> result = new ArrayList<>();
        AndroidUpnpService service = getUpnpService();
        if (service == null) return result;
        for (RemoteDevice device : service.getRegistry().getRemoteDevices()) {
            addDevice(result, device);

            // Embedded devices are checked one level below each root device, and each is added
            // only if it has its own AV transport service.
            RemoteDevice[] embeddedDevices = device.getEmbeddedDevices();
            for (RemoteDevice embeddedDevice : embeddedDevices) {
                addDevice(result, embeddedDevice);
            }
        }

        return result;
    }

    private void addDevice(List<DeviceItem> list, RemoteDevice device) {
        String deviceName = UpnpUtils.deviceName(device);
        String descriptorUrl = UpnpUtils.getDescriptorUrl(device);
        // Devices without an AV transport service are skipped, so only devices that can take
        // playback reach the list.
        if (device.findService(UpnpUtils.avTransportType) == null) return;

        String id;
        // The ID is "UPNP:" followed by the device's UDN, so the same device gets the same ID each
        // time it is found.
        id = "UPNP";
        String udn = ((RemoteDeviceIdentity) device.getIdentity()).getUdn().getIdentifierString();
        id = id + ":" + udn;

        Uri iconUri = getIconUri(device);
        RouteRecord routeRecord = new RouteRecord(id, deviceName, "upnp-avtransport");
        UpnpOutputDevice deviceItem = new UpnpOutputDevice(routeRecord, device);
        deviceItem.setIconUri(iconUri);
        deviceItem.setSubtitle(descriptorUrl);
        list.add(deviceItem);
    }

    /**
     * Picks the widest icon that has a URI and breaks ties on width by greater colour depth. For
     * icons 48 wide at depth 24, 120 wide at depth 8 and 120 wide at depth 24, the last one wins.
     * Returns null when nothing qualifies, for example when the device lists no icons.
     */
    private Uri getIconUri(RemoteDevice device) {
        Icon bestIcon = null;
        int iconWidth = 0;
        int iconDepth = 0;
        Icon[] icons = device.getIcons();
        if (icons == null) return null;
        // Find the best icon
        for (Icon icon : icons) {
            if (icon == null) continue;
            if (icon.getUri() != null) {
                if (icon.getWidth() > iconWidth) {
                    bestIcon = icon;
                    iconWidth = icon.getWidth();
                    iconDepth = icon.getDepth();
                } else if (icon.getWidth() == iconWidth) {
                    if (icon.getDepth() > iconDepth) {
                        bestIcon = icon;
                        iconDepth = icon.getDepth();
                    }
                }
            }
        }

        if (bestIcon != null) {
            // Icon URIs in a UPnP descriptor can be relative, so the chosen one is resolved
            // against the device.
            Uri localUri = UpnpUtils.resolveUri(device, bestIcon.getUri());
            return localUri;
        } else {
            return null;
        }
    }

    private void notifyDevicesChanged() {
        if (DEBUG) Logger2.verbose(TAG, "onDevicesChanged()");

        // The listener is read inside the posted task, so whichever listener is set when the task
        // runs gets the call.
        ThreadUtils.postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onDevicesChanged();

                } else if (DEBUG) {
                    Logger2.verbose(TAG, "    mListener==null");
                }
            }
        });
    }

    /**
     * Must not run on the main thread. For each saved UPnP route whose location is not yet
     * registered, it passes the descriptor URL to UpnpUtils.updateDeviceName. Any exception is
     * reported through assertFailWith and not rethrown.
     */
    public void rediscoverSavedDevices(Context context) {
        ThreadUtils.assertNotMainThread();

        try {
            int i = 0;
            for (RouteRecord route : RouteUtil.loadRoutes(context).values()) {
                MediaSource source = route.toDeviceId();
                if (source.isUpnp()) {
                    String descriptorUrl = source.getLocation();
                    // Only the first 20 saved devices are rediscovered
                    if (i++ < 20) {
                        AndroidUpnpService service = getUpnpService();
                        if (service != null && !UpnpUtils.isUdnRegistered(service, source.getLocation())) {
                            if (DEBUG) Logger2.verbose(TAG, "ReDiscovering " + route.getDisplayName());
                            UpnpUtils.updateDeviceName(service, descriptorUrl);
                        }
                    } else if (DEBUG) {
                        Logger2.verbose(TAG, "Too many devices: not rediscovering " + route.getDisplayName());
                    }
                }
            }
        } catch (Exception e) {
            BaseApplication.assertFailWith(e);
        }
    }
}
