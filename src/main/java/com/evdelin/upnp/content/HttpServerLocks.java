/*
 * Keeps one process-wide Wi-Fi lock and partial wake lock for the HTTP server, created once
 * through fire(). DelayedRunner is built with a 15-minute delay and drives the locks through its
 * hooks: onTick acquires both and onIdle releases both. Each acquire or release first checks
 * isHeld inside a block synchronized on that lock. It then records "held" or "released" in
 * BaseApplication.statusMap, so the status entry follows every change.
 */
package com.evdelin.upnp.content;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.text.format.DateUtils;

import com.evdelin.app.BaseApplication;
import com.evdelin.upnp.medialibrary.settings.UpnpCacheSettings;
import com.evdelin.util.DelayedRunner;

/**
 * Class purpose:
 * - Holds the wifi and wake locks used by the HTTP server
 */
public class HttpServerLocks extends DelayedRunner {

    // ------------
    // Static/Final
    // ------------

    /**
     * The delay passed to DelayedRunner (15 minutes).
     */
    private static final long MAX_HTTPD_LIFETIME_MILLIS = 15 * DateUtils.MINUTE_IN_MILLIS;
    /**
     * Lazily created singleton, guarded by the synchronized fire(), so concurrent first callers
     * share one instance and one pair of locks.
     */
    private static HttpServerLocks instance;

    // ------
    // Fields
    // ------

    private final WifiManager.WifiLock wifiLock;
    private final PowerManager.WakeLock wakeLock;

    // ------------
    // Construction
    // ------------

    public static synchronized HttpServerLocks fire() {
        if (instance == null) {
            instance = new HttpServerLocks();
        }
        return instance;
    }

    private HttpServerLocks() {
        super(MAX_HTTPD_LIFETIME_MILLIS);

        Context context = BaseApplication.getAppContext();
        // When caching is supported, the plain full Wi-Fi mode is chosen; otherwise the
        // high-performance mode is used.
        int lockType = UpnpCacheSettings.isCacheSupported()
                ? WifiManager.WIFI_MODE_FULL
                : WifiManager.WIFI_MODE_FULL_HIGH_PERF;

        WifiManager mgr = (WifiManager) context
                .getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        wifiLock = mgr.createWifiLock(lockType, "HiFiCast_HttpServer");
        // Not reference-counted, so a single release frees the lock however many times it was
        // acquired.
        wifiLock.setReferenceCounted(false);

        PowerManager powerManager = (PowerManager) context.getApplicationContext()
                .getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "HiFiCast_HttpServer");
        wakeLock.setReferenceCounted(false);
    }

    // -----------------
    // DelayedRunner hooks
    // -----------------

    @Override
    protected void onTick() {
        super.onTick();

        // The wake lock is acquired before the Wi-Fi lock. onIdle releases them in the reverse
        // order.
        acquireWakeLock();
        acquireWifiLock();
    }

    @Override
    protected void onIdle() {
        super.onIdle();

        releaseWifiLock();
        releaseWakeLock();
    }

    // ---------------
    // Protected/Private
    // ---------------

    private void acquireWifiLock() {
        synchronized (wifiLock) {
            // The isHeld check and the acquire run under the same monitor, so two threads cannot
            // both see the lock as free.
            if (!wifiLock.isHeld()) {
                wifiLock.acquire();
            }
        }
        updateWifiLockStatus();
    }

    private void releaseWifiLock() {
        synchronized (wifiLock) {
            if (wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        updateWifiLockStatus();
    }

    void updateWifiLockStatus() {
        String status = wifiLock.isHeld() ? "held" : "released";
        BaseApplication.statusMap.put("WifiLock-Httpd", status);
    }

    private void acquireWakeLock() {
        synchronized (wakeLock) {
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        }
        updateWakeLockStatus();
    }

    private void releaseWakeLock() {
        synchronized (wakeLock) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        updateWakeLockStatus();
    }

    void updateWakeLockStatus() {
        String status = wakeLock.isHeld() ? "held" : "released";
        BaseApplication.statusMap.put("WakeLock-Httpd", status);
    }

}
