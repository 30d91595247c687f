/**
 * Stand-in for Cling's Android binding, which jUPnP does not have: jUPnP's address factory, which
 * lists the usable interfaces and addresses of this machine.
 */
package org.fourthline.cling.android;

import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.spi.InitializationException;

public class AndroidNetworkAddressFactory extends NetworkAddressFactoryImpl {

    public AndroidNetworkAddressFactory(int streamListenPort) throws InitializationException {
        super(streamListenPort, DEFAULT_MULTICAST_RESPONSE_LISTEN_PORT);
    }
}
