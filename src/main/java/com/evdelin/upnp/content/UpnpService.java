/*
 * Runs the UPnP stack as an Android service: it builds an UpnpRouter, waits for an earlier
 * instance to shut down before starting, and records descriptor URLs of media servers and
 * renderers it learns about. Devices already in the registry at start-up are handled first, then a
 * registry listener covers later additions, and both feed the same handler. Bound clients can ask
 * for a status string that walks the router, its transports, the Jetty server behind the stream
 * servers and the registry, optionally trying repairs. A device can also be fetched directly from
 * a known descriptor URL instead of through multicast discovery.
 */
package com.evdelin.upnp.content;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.evdelin.app.BaseApplication;
import com.evdelin.upnp.medialibrary.settings.UpnpCacheSettings;
import com.evdelin.util2.ThreadUtils;
import com.evdelin.util2.Logger2;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Server;
import org.jupnp.UpnpServiceConfiguration;
import org.fourthline.cling.android.AndroidRouter;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.fourthline.cling.transport.impl.jetty.JettyServletContainer;
import org.jupnp.model.ValidationException;
import org.jupnp.model.meta.RemoteDevice;
import org.jupnp.model.meta.RemoteDeviceIdentity;
import org.jupnp.model.types.UDN;
import org.jupnp.protocol.ProtocolFactory;
import org.jupnp.protocol.RetrieveRemoteDescriptors;
import org.jupnp.registry.DefaultRegistryListener;
import org.jupnp.registry.Registry;
import org.jupnp.transport.impl.ServletStreamServerConfigurationImpl;
import org.jupnp.transport.impl.ServletStreamServerImpl;
import org.jupnp.transport.spi.DatagramIO;
import org.jupnp.transport.spi.MulticastReceiver;
import org.jupnp.transport.spi.ServletContainerAdapter;
import org.jupnp.transport.spi.StreamServer;
import org.jupnp.transport.spi.StreamServerConfiguration;

public abstract class UpnpService extends AndroidUpnpServiceImpl {
    private static final String TAG = Logger2.tagFor(UpnpService.class);
    private static final boolean DEBUG = BaseApplication.isDebugBuild();

    /**
     * Set by createRouter() during the base start-up and null before then; the status check and
     * retrieveDevice both handle null.
     */
    private UpnpRouter router;
    protected Binder binder = new LocalBinder();

    public UpnpService() {
        super();
        // Route Jetty logging through the Android logger
        System.setProperty("org.eclipse.jetty.util.log.class", "org.mortbay.ijetty.AndroidLogger");
    }

    @Override
    public void onCreate() {
        if (DEBUG) Logger2.info(TAG, "onCreate()");

        // A non-null latch means an earlier service's shutdown may still be running, so this waits
        // up to 10 seconds. A timeout only shows a message with code 1005 and an interrupt only
        // prints the trace, so start-up goes on in both cases.
        CountDownLatch registryShutdownLatch = AndroidUpnpServiceImpl.getShutdownLatch();
        if (registryShutdownLatch != null) {
            if (DEBUG) Logger2.warn(TAG, "Waiting for previous UpnpService to shutdown");
            try {
                if (!registryShutdownLatch.await(10, TimeUnit.SECONDS)) {
                    BaseApplication.showMessageWithCode("Restart app. Timed out waiting for UPnP service to shutdown", 1005);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (DEBUG) Logger2.warn(TAG, "Previous UpnpService shutdown complete - I hope");
        }

        // upnpService is set by the base onCreate(), so the registry calls below must follow this
        // line.
        super.onCreate();

        // Devices already present are handled before the listener is added, so they are not
        // missed.
        processExistingDevices(upnpService.getRegistry());
        upnpService.getRegistry().addListener(registryListener);

        if (DEBUG) Logger2.info(TAG, "... onCreate() done");
    }

    @Override
    public void onDestroy() {
        if (DEBUG) Logger2.info(TAG, "onDestroy()");
        // With the provider cleared, any later disable() call finds no provider and schedules no
        // device removal.
        upnpService.getRegistry().removeListener(registryListener);
        if (router != null) {
            router.setRegistryProvider(null);
        }

        super.onDestroy();

        if (DEBUG) Logger2.info(TAG, "... onDestroy() done");
    }

    @Override
    protected UpnpServiceConfiguration createConfiguration() {
        throw new IllegalStateException();
    }

    @Override
    protected AndroidRouter createRouter(UpnpServiceConfiguration configuration, ProtocolFactory protocolFactory, Context context) {
        router = new UpnpRouter(configuration, protocolFactory, context);
        router.setRegistryProvider(new UpnpRouter.RegistryProvider() {

            @Override
            public Registry getRegistry() {
                return upnpService == null ? null : upnpService.getRegistry();
            }
        });

        return router;
    }

    public UpnpRouter getRouter() {
        return router;
    }

    /**
     * Hands clients this service and a status string; getStatus() only reports and never tries
     * repairs.
     */
    public class LocalBinder extends Binder {
        public UpnpService getService() {
            // Return this instance so clients can call public methods
            return UpnpService.this;
        }

        public String getStatus() {
            return getErrorStatus();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Null means every check passed; an exception escaping the check becomes a message, so callers
     * get either null or text.
     */
    public String getErrorStatus() {
        try {
            return checkRouterStatus(false);
        } catch (Exception e) {
            return "Exception in getErrorStatus: " + e;
        }
    }

    public String getErrorStatusAndTryToFix() {
        try {
            return checkRouterStatus(true);
        } catch (Exception e) {
            return "Exception in getErrorStatusAndTryToFix: " + e;
        }
    }

    /**
     * Returns the first failure's message, or null when all pass, checking in order: router
     * present, optional network repair, router enabled, non-empty multicast receivers, datagram
     * I/Os and stream servers, Jetty server state, then registry not paused. Any exception inside
     * becomes an "initialization exception" message.
     */
    private String checkRouterStatus(boolean tryToFix) {
        UpnpRouter router = getRouter();

        try {
            if (router != null) {
                if (tryToFix) {
                    // Off the main thread with no network this can block about 10 seconds, and it
                    // may force a network change on the router.
                    router.ensureNetworkAvailable();
                }

                if (!router.isEnabled()) {
                    return "UPnP services not enabled. Are you connected to a local network?";
                }

                // For receivers and datagram I/Os only emptiness is checked; any non-empty
                // collection passes.
                Collection<MulticastReceiver> multicastReceivers = router.getMulticastReceivers();
                if (multicastReceivers.size() == 0) {
                    return "Internal error. No multicast receivers have been created.";
                }
                // A receiver's run state and run exception have no counterpart in jUPnP.

                Collection<DatagramIO> datagramIos = router.getDatagramIOs();
                if (datagramIos.size() == 0) {
                    return "Internal error. No datagramIOs have been created.";
                }
                // A datagram I/O's run state and run exception have no counterpart in jUPnP.

                Collection<StreamServer> streamServers = router.getStreamServers();
                if (streamServers.size() == 0) {
                    return "Internal error. No streamServers have been created.";
                }
                StreamServer streamServer;
                for (Iterator<StreamServer> i = streamServers.iterator(); i.hasNext(); ) {
                    streamServer = i.next();
                    // Only ServletStreamServerImpl with the async configuration is inspected.
                    // Other stream server types pass without checks.
                    if (streamServer instanceof ServletStreamServerImpl) {
                        StreamServerConfiguration streamServerConfiguration = ((ServletStreamServerImpl) streamServer).getConfiguration();
                        if (streamServerConfiguration instanceof ServletStreamServerConfigurationImpl) {
                            ServletContainerAdapter servletContainerAdapter = ((ServletStreamServerConfigurationImpl) streamServerConfiguration).getServletContainerAdapter();
                            if (servletContainerAdapter == null) {
                                return "Internal error. StreamServersAdapter == null";
                            }

                            // jUPnP's adapter reports no state: the state is that of the stack's
                            // Jetty server, the one adapter the app hands jUPnP.
                            if (servletContainerAdapter instanceof JettyServletContainer) {
                                Server jettyServer = ((JettyServletContainer) servletContainerAdapter).getServer();
                                String streamServerStatus = jettyServer.getState();
                                // The state must be exactly "STARTED"; any other value, such as a
                                // server still starting or already stopped, fails.
                                if (streamServerStatus == null || !streamServerStatus.equals("STARTED")) {
                                    return "Stream Server not started. Status=" + streamServerStatus;
                                }

                                // Connector and handler checks run only in debug builds; a stopped
                                // connector is reported with its host and port.
                                if (BaseApplication.isDebugBuild()) {
                                    for (Connector connector : jettyServer.getConnectors()) {
                                        if (!connector.isRunning()) {
                                            return "Stream server connector is not running: " + ((NetworkConnector) connector).getHost() + ":" + ((NetworkConnector) connector).getPort();
                                        }
                                    }
                                    for (Handler handler : jettyServer.getChildHandlers()) {
                                        if (!handler.isRunning()) {
                                            return "Stream server handler is not running: " + handler.getClass().getSimpleName();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                Registry registry = upnpService.getRegistry();
                // jUPnP runs the registry maintainer exactly while the registry is not paused; the
                // maintainer's own stopped state and error have no counterpart in jUPnP. After
                // the restart the state is read again, so the check below sees the current one.
                if (registry.isPaused()) {
                    if (tryToFix) {
                        // Restart the registry maintainer
                        registry.pause();
                        registry.resume();
                    }

                    if (registry.isPaused()) {
                        return "Internal error. UPnP registry stopped";
                    }
                }
            } else {
                // Reached when the router has not been created yet, for example before onCreate().
                BaseApplication.assertFail();
                return "Internal error. router==null";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "Upnp router initialization exception: " + e.toString();
        }

        // Null signals that no problem was found.
        return null;
    }

    /**
     * Forwards each remote device passed to remoteDeviceAdded() to handleRemoteDevice, after the default handling.
     */
    final private DefaultRegistryListener registryListener = new DefaultRegistryListener() {

        @Override
        public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
            super.remoteDeviceAdded(registry, device);
            handleRemoteDevice(device);
        }
    };

    /**
     * Feeds each device present at call time through the same handler the listener uses.
     */
    private void processExistingDevices(Registry registry) {
        for (RemoteDevice device : registry.getRemoteDevices()) {
            handleRemoteDevice(device);
        }
    }

    /**
     * Must run off the main thread, since retrieveDevice asserts it; a malformed URL string is
     * logged and dropped.
     */
    public void discoverUnicast(String udn, String urlString) {
        try {
            if (DEBUG) Logger2.verbose(TAG, "Discovering via unicast: " + udn + " > " + urlString);
            URL url = new URL(urlString);
            retrieveDevice(new UDN(udn), url);
        } catch (MalformedURLException e) {
            Logger2.error(TAG, "UAMSSI[348]: " + e.toString());
        }
    }

    private void retrieveDevice(UDN udn, URL url) {
        // The descriptor is fetched synchronously below, so this must not run on the main thread.
        ThreadUtils.assertNotMainThread();

        UpnpRouter router = getRouter();
        if (router == null) {
            return;
        }

        Set<InetAddress> datagramAddresses = router.getDatagramAddresses();

        InetAddress bindAddress;
        // A bind address is chosen only when the router has exactly one datagram address; with
        // none or several, for example one on Wi-Fi and one on Ethernet, the request is dropped
        // without a message.
        if (datagramAddresses != null && datagramAddresses.size() == 1) {
            bindAddress = datagramAddresses.iterator().next();
        }
        else {
            return;
        }

        // 24 * 60 * 60 = 86400 seconds, so the identity is valid for one day.
        Integer maxAgeSeconds = 24 * 60 * 60;

        RemoteDeviceIdentity rdi = new RemoteDeviceIdentity(udn, maxAgeSeconds, url, null, bindAddress);
        RemoteDevice device;

        try {
            device = new RemoteDevice(rdi);

            // run() is called directly rather than through an executor, so the descriptor fetch
            // happens on the calling thread.
            new RetrieveRemoteDescriptors(upnpService, device).run();
        } catch (ValidationException e) {
            // A ValidationException from building the device is logged and the device is dropped.
            Logger2.error(TAG, "UAMSSI[350]: " + e.toString());
        }
    }

    /**
     * Stores the descriptor URL of media server and media renderer devices.
     *
     * @param device The <code>RemoteDevice</code> to query
     */
    private void handleRemoteDevice(RemoteDevice device) {
        String type;

        // The type is lower-cased with Locale.US so matching does not depend on the default
        // locale; a device without a type is skipped. For example MediaServer becomes mediaserver
        // and passes, while InternetGatewayDevice is ignored.
        if (device.getType() != null && device.getType().getType() != null) {
            type = device.getType().getType().toLowerCase(Locale.US);
        } else {
            type = null;
        }
        if (type == null || (!type.contains("mediaserver") && !type.contains("mediarenderer"))) {
            return;
        }

        URL descriptorUrl = device.getIdentity().getDescriptorURL();
        String udn = device.getIdentity().getUdn().getIdentifierString();
        // Stored only when both the UDN string and the descriptor URL exist, keyed by UDN in the
        // cache settings for this context.
        if (udn != null && descriptorUrl != null) {
            if (DEBUG) Logger2.verbose(TAG, "RemoteDevice: UDN=" + udn + ", name=" + device.getDisplayString() + ", descriptorUrl=" + descriptorUrl.toString());
            UpnpCacheSettings.setDescriptorUrl(this, udn, descriptorUrl.toString());
        }
    }
}
