/**
 * Stand-in for Cling's Android binding, which jUPnP does not have: jUPnP's router, enabled at once,
 * that holds Wi-Fi and multicast locks while enabled and restarts its transports when the
 * connected network changes.
 */
package org.fourthline.cling.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.protocol.ProtocolFactory;
import org.jupnp.transport.RouterException;
import org.jupnp.transport.RouterImpl;

/**
 * Extends jUPnP's RouterImpl. enable also takes a multicast lock and a high-performance Wi-Fi lock
 * when the network is Wi-Fi, and disable releases both before stopping. A connectivity receiver
 * compares network types. On a change it disables, stores the new network, and re-enables only if
 * a network is connected.
 */
public class AndroidRouter extends RouterImpl {
    private static final String TAG = "AndroidRouter";

    private final Context context;
    private final WifiManager wifiManager;
    protected WifiManager.MulticastLock multicastLock;
    protected WifiManager.WifiLock wifiLock;
    protected NetworkInfo networkInfo;
    private BroadcastReceiver broadcastReceiver;

    public AndroidRouter(UpnpServiceConfiguration configuration, ProtocolFactory protocolFactory, Context context) {
        super(configuration, protocolFactory);
        this.context = context;
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.networkInfo = NetworkUtils.getConnectedNetworkInfo(context);
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                    onConnectivityChange(context, intent);
                }
            }
        };
        context.registerReceiver(broadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void unregisterBroadcastReceiver() {
        if (broadcastReceiver != null) {
            context.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    @Override
    public boolean enable() throws RouterException {
        lock(writeLock);
        try {
            boolean enabled = super.enable();
            if (enabled && isWifi()) {
                setWiFiMulticastLock(true);
                setWiFiLock(true);
            }
            return enabled;
        } finally {
            unlock(writeLock);
        }
    }

    @Override
    public boolean disable() throws RouterException {
        lock(writeLock);
        try {
            setWiFiMulticastLock(false);
            setWiFiLock(false);
            return super.disable();
        } finally {
            unlock(writeLock);
        }
    }

    /**
     * Called with each connectivity broadcast: restarts the transports when the connected network
     * is another one than before.
     */
    protected void onConnectivityChange(Context context, Intent intent) {
        NetworkInfo newNetworkInfo = NetworkUtils.getConnectedNetworkInfo(context);
        if (networkInfo == null ? newNetworkInfo == null
                : newNetworkInfo != null && networkInfo.getType() == newNetworkInfo.getType()) {
            return;
        }
        try {
            onNetworkTypeChange(networkInfo, newNetworkInfo);
        } catch (RouterException ex) {
            handleRouterExceptionOnNetworkTypeChange(ex);
        }
    }

    protected void onNetworkTypeChange(NetworkInfo oldNetwork, NetworkInfo newNetwork) throws RouterException {
        disable();
        networkInfo = newNetwork;
        if (newNetwork != null) {
            enable();
        }
    }

    protected void handleRouterExceptionOnNetworkTypeChange(RouterException ex) {
        Log.w(TAG, "Router failed on network change: " + ex, ex);
    }

    protected void setWiFiLock(boolean acquire) {
        if (wifiManager == null) {
            return;
        }
        if (wifiLock == null) {
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, getClass().getSimpleName());
        }
        if (acquire && !wifiLock.isHeld()) {
            wifiLock.acquire();
        } else if (!acquire && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    private void setWiFiMulticastLock(boolean acquire) {
        if (wifiManager == null) {
            return;
        }
        if (multicastLock == null) {
            multicastLock = wifiManager.createMulticastLock(getClass().getSimpleName());
        }
        if (acquire && !multicastLock.isHeld()) {
            multicastLock.acquire();
        } else if (!acquire && multicastLock.isHeld()) {
            multicastLock.release();
        }
    }

    private boolean isWifi() {
        return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
