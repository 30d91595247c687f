/*
 * Makes this UpnpService subclass build a new HttpServerConfiguration each time
 * createConfiguration is called.
 */
package com.evdelin.app.zooter.httpserver;

import com.evdelin.upnp.content.UpnpService;

import org.jupnp.UpnpServiceConfiguration;

public class UpnpHttpServiceImpl extends UpnpService {
    @Override
    protected UpnpServiceConfiguration createConfiguration() {
        return new HttpServerConfiguration();
    }
}
