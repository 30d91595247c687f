/*
 * Holds a process-wide snapshot of the last renderer device in static fields: the device, its
 * protocol infos, state variable strings and four volume bounds. setDevice calls reset before
 * storing the new device, so protocol infos, state variables and volumes set before it are
 * discarded and must be set afterwards. describe formats the snapshot for diagnostics and uses
 * UpnpUtils to describe the device.
 */
package com.evdelin.upnp.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.StateVariable;
import org.jupnp.support.model.ProtocolInfo;

public class RendererState {
    private static Device device;
    private static List<ProtocolInfo> protocolInfos;
    /**
     * -2 is both the initial value and the value reset restores, so it is what describe shows
     * until the matching setter runs.
     */
    private static int minVolume = -2;
    private static int maxVolume = -2;
    private static int minDbVolume = -2;
    private static int maxDbVolume = -2;
    /**
     * ConcurrentHashMap lets puts from one thread proceed while describe iterates in another,
     * without ConcurrentModificationException. It rejects null keys and values, so a null name or
     * value passed to the put methods throws NullPointerException.
     */
    private static final Map<String, String> stateVariables = new ConcurrentHashMap<>();

    public static void setDevice(Device device) {
        reset();
        RendererState.device = device;
    }

    public static void setProtocolInfos(List<ProtocolInfo> protocolInfos) {
        RendererState.protocolInfos = protocolInfos;
    }

    public static void putStateVariable(StateVariable stateVariable) {
        if (stateVariable == null) {
            return;
        }

        // Stores the variable's toString() form keyed by its name, and a later put under the same
        // name replaces it.
        RendererState.stateVariables.put(stateVariable.getName(), stateVariable.toString());
    }

    public static void putStateVariableValue(String name, String value) {
        RendererState.stateVariables.put(name, value);
    }

    public static void setMinVolume(int minVol) {
        RendererState.minVolume = minVol;
    }

    public static void setMaxVolume(int maxVol) {
        RendererState.maxVolume = maxVol;
    }

    public static void setMinDbVolume(int minVol) {
        RendererState.minDbVolume = minVol;
    }

    public static void setMaxDbVolume(int maxVol) {
        RendererState.maxDbVolume = maxVol;
    }

    public static void reset() {
        device = null;
        protocolInfos = null;
        stateVariables.clear();
        minVolume = -2;
        maxVolume = -2;
        minDbVolume = -2;
        maxDbVolume = -2;
    }

    public static String describe() {
        // Without a device, only this one line is returned and the other stored values are not
        // shown.
        if (device == null) {
            return "Last UPnP Renderer: device=null";
        }

        StringBuilder printStr = new StringBuilder();
        printStr.append("UPnP Renderer\n");

        printStr.append("Device: ").append(UpnpUtils.describeDevice(device)).append("\n");

        printStr.append("CMS: ").append("PI=");
        // The field is read once into a local, so the null check and the loop see the same list
        // even if setProtocolInfos runs in between.
        List<ProtocolInfo> infos = protocolInfos;
        if (infos != null) {
            printStr.append("\n");
            for (ProtocolInfo pi : infos) {
                printStr.append("  ").append(pi.toString());
            }
            printStr.append("\n");
        }
        else {
            printStr.append("null\n");
        }

        printStr.append("AVT:\n");
        // Entries are appended with no separator between them, so all variables end up on one
        // line.
        for (Map.Entry<String, String> entry : stateVariables.entrySet()) {
            printStr.append("  ").append(entry.getKey()).append(": ").append(entry.getValue());
        }
        printStr.append("\n");

        printStr.append("RCS: minVol=").append(minVolume);
        printStr.append(", maxVol=").append(maxVolume);
        printStr.append(", minDbVol=").append(minDbVolume);
        printStr.append(", maxDbVol=").append(maxDbVolume);
        printStr.append("\n");

        return printStr.toString();
    }
}
