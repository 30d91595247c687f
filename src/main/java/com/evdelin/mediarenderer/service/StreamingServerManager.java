package com.evdelin.mediarenderer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import com.evdelin.app.BaseApplication;
import com.evdelin.fake.MediaStoreProvider;
import com.evdelin.mediarenderer.streaming.StreamServlet;
import com.evdelin.upnp.content.MediaStreamServlet;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.ThreadUtils;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * StreamingServerManager handles creation and configuration of the embedded HTTP Streaming Server.
 */
public class StreamingServerManager {

    /**
     * Eagerly created singleton; the private constructor keeps this the only instance.
     */
    static final StreamingServerManager INSTANCE = new StreamingServerManager();
    private final String tag = Logger2.tagFor(getClass());
    // Enables verbose logging
    private static boolean verbose;
    Server server;
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action == null) {
                return;
            }

            if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                return;
            }

            // onReceive runs on the main thread. Enumerating interfaces and creating connectors is
            // moved to a background thread.
            ThreadUtils.executeBackground(new Runnable() {
                @Override
                public void run() {
                    onConnectivityChange();
                }
            });
        }
    };

    private StreamingServerManager() {
    }

    /**
     * Return singleton instance of this manager.
     *
     * @return the instance of this manager.
     */
    public static StreamingServerManager getInstance() {
        return INSTANCE;
    }

    /**
     * Registers the connectivity change receiver with the specified context.
     */
    public synchronized void register(Context context) {
        IntentFilter mConnectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(connectivityReceiver, mConnectivityFilter);
    }

    /**
     * Unregisters the connectivity change receiver from the specified context and stops the server.
     */
    public synchronized void unregister(Context context) {
        // The receiver is unregistered before the server is stopped, so no connectivity change
        // queued after this point finds a live server to update.
        context.unregisterReceiver(connectivityReceiver);
        stop();
    }

    /**
     * Starts the server.
     *
     * @param context The current application context.
     */
    public synchronized void start(Context context) {
        // A null server falls through and a new one is built and started.
        if (server == null) {
            // Do nothing
        } else if (server.isStarted()) {
            return; // Already started, do nothing
        } else if (server.isStarting()) {
            return; // Already (presumably) starting
        }
        if (verbose) {
            Logger2.info(tag, "Starting StreamingServer... ");
        }
        try {
            startServer2(context);
        } catch (Exception e) {
            server = null;
            Logger2.error(tag, "Couldn't start StreamingServer: " + e);
            BaseApplication.assertFailWith(e);

        }
    }

    /**
     * Stops the Embedded HTTP Servers.
     */
    private synchronized void stop() {
        if (server == null) {
            return;
        } else if (server.isStopped()) {
            return; // Already stopped, do nothing
        } else if (server.isStopping()) {
            return; // Already (presumably) stopping
        }

        if (verbose) {
            Logger2.info(tag, "Stopping StreamingServer...");
        }
        try {
            server.stop();
        } catch (Exception e) {
            Logger2.error(tag, "Couldn't stop StreamingServer: " + e);
            BaseApplication.assertFailWith(e);
        } finally {
            // The server is cleared even when stopping fails, so the next start() builds a fresh
            // one.
            server = null;
        }
    }

    private synchronized void startServer2(Context context) {
        // Exceptions from initServer are logged here and rethrown unchecked, so they reach the
        // catch block in start().
        try {
            initServer(context);
        } catch (Exception exc) {
            exc.printStackTrace();
            Log.e(tag, "StreamingServer: startServer(): " + exc.toString());
            throw new RuntimeException(exc);
        }
    }

    private synchronized void initServer(Context context) throws Exception {

        // This local shadows the field. The field is assigned only after the start call below
        // returns, so a start that throws leaves this.server unchanged.
        Server server;

        if (this.server == null) {
            server = new Server();

            // The local connector is added first. It sets MediaStoreProvider.port to the local
            // port, and addExternalConnector then overwrites that port when an external address is
            // found.
            addLocalConnector(tag, server);
            updateConnectors(tag, server);

            ServletContextHandler mspServletHandler = new ServletContextHandler(
                    ServletContextHandler.NO_SESSIONS);
            mspServletHandler.setContextPath("/msp");
            MediaStreamServlet mspServlet = new MediaStreamServlet(context);
            ServletHolder mspServletHolder = new ServletHolder(mspServlet);
            mspServletHolder.setInitOrder(1);
            mspServletHandler.addServlet(mspServletHolder, "/*");

            ServletContextHandler streamServletHandler = new ServletContextHandler(
                    ServletContextHandler.NO_SESSIONS);
            streamServletHandler.setContextPath(StreamServlet.pathPrefix);
            StreamServlet streamServlet = new StreamServlet(context);
            ServletHolder streamServletHolder = new ServletHolder(streamServlet);
            streamServletHolder.setInitOrder(2);
            streamServletHandler.addServlet(streamServletHolder, "/*");

            ContextHandlerCollection contexts = new ContextHandlerCollection();
            contexts.setHandlers(new Handler[] {mspServletHandler, streamServletHandler});
            server.setHandler(contexts);
        } else {
            server = this.server;
        }

        // Reusing an existing server skips the start call when either state check is already true.
        if (!server.isStarting() && !server.isStarted()) {
            try {
                server.start();
            } catch (Exception e) {
                if (server != this.server) {
                    for (Connector connector : server.getConnectors()) {
                        ((NetworkConnector) connector).close();
                    }
                }
                throw e;
            }
        }
        this.server = server;
    }

    /**
     * Creates a connector that accepts access only over a 'localhost' address and stores port for
     * subsequent connections through the local loopback address. Added connectors will be started
     * if the server is running.
     *
     * @throws java.io.IOException if an error occurs during connector creation.
     */
    private static void addLocalConnector(String logTag, Server server) throws IOException {
        MediaStoreProvider.localPort = createConnector(logTag, server, "localhost", 0);

        if (verbose) {
            Logger2.info(logTag, "  StreamingServer localhost connector: port=" + MediaStoreProvider.localPort);
        }

        MediaStoreProvider.port = MediaStoreProvider.localPort;
    }

    /**
     * Creates an external connector accepting entry over most preferred external interface and
     * stores attributes of the connector for subsequent connections through that network interface.
     * In most cases, there will be only one external address over by which the server can be
     * reached. Added connectors will be started if the server is running. The caller is responsible
     * for ensuring the specified host is valid and reachable over an external network.
     *
     * @throws java.io.IOException if an error occurs during connector creation.
     */
    private static void addExternalConnector(String logTag, Server server, String host) throws IOException {

        if (verbose) {
            Logger2.verbose(logTag, "Adding external connector for addr=" + host);
        }

        int port = createConnector(logTag, server, host, 0);

        MediaStoreProvider.host = host;
        MediaStoreProvider.port = port;

        if (verbose) {
            Logger2.verbose(logTag, "  port=" + port);
        }
    }

    private static void removeConnector(String logTag, Server server, Connector connector) throws IOException {

        if (verbose) {
            Logger2.verbose(logTag, "Removing external connector for addr=" + ((NetworkConnector) connector).getHost());
        }

        server.removeConnector(connector);
    }

    private static int createConnector(String logTag, Server server, String host, int port) throws IOException {

        ServerConnector localConnector = new ServerConnector(server);
        localConnector.setHost(host);
        localConnector.setPort(port);
        localConnector.open();
        server.addConnector(localConnector);

        // A connector added to a server that is already running is started here. A failure is
        // rethrown unchecked and is caught by whichever caller invoked updateConnectors.
        if (server.isStarted()) {
            // Connector added after server start, ensure started.
            try {
                localConnector.start();
            } catch (Exception e) {
                Logger2.error(logTag, "Couldn't start connector: " + localConnector + " " + e);
                throw new RuntimeException(e);
            }
        }

        return localConnector.getLocalPort();
    }

    /**
     * Ensures connections over only presently reachable external interfaces are available.
     */
    private static synchronized void updateConnectors(String logTag, Server server) throws Exception {

        // This map is built before the preferred connector is added, so the removal loop below
        // never sees or removes the connector just created.
        Map<String, Connector> externalConnectors = getConnectors(server);

        final InetAddress preferredAddr = getPreferredExternalAddress(logTag);
        final String preferredHost;
        if (preferredAddr == null) {
            preferredHost = null;
        } else {
            preferredHost = preferredAddr.getHostAddress();
        }

        if (preferredHost != null && !externalConnectors.containsKey(preferredHost)) {
            addExternalConnector(logTag, server, preferredHost);
        }

        // With no preferred address, every external connector is removed and only the localhost
        // one remains.
        for (String host : externalConnectors.keySet()) {
            if (preferredHost != null && preferredHost.equals(host)) {
                continue; // keep this connector, do nothing
            }
            removeConnector(logTag, server, externalConnectors.get(host));
        }
        if (preferredHost == null) {
            MediaStoreProvider.host = null;
            MediaStoreProvider.port = MediaStoreProvider.localPort;
        }
    }

    /**
     * @return a map of host addresses to connectors through which external entry will be accepted.
     */
    private static Map<String, Connector> getConnectors(Server server) {
        Connector[] connectors = server.getConnectors();
        Map<String, Connector> rval = new HashMap<String, Connector>(connectors.length);
        for (Connector connector : connectors) {
            // The "localhost" connector is left out of the map, so connectivity changes never
            // remove it.
            if (!"localhost".equals(((NetworkConnector) connector).getHost())) {
                // External connector
                rval.put(((NetworkConnector) connector).getHost(), connector);
            }
        }
        return rval;
    }

    /**
     * @return the highest priority IPv4 address of a non-loopback network interface. Returns null
     * if none is identified.
     * @throws Exception if an internal error occurs.
     */
    private static InetAddress getPreferredExternalAddress(String logTag) throws Exception {

        if (verbose) {
            Logger2.verbose(logTag, "getPreferredExternalInterfaceAddress");
        }
        Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();

        NetworkInterface currentNetworkInterface = null;
        InetAddress currentInetAddress = null;

        // cycle network interfaces
        while (networkInterfaces.hasMoreElements()) {
            NetworkInterface networkInterface = networkInterfaces.nextElement();

            if (verbose) {
                Logger2.verbose(logTag, "Analyzing network interface: " + networkInterface.getDisplayName());
            }
            Enumeration<InetAddress> nicAddresses = getUsableAddresses(logTag, networkInterface);

            if (nicAddresses == null) {
                continue;
            }

            // Cycle addresses.  Select highest priority candidate.
            while (nicAddresses.hasMoreElements()) {
                InetAddress inetAddress = nicAddresses.nextElement();
                // Only IPv4 addresses are candidates; IPv6 addresses of the same interface are
                // passed over.
                if (inetAddress instanceof Inet4Address) {
                    if (verbose) {
                        Logger2.verbose(logTag, "  Discovered usable external address: "
                                + networkInterface.getDisplayName() + ": " + inetAddress.toString());
                    }

                    // The first usable address is always taken, because it is compared against 0.
                    // Later ones replace it on equal or higher priority, so among equals the last
                    // one enumerated wins. For example, eth0 (80) then usb0 (10) keeps eth0's
                    // address.
                    int priority = currentNetworkInterface == null ?
                            0 : getInterfacePriority(currentNetworkInterface.getName());
                    int candidatePriority = getInterfacePriority(networkInterface.getName());
                    if (verbose) {
                        Logger2.verbose(logTag, "    priority=" + candidatePriority);
                    }

                    if (candidatePriority >= priority) {
                        if (verbose) {
                            Logger2.verbose(logTag, "      highest so far");
                        }
                        currentNetworkInterface = networkInterface;
                        currentInetAddress = inetAddress;
                    }

                    // A name such as "wlan0" scores 100, the top value, so its first IPv4 address
                    // is returned at once without scanning the remaining interfaces.
                    if (candidatePriority >= 100) {
                        if (verbose) {
                            Logger2.verbose(logTag, "      max priority...using this address");
                        }
                        // Max priority...no need to continue
                        return inetAddress;
                    }
                }
            }
        }
        // Highest or only priority addresses (or null, if none identified)
        return currentInetAddress;
    }

    /**
     * @return priority value for the specified 'interfaceName'.
     */
    private static int getInterfacePriority(String interfaceName) {
        // matches() must match the whole name. "wlan0" gives 100, "p2p-wlan0-0" gives 90 through
        // the second pattern, "eth1" gives 80, and "wlan" with no digit falls through to 10.
        if (interfaceName.matches("^(wlan)\\d+.*$")) {
            return 100;    // highest
        }
        if (interfaceName.matches("^.*(wlan)\\d+.*$")) {
            return 90;
        }
        if (interfaceName.matches("^(eth)\\d+.*$")) {
            return 80;
        }
        return 10;
    }

    /**
     * Returns a list of usable IP addresses from the specified network interface, or null if no
     * addresses can be used.
     */
    private static Enumeration<InetAddress> getUsableAddresses(String logTag, NetworkInterface networkInterface) throws Exception {

        // A null result means the interface is skipped; the caller treats it as having no usable
        // addresses.
        if (networkInterface == null) {
            return null;
        }
        // Filter out the following network interfaces
        if (!networkInterface.isUp()) {
            if (verbose) {
                Logger2.verbose(logTag, "  Skipping network interface (down): " + networkInterface.getDisplayName());
            }
            return null;
        }
        if (networkInterface.isLoopback()) {
            if (verbose) {
                Logger2.verbose(logTag, "  Skipping network interface (ignoring loopback): " + networkInterface.getDisplayName());
            }
            return null;
        }
        // Names are lowercased with Locale.ROOT so the default locale's case rules cannot change
        // the matching.
        if (networkInterface.getName().toLowerCase(Locale.ROOT).contains("rmnet")) {
            if (verbose) {
                Logger2.verbose(logTag, "  Skipping network interface (named '*rmnet*'): " + networkInterface.getDisplayName());
            }
            return null;
        }
        // The display name may be null, so it is checked before it is lowercased.
        if (networkInterface.getName().toLowerCase(Locale.ROOT).startsWith("vmnet")
                || networkInterface.getDisplayName() != null
                && networkInterface.getDisplayName().toLowerCase(Locale.ROOT).contains("vmnet")) {
            if (verbose) {
                Logger2.verbose(logTag, "  Skipping network interface (VMWare): " + networkInterface.getDisplayName());
            }
            return null;
        }
        if (networkInterface.getName().toLowerCase(Locale.ROOT).startsWith("vnic")) {
            if (verbose) {
                Logger2.verbose(logTag, "  Skipping network interface (Parallels): " + networkInterface.getDisplayName());
            }
            return null;
        }
        if (networkInterface.getName().toLowerCase(Locale.ROOT).startsWith("vboxnet")) {
            if (verbose) {
                Logger2.verbose(logTag, "  Skipping network interface (Virtual Box): " + networkInterface.getDisplayName());
            }
            return null;
        }
        if (networkInterface.getName().toLowerCase(Locale.ROOT).contains("virtual")) {
            if (verbose) {
                Logger2.verbose(logTag, "  Skipping network interface (named '*virtual*'): " + networkInterface.getDisplayName());
            }
            return null;
        }
        if (networkInterface.getName().toLowerCase(Locale.ROOT).startsWith("ppp")) {
            if (verbose) {
                Logger2.verbose(logTag, "  Skipping network interface (PPP): " + networkInterface.getDisplayName());
            }
            return null;
        }

        // Return candidate addresses
        return networkInterface.getInetAddresses();
    }

    private synchronized void onConnectivityChange() {

        if (verbose) {
            Logger2.verbose(tag, "  onConnectivityChange");
        }

        try {
            // The field is read once into a local, so a stop() that clears it concurrently cannot
            // turn it null partway through this method.
            Server currentServer = this.server;
            if (currentServer != null) {
                updateConnectors(tag, currentServer);
            } else if (verbose) {
                Logger2.verbose(tag, "    mServer==null: do nothing");
            }
        } catch (Exception e) {
            Logger2.error(tag, "Error updating external connectors: " + e.toString());
        }
    }
}
