package com.evdelin.app.zooter.httpserver;

import com.evdelin.app.BaseApplication;
import com.evdelin.upnp.content.UpnpServiceConfig;
import com.evdelin.upnp.medialibrary.settings.UpnpCacheSettings;

import org.jupnp.transport.impl.ServletStreamServerConfigurationImpl;
import org.fourthline.cling.transport.impl.jetty.JettyServletContainer;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamServer;

/**
 * Custom Jetty UpnpServiceConfiguration implementation.
 */
public class HttpServerConfiguration extends UpnpServiceConfig {

    /**
     * The cache setting is read only here, so changing it later does not alter the port of an
     * existing configuration.
     */
    public HttpServerConfiguration() {
        initializeLimit();
    }

    /**
     * The port is only ever set to 0 or null.
     */
    private void initializeLimit() {
        // 0 when connection info is cached, null otherwise
        if (UpnpCacheSettings.isCacheConnectionInfo(BaseApplication.getAppContext())) {
            port = 0;
        } else {
            port = null;
        }
    }

    public Integer getPort() {
        // Either null or 0, depending on the cache setting
        return port;
    }

    /**
     * Creates the stream server using the Jetty servlet container.
     *
     * @return Returns a {@code Jetty ServletStreamServer}
     */
    @Override
    public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
        // Each call builds a new server with its own configuration object. Nothing is reused
        // between calls.
        return new JettyStreamServer(
                new ServletStreamServerConfigurationImpl(
                        JettyServletContainer.INSTANCE,
                        networkAddressFactory.getStreamListenPort()
                )
        );
    }

    /**
     * Cling reads this interval in milliseconds, so registry maintenance runs every 30 seconds.
     */
    @Override
    public int getRegistryMaintenanceIntervalMillis() {
        return 30000;
    }
}
