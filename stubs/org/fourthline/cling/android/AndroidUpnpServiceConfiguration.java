/**
 * Stand-in for Cling's Android binding, which jUPnP does not have: jUPnP's default configuration
 * with an ephemeral stream-server port, made without jUPnP's check that refuses the Android runtime,
 * and with a thread pool that grows with its tasks (jUPnP's default pool runs one task at a time
 * and queues the rest, so its long-running receivers and servers would never all start).
 */
package org.fourthline.cling.android;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jupnp.DefaultUpnpServiceConfiguration;

public class AndroidUpnpServiceConfiguration extends DefaultUpnpServiceConfiguration {

    public AndroidUpnpServiceConfiguration() {
        super(0, 0, false);
    }

    @Override
    protected ExecutorService createDefaultExecutorService() {
        return Executors.newCachedThreadPool();
    }
}
