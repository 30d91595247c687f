/*
 * Builds the UPnP user-agent string in the order OS name/version, UPnP major.minor, device
 * brand/model, then product name/version.
 */
package com.evdelin.upnp.client;

import android.os.Build;

import org.jupnp.model.ServerClientTokens;

/**
 * Android implementation of UA tokens.
 */
public class AndroidUserAgentTokens extends ServerClientTokens {

    public AndroidUserAgentTokens(int majorVersion, int minorVersion) {
        super(majorVersion, minorVersion);
    }

    @Override
    public String toString() {
        return getOsName() + '/' + getOsVersion()
                + " UPnP/" + getMajorVersion() + '.' + getMinorVersion()
                + ' ' + getBrandAndModel()
                + ' ' + getProductName() + '/' + getProductVersion();
    }

    public String getBrandAndModel() {
        // Removes every character other than ASCII letters, digits, dot, hyphen and underscore, so
        // a model "Pixel 7" becomes "Pixel7".
        return Build.BRAND.replaceAll("[^a-zA-Z0-9\\.\\-_]", "")
                + "/" + Build.MODEL.replaceAll("[^a-zA-Z0-9\\.\\-_]", "");
    }
}
