/*
 * Extends the Android UPnP router so that enabling publishes one preferred local host address and
 * port to MediaStoreProvider, disabling drops traffic and then schedules removal of remote
 * devices, and a lost network can be worked around on demand. enable() clears the shared port map,
 * lets the base router bind, then ranks the bound interfaces by name and looks up the winner's
 * port. While disable() holds the write lock, the volatile ignoreRequests flag makes the send and
 * stream-server overrides return empty results. Connectivity broadcasts move to a background
 * thread and are handled one at a time before the base router reacts.
 */
package com.evdelin.upnp.content;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.evdelin.app.BaseApplication;
import com.evdelin.fake.MediaStoreProvider;
import com.evdelin.http.NetworkUtils2;
import com.evdelin.upnp.medialibrary.settings.UpnpCacheSettings;
import com.evdelin.util2.ThreadUtils;
import com.evdelin.util2.Logger2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jupnp.UpnpServiceConfiguration;
import org.fourthline.cling.android.AndroidRouter;
import org.fourthline.cling.android.NetworkUtils;
import org.jupnp.model.NetworkAddress;
import org.jupnp.model.message.OutgoingDatagramMessage;
import org.jupnp.model.message.StreamRequestMessage;
import org.jupnp.model.message.StreamResponseMessage;
import org.jupnp.protocol.ProtocolFactory;
import org.jupnp.registry.Registry;
import org.jupnp.transport.RouterException;
import org.jupnp.transport.spi.DatagramIO;
import org.jupnp.transport.spi.InitializationException;
import org.jupnp.transport.spi.MulticastReceiver;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamServer;
import org.jupnp.util.Exceptions;

public class UpnpRouter extends AndroidRouter {
    private static final String TAG = Logger2.tagFor(UpnpRouter.class);
    private static final boolean DEBUG = BaseApplication.isDebugBuild();

    /**
     * Supplies the registry at the moment disable() needs it rather than at construction; when it,
     * or the registry it returns, is null, disable() skips removing remote devices.
     */
    interface RegistryProvider {
        Registry getRegistry();
    }

    /**
     * Static, so every router instance shares it, keyed by host address string, with each access
     * synchronized on the map itself. enable() clears it before binding, and getPort() reads it to
     * find the port for the preferred address.
     */
    private static final Map<String, Integer> portMap = new HashMap<>();
    private RegistryProvider registryProvider;
    /**
     * volatile because disable() writes it while the request overrides below read it without a lock.
     */
    private volatile boolean ignoreRequests = false;

    public UpnpRouter(UpnpServiceConfiguration configuration, ProtocolFactory protocolFactory, Context context) throws InitializationException {
        super(configuration, protocolFactory, context);
    }

    public void setRegistryProvider(RegistryProvider registryProvider) {
        this.registryProvider = registryProvider;
    }

    /**
     * These getters return the inherited maps' own views, not copies, so callers see later changes
     * made by enable or disable.
     */
    public Collection<MulticastReceiver> getMulticastReceivers() {
        return multicastReceivers.values();
    }

    public Collection<DatagramIO> getDatagramIOs() {
        return datagramIOs.values();
    }

    public Collection<StreamServer> getStreamServers() {
        return streamServers.values();
    }

    public Set<InetAddress> getStreamServerAddresses() {
        return streamServers.keySet();
    }

    public Set<InetAddress> getDatagramAddresses() {
        return datagramIOs.keySet();
    }

    public Set<NetworkInterface> getMulticastInterfaces() {
        return multicastReceivers.keySet();
    }

    public NetworkAddressFactory getNetworkAddressFactory() {
        return networkAddressFactory;
    }

    public WifiManager.WifiLock getWifiLock() {
        return wifiLock;
    }

    public WifiManager.MulticastLock getMulticastLock() {
        return multicastLock;
    }

    /**
     * Checks if router enabled. If not enabled, waits for a network and forces a network type change.
     */
    public void ensureNetworkAvailable() throws RouterException {
        if (isEnabled()) { // If the router is already initialized and enabled, there is nothing to do
            return;
        }

        Context context = BaseApplication.getAppContext();
        NetworkInfo networkInfo = NetworkUtils.getConnectedNetworkInfo(context);

        // If not running on main thread, and we don't have a valid network connection, wait for one to come online
        if (!ThreadUtils.isMainThread() && networkInfo == null) {
            // Waiting happens only off the main thread: at most 10 polls one second apart, so a
            // caller blocks about 10 seconds when no network appears. An interrupt ends the method
            // quietly without forcing any change.
            for (int i = 1; i <= 10; i++) {
                try {
                    Thread.sleep(1000); // Poll until network found
                } catch (InterruptedException ex) {
                    return;
                }
                networkInfo = NetworkUtils.getConnectedNetworkInfo(context);
                if (networkInfo != null) {
                    break;
                }
            }
        }

        if (isEnabled()) { // If now enabled, can return
            return;
        }

        // this.networkInfo is the base router's last known network and networkInfo the freshly
        // read one; when both are null there is nothing to switch between and no change is forced.
        // Otherwise the pair is handed to onNetworkTypeChange as if the network had changed, e.g.
        // last known null and a new Wi-Fi connection.
        if (this.networkInfo != null || networkInfo != null) {
            Logger2.error(TAG, "Force network type change");
            this.onNetworkTypeChange(this.networkInfo, networkInfo);
        }
    }

    /**
     * Always null: jUPnP's MulticastReceiverImpl joins the multicast group when the router is
     * enabled and offers no later re-join to report on.
     */
    public String getLocalAddress() throws IOException {
        return null;
    }

    /**
     * The broadcast caller returns at once; because handleConnectivityChange is synchronized,
     * overlapping broadcasts are processed one after another.
     */
    @Override
    protected void onConnectivityChange(final Context context, final Intent intent) {
        // Handle connectivity changes in the background so the caller is not blocked
        ThreadUtils.executeBackground(new Runnable() {
            @Override
            public void run() {
                UpnpRouter.this.handleConnectivityChange(context, intent);
            }
        });
    }

    @SuppressWarnings("StringConcatenationMissingWhitespace")
    protected synchronized void handleConnectivityChange(Context context, Intent intent) {
        // The extras are read only for logging, with absent ones falling back to false, null or
        // "none"; the intent goes to the base handler unchanged.
        final boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        final String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
        final boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
        final NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        final NetworkInfo otherNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
        final String networkInfoString = networkInfo == null ? "none" : networkInfo.toString();
        final String otherNetworkInfoString = otherNetworkInfo == null ? "none" : otherNetworkInfo.toString();

        Logger2.error(TAG, "Connectivity change detected..." + networkInfoString);
        if (DEBUG) {
            Logger2.verbose(TAG, "  EXTRA_NO_CONNECTIVITY: " + noConnectivity);
            Logger2.verbose(TAG, "  EXTRA_REASON: " + reason);
            Logger2.verbose(TAG, "  EXTRA_IS_FAILOVER: " + isFailover);
            Logger2.verbose(TAG, "  EXTRA_NETWORK_INFO: " + networkInfoString);
            Logger2.verbose(TAG, "  EXTRA_OTHER_NETWORK_INFO: " + otherNetworkInfoString);
            Logger2.verbose(TAG, "  EXTRA_EXTRA_INFO: " + intent.getStringExtra(ConnectivityManager.EXTRA_EXTRA_INFO));
        }

        super.onConnectivityChange(context, intent);
    }

    @Override
    public boolean enable() throws RouterException {
        // Cleared before super.enable(), so port entries from an earlier enable are not reused.
        UpnpRouter.resetPortMap();

        // On failure ignoreRequests is cleared all the same, and MediaStoreProvider keeps whatever
        // host and port it had before.
        boolean result = super.enable();
        if (!result) {
            Logger2.error(TAG, "UPnP Router enable failed: wifiEnabled=" + NetworkUtils2.isNetworkAvailable(BaseApplication.getAppContext()));
            ignoreRequests = false;
            return false;
        }

        ignoreRequests = false;

        // UPNP router initialization succeeded, map device interface names to addresses
        Logger2.error(TAG, "UPnP Router enable succeeded");
        // Keys are lower-cased interface names in the order the bind addresses arrive. When one
        // interface has several addresses, the later one overwrites the earlier after the warning,
        // so wlan0 with address A then B ends as wlan0 -> B.
        LinkedHashMap<String, String> ifaceNameToAddress = new LinkedHashMap<>();
        Iterator<InetAddress> ibExternalAddresses = this.getNetworkAddressFactory().getBindAddresses();
        while(ibExternalAddresses.hasNext()) {
            InetAddress ibExternalAddress = ibExternalAddresses.next();
            // A failed interface lookup skips only that address; the loop goes on with the rest.
            try {
                NetworkInterface ibNetworkInterface = NetworkInterface.getByInetAddress(ibExternalAddress);
                if (ibNetworkInterface != null) {
                    String ifaceName = ibNetworkInterface.getName();
                    if (ifaceName != null && !ifaceName.isEmpty()) {
                        if (ifaceNameToAddress.containsKey(ifaceName.toLowerCase())) {
                            Logger2.error(TAG, "WARN. Iface has more than one usable address: " + ifaceName);
                        }
                        ifaceNameToAddress.put(ifaceName.toLowerCase(), ibExternalAddress.getHostAddress());
                    } else {
                        Logger2.error(TAG, "Strange, iface name is null or empty: " + ibExternalAddress);
                    }
                } else {
                    Logger2.error(TAG, "Strange, address has no interface: " + ibExternalAddress);
                }
            } catch (SocketException ex) {
                Logger2.error(TAG, "Error getting interface for address: " + ibExternalAddress + ", " + ex.toString());
            }
        }

        // MediaStoreProvider's static fields are set only when both a preferred address and its
        // port entry exist; either one missing is logged, enable() still returns true, and the old
        // host and port stay in place.
        String preferredHostAddress = selectPreferredAddress(ifaceNameToAddress);
        if (preferredHostAddress != null) {
            Integer port = getPort(preferredHostAddress);
            if (port != null) {
                MediaStoreProvider.host = preferredHostAddress;
                MediaStoreProvider.port = port;
            } else {
                Logger2.error(TAG, "Failed to get port for preferred host address");
            }
        } else {
            Logger2.error(TAG, "Failed to get preferred host address");
        }

        return true;
    }

    @Override
    public boolean disable() throws RouterException {
        // The finally block clears ignoreRequests and calls unlock(writeLock) even when super.disable() returns false
        // or throws.
        lock(writeLock);
        try {
            ignoreRequests = true; // Drop all HTTP and UDP requests while disabling
            boolean result = super.disable();
            if (!result) {
                Logger2.error(TAG, "UPnP Router disable failed");
                return false;
            }
        } finally {
            ignoreRequests = false;
            unlock(writeLock);
        }

        // Reached only after a successful disable, once the write lock is released. The removal is
        // scheduled with a delay of 100 instead of running inside this call.
        if (registryProvider != null) {
            final Registry registry = registryProvider.getRegistry();
            if (registry != null) {
                // Run after a short delay
                ThreadUtils.scheduleDelayed(new Runnable() {
                    @Override
                    public void run() {
                        registry.removeAllRemoteDevices();
                    }
                }, 100);
            }
        }
        return true;
    }

    @Override
    public List<NetworkAddress> getActiveStreamServers(InetAddress bindAddress) throws RouterException {
        // While disabling, or when enabled is false, traffic gets empty results: an empty list here, no
        // send below, and a null response.
        if (ignoreRequests || !enabled) {
            return Collections.emptyList();
        }
        return super.getActiveStreamServers(bindAddress);
    }

    @Override
    public void send(OutgoingDatagramMessage msg) throws RouterException {
        if (ignoreRequests || !enabled) {
            return;
        }
        super.send(msg);
    }

    @Override
    public StreamResponseMessage send(StreamRequestMessage requestMessage) throws RouterException {
        if (ignoreRequests || !enabled) {
            return null;
        }
        return super.send(requestMessage);
    }

    @Override
    protected void onNetworkTypeChange(NetworkInfo oldInfo, NetworkInfo newInfo) throws RouterException {
        // A missing NetworkInfo logs as "NONE (N/A)", while a present one without extra info logs
        // its type with "null", so the log tells an absent network from one lacking extra info.
        String oldExtraInfo = oldInfo == null ? "N/A" : oldInfo.getExtraInfo();
        if (oldExtraInfo == null) {
            oldExtraInfo = "null";
        }
        String newExtraInfo = newInfo == null ? "N/A" : newInfo.getExtraInfo();
        if (newExtraInfo == null) {
            newExtraInfo = "null";
        }

        Logger2.error(TAG, String.format("Network type changed %s (%s) => %s (%s)",
                oldInfo == null ? "NONE" : oldInfo.getTypeName(), oldExtraInfo,
                newInfo == null ? "NONE" : newInfo.getTypeName(), newExtraInfo));

        super.onNetworkTypeChange(oldInfo, newInfo);
    }

    @Override
    protected void handleRouterExceptionOnNetworkTypeChange(RouterException ex) {
        // Exceptions.unwrap finds the root cause; an interrupt is logged with that cause, any
        // other error with the RouterException itself, and the base handling runs in both cases.
        Throwable problem = Exceptions.unwrap(ex);
        if (problem instanceof InterruptedException) {
            Logger2.errorWithThrowable(TAG, problem, "Router interrupted on network change: " + ex);
        }
        else {
            Logger2.errorWithThrowable(TAG, ex, "Router error on network change: " + ex);
        }

        super.handleRouterExceptionOnNetworkTypeChange(ex);
    }

    @Override
    protected void setWiFiLock(boolean acquire) {
        // The lock is acquired or released only when the cache is supported; otherwise this
        // override leaves it alone. Either way the state is recorded under "WifiLock-Upnp":
        // "released." when no lock object exists, else "held" or "released" from isHeld().
        if (UpnpCacheSettings.isCacheSupported()) {
            super.setWiFiLock(acquire);
        }

        WifiManager.WifiLock wifiLock = getWifiLock();
        String status = null;
        if (wifiLock == null) {
            status = "released.";
        }
        else {
            status = wifiLock.isHeld() ? "held" : "released";
        }
        BaseApplication.statusMap.put("WifiLock-Upnp", status);
    }

    /**
     * Ranks an interface name: wlan plus a digit at the start scores 100, anywhere else 90, eth
     * plus a digit at the start 80, anything else 10. matches() must cover the whole name, hence
     * the trailing .* in each pattern. For example wlan0 -> 100, p2p-wlan0-0 -> 90, eth1 -> 80,
     * rmnet0 -> 10, and a bare wlan with no digit -> 10.
     */
    private static int interfacePriority(String memberName) {
        if (memberName.matches("^(wlan)\\d+.*$")) {
            return 100;
        }
        if (memberName.matches("^.*(wlan)\\d+.*$")) {
            return 90;
        }
        return memberName.matches("^(eth)\\d+.*$") ? 80 : 10;
    }

    /**
     * Returns the address of the highest-ranked interface, or null for an empty map. valueCurrent
     * is the rank of the entry chosen so far (0 before any), valuePrevious the rank of the entry
     * being examined, and >= lets a later entry win a tie. Over eth0 -> A, wlan0 -> B, wlan1 -> C:
     * eth0 is taken (80 >= 0), wlan0 replaces it (100 >= 80), wlan1 replaces that (100 >= 100), so
     * C is returned.
     */
    static String selectPreferredAddress(LinkedHashMap<String, String> ifaceNameToAddress) {
        Map.Entry<String, String> entrySelected = null;
        int valuePrevious = 0;
        for (Map.Entry<String, String> entry : ifaceNameToAddress.entrySet()) {
            int valueCurrent = entrySelected == null ? 0 : interfacePriority(entrySelected.getKey());
            valuePrevious = interfacePriority(entry.getKey());
            if (valuePrevious >= valueCurrent) {
                entrySelected = entry;
            }
        }

        return entrySelected == null ? null : entrySelected.getValue();
    }

    /**
     * Clears every port entry under the map's lock; enable() calls it before binding.
     */
    public static void resetPortMap() {
        synchronized (portMap) {
            portMap.clear();
        }
    }

    /**
     * Returns null when the address has no entry, and enable() then skips publishing.
     */
    public static Integer getPort(String localAddr) {
        synchronized (portMap) {
            return portMap.get(localAddr);
        }
    }

    @Override
    protected int getLockTimeoutMillis() {
        return 20000;
    }
}
