package com.evdelin.upnp.content;

import org.fourthline.cling.transport.impl.AsyncServletStreamServerConfigurationImpl;
import org.fourthline.cling.transport.impl.AsyncServletStreamServerImpl;

/**
 * Adds nothing of its own and passes the configuration straight to AsyncServletStreamServerImpl.
 */
public abstract class ServletStreamServer extends AsyncServletStreamServerImpl {

    public ServletStreamServer(AsyncServletStreamServerConfigurationImpl configuration) {
        super(configuration);
    }
}
