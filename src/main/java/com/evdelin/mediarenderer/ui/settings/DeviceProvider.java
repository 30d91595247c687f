/*
 * Contract for a source of device items that reports list changes to a single listener until
 * stopped.
 */
package com.evdelin.mediarenderer.ui.settings;

import java.util.List;

public interface DeviceProvider {
    void setListener(Listener listener);
    void stop();
    void start2();
    List<DeviceItem> getDevices2();
    
    interface Listener {
        void onDevicesChanged();
    }
}
