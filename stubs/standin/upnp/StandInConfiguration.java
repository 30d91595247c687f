/**
 * Stand-in device support (not part of the app): the jUPnP configuration of a stand-in UPnP device
 * for runs on this machine. It is the app stack's configuration (an ephemeral port, a thread pool
 * that grows with its tasks), but binds to the loopback interface only and serves its descriptors,
 * control and eventing through its own Jetty server.
 */
package standin.upnp;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;

import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.impl.ServletStreamServerConfigurationImpl;
import org.jupnp.transport.impl.ServletStreamServerImpl;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamServer;

public class StandInConfiguration extends AndroidUpnpServiceConfiguration {

    final StandInServletContainer container = new StandInServletContainer();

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
