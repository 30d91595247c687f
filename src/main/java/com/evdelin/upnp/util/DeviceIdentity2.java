/*
 * Identifies a jUPnP remote device by case-insensitive substring matching on its manufacturer and
 * model name. manufacturerOf and modelNameOf walk from the device to its details and then to the
 * manufacturer or model object, and return an empty string at any null step. Because of that
 * fallback, matchesDevice can lowercase and search both names without null checks.
 */
package com.evdelin.upnp.util;

import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.meta.RemoteDevice;

public class DeviceIdentity2 {
    /**
     * Both sides are lowercased, so a device reporting manufacturer "Bose Corporation" and model
     * "SoundTouch 10" matches.
     */
    public static boolean isBoseSoundtouch(RemoteDevice device) {
        return matchesDevice(device, "Bose", "Soundtouch");
    }

    /**
     * Both substring tests must pass. An empty manufacturer or modelName argument passes for any
     * device, including a null device, whose names come back as empty strings.
     */
    public static boolean matchesDevice(RemoteDevice device, String manufacturer, String modelName) {
        if (!manufacturerOf(device).toLowerCase().contains(manufacturer.toLowerCase())) {
            return false;
        }

        if (!modelNameOf(device).toLowerCase().contains(modelName.toLowerCase())) {
            return false;
        }

        return true;
    }

    public static String manufacturerOf(RemoteDevice device) {
        if (device == null) {
            return "";
        }

        String manufacturer = null;

        DeviceDetails deviceDetails = device.getDetails();
        if (deviceDetails != null) {
            ManufacturerDetails manufacturerDetails = deviceDetails.getManufacturerDetails();
            if (manufacturerDetails != null) {
                manufacturer = manufacturerDetails.getManufacturer();
            }
        }

        return (manufacturer == null ? "" : manufacturer);
    }

    public static String modelNameOf(RemoteDevice device) {
        if (device == null) {
            return "";
        }

        String modelName = null;

        DeviceDetails deviceDetails = device.getDetails();
        if (deviceDetails != null) {
            ModelDetails modelDetails = deviceDetails.getModelDetails();
            if (modelDetails != null) {
                modelName = modelDetails.getModelName();
            }
        }

        return (modelName == null ? "" : modelName);
    }
}
