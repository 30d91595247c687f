package com.evdelin.media.accounts;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;

/**
 * Tells whether this phone plays to a Bluetooth audio device.
 */
public class BluetoothHelper {

    /**
     * True while a device is connected over the A2DP (audio) profile.
     */
    public static boolean isAudioConnected() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled()
                && adapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED;
    }
}
