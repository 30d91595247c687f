/*
 * Holds one WiFi lock and one partial wake lock for playback, built together by the static factory
 * and then acquired or released as a pair. Both locks are non-reference-counted, and each acquire
 * or release first checks isHeld while synchronized on that lock object, so repeated calls have no
 * extra effect. After each acquire or release, the held or released status is written into the
 * shared BaseApplication.statusMap under a fixed key per lock.
 */
package com.evdelin.mediarenderer.service;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.evdelin.app.BaseApplication;
import com.evdelin.upnp.medialibrary.settings.UpnpCacheSettings;

/**
 * Controls the WiFi and wake locks
 */
public class PlaybackLocks {
    private final WifiManager.WifiLock wifiLock;

    private final PowerManager.WakeLock wakeLock;

    /**
     * The WiFi lock mode depends on the cache setting: WIFI_MODE_FULL when caching is supported,
     * otherwise WIFI_MODE_FULL_HIGH_PERF. Both system services are taken from the application
     * context.
     */
    public static PlaybackLocks create(MusicService service) {
        int wifiLockForNetworkCaching;
        if (UpnpCacheSettings.isCacheSupported()) {
            wifiLockForNetworkCaching = WifiManager.WIFI_MODE_FULL;
        } else {
            wifiLockForNetworkCaching = WifiManager.WIFI_MODE_FULL_HIGH_PERF;
        }
        WifiManager.WifiLock wifiLock = ((WifiManager) service.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(wifiLockForNetworkCaching, "Raydio_MusicService");
        // Non-reference-counted, so one release undoes any number of acquires; the isHeld guards
        // below are written for this mode.
        wifiLock.setReferenceCounted(false);

        PowerManager.WakeLock wakeLock = ((PowerManager) service.getApplicationContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Raydio_MusicServiceWakeLock");
        wakeLock.setReferenceCounted(false);
        return new PlaybackLocks(wifiLock, wakeLock);
    }

    private PlaybackLocks(WifiManager.WifiLock wifiLock, PowerManager.WakeLock wakeLock) {
        this.wifiLock = wifiLock;
        this.wakeLock = wakeLock;
    }

    /**
     * The wake lock is taken before the WiFi lock, and releaseLocks gives them up in the reverse
     * order.
     */
    public void acquireLocks() {
        acquireWakeLock();
        acquireWifiLock();
    }

    public void releaseLocks() {
        releaseWifiLock();
        releaseWakeLock();
    }

    private void acquireWifiLock() {
        synchronized (wifiLock) {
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

    /**
     * Reads isHeld outside the synchronized block, so it records whatever the lock reports at the
     * moment of the read.
     */
    void updateWifiLockStatus() {
        String statusString = wifiLock.isHeld() ? "held" : "released";
        BaseApplication.statusMap.put("WifiLock-Playback", statusString);
    }

    private void acquireWakeLock() {
        synchronized (wakeLock) {
            // A timed acquire of 48 * 60 * 60 * 1000 = 172,800,000 ms; once that expires, the
            // system drops the lock even if releaseLocks is never called.
            if (!wakeLock.isHeld()) {
                // Prevent sleeping for up to 2 days
                wakeLock.acquire(48 * 60 * 60 * 1000L);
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
        String statusString = wakeLock.isHeld() ? "held" : "released";
        BaseApplication.statusMap.put("WakeLock-Playback", statusString);
    }


}
