/**
 * Stand-in for Cling's Android binding, which jUPnP does not have: an Android service that runs a
 * jUPnP stack with an {@link AndroidRouter} while it exists. The stack is shut down off the main
 * thread; {@link #getShutdownLatch()} lets the next instance wait for that to finish.
 */
package org.fourthline.cling.android;

import android.app.Service;
import android.content.Context;

import java.util.concurrent.CountDownLatch;

import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceConfiguration;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.protocol.ProtocolFactory;
import org.jupnp.registry.Registry;
import org.jupnp.transport.Router;

public abstract class AndroidUpnpServiceImpl extends Service {

    private static volatile CountDownLatch shutdownLatch;

    protected UpnpService upnpService;

    /**
     * The latch of the last stack shutdown, or null when no stack has been shut down yet.
     */
    public static CountDownLatch getShutdownLatch() {
        return shutdownLatch;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        UpnpServiceImpl service = new UpnpServiceImpl(createConfiguration()) {
            @Override
            protected Router createRouter(ProtocolFactory protocolFactory, Registry registry) {
                return AndroidUpnpServiceImpl.this.createRouter(getConfiguration(), protocolFactory, AndroidUpnpServiceImpl.this);
            }
        };
        service.startup();
        upnpService = service;
    }

    protected UpnpServiceConfiguration createConfiguration() {
        return new AndroidUpnpServiceConfiguration();
    }

    protected AndroidRouter createRouter(UpnpServiceConfiguration configuration, ProtocolFactory protocolFactory, Context context) {
        return new AndroidRouter(configuration, protocolFactory, context);
    }

    @Override
    public void onDestroy() {
        final UpnpService service = upnpService;
        final CountDownLatch latch = new CountDownLatch(1);
        shutdownLatch = latch;
        if (service.getRouter() instanceof AndroidRouter) {
            ((AndroidRouter) service.getRouter()).unregisterBroadcastReceiver();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    service.shutdown();
                } finally {
                    latch.countDown();
                }
            }
        }, "UpnpServiceShutdown").start();
        super.onDestroy();
    }

    protected class Binder extends android.os.Binder implements AndroidUpnpService {

        @Override
        public ControlPoint getControlPoint() {
            return upnpService.getControlPoint();
        }

        @Override
        public Registry getRegistry() {
            return upnpService.getRegistry();
        }
    }
}
