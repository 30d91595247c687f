/*
 * Passes a jupnp servlet stream server configuration unchanged to the ServletStreamServer
 * superclass, adding no behaviour of its own.
 */
package com.evdelin.app.zooter.httpserver;

import com.evdelin.upnp.content.ServletStreamServer;

import org.jupnp.transport.impl.ServletStreamServerConfigurationImpl;

/**
 * Custom Jetty StreamServer implementation.
 */
public class JettyStreamServer extends ServletStreamServer {

    public JettyStreamServer(ServletStreamServerConfigurationImpl configuration) {
        super(configuration);
    }
}
