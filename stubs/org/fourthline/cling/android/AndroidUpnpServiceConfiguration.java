package org.fourthline.cling.android;

import org.jupnp.DefaultUpnpServiceConfiguration;

/**
 * Stand-in for Cling's Android binding, which jUPnP does not have: jUPnP's default configuration
 * with an ephemeral stream-server port, made without jUPnP's check that refuses the Android runtime.
 */
public class AndroidUpnpServiceConfiguration extends DefaultUpnpServiceConfiguration {

    public AndroidUpnpServiceConfiguration() {
        super(0, 0, false);
    }
}
