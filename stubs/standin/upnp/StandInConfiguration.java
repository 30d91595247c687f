package standin.upnp;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.impl.ServletStreamServerConfigurationImpl;
import org.jupnp.transport.impl.ServletStreamServerImpl;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamServer;

/**
 * Stand-in device support (not part of the app): the jUPnP configuration of a stand-in UPnP device
 * for runs on this machine. It binds to the loopback interface only and serves its descriptors,
 * control and eventing through its own Jetty server, and runs its tasks on a thread pool that grows
 * with them (jUPnP's default pool runs one task at a time).
 */
public class StandInConfiguration extends DefaultUpnpServiceConfiguration {

    final StandInServletContainer container = new StandInServletContainer();

    public StandInConfiguration() {
        super(0, 0, false);
    }

    @Override
    protected ExecutorService createDefaultExecutorService() {
        return Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "standin-upnp");
            thread.setDaemon(true);
            return thread;
        });
    }

    @Override
    protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
        return new NetworkAddressFactoryImpl(streamListenPort, multicastResponsePort) {
            @Override
            protected boolean isUsableNetworkInterface(NetworkInterface iface) throws Exception {
                return iface.isUp() && iface.isLoopback();
            }

            @Override
            protected boolean isUsableAddress(NetworkInterface iface, InetAddress address) {
                return address instanceof Inet4Address && address.isLoopbackAddress();
            }
        };
    }

    @Override
    public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
        return new ServletStreamServerImpl(new ServletStreamServerConfigurationImpl(container, networkAddressFactory.getStreamListenPort()));
    }
}
