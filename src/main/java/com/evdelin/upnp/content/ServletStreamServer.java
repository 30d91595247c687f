package com.evdelin.upnp.content;

import org.jupnp.transport.impl.ServletStreamServerConfigurationImpl;
import org.jupnp.transport.impl.ServletStreamServerImpl;

/**
 * Adds nothing of its own and passes the configuration straight to ServletStreamServerImpl.
 */
public abstract class ServletStreamServer extends ServletStreamServerImpl {

    public ServletStreamServer(ServletStreamServerConfigurationImpl configuration) {
        super(configuration);
    }
}
