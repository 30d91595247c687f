/*
 * Configures the Android UPnP service with four UDA service types as exclusive, unless debug mode
 * is on, in which case an empty array is returned. It limits discovery to network interfaces that
 * pass two extra filters: active tun/tap interfaces and any interface whose name contains "rmnet"
 * are skipped before the library's own check runs. It also builds a Jetty stream client whose
 * User-Agent is computed once and then cached. Creating a stream server always throws, so this
 * configuration can't supply one.
 */
package com.evdelin.upnp.content;

import android.os.Build;

import com.evdelin.app.BaseApplication;
import com.evdelin.http.NetworkUtils2;
import com.evdelin.upnp.client.AndroidUserAgentTokens;
import com.evdelin.util2.Logger2;

import java.net.NetworkInterface;
import java.util.Locale;

import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.jupnp.model.ServerClientTokens;
import org.jupnp.model.types.ServiceType;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.jupnp.transport.impl.jetty.StreamClientConfigurationImpl;
import org.jupnp.transport.impl.jetty.JettyStreamClientImpl;
import org.jupnp.transport.spi.InitializationException;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamClient;
import org.jupnp.transport.spi.StreamServer;

public abstract class UpnpServiceConfig extends AndroidUpnpServiceConfiguration {
  private static final String TAG = Logger2.tagFor(UpnpServiceConfig.class);
  private static final boolean DEBUG = BaseApplication.isDebugBuild();
  /**
   * Static and volatile, so a setDebugMode call from any thread affects the next
   * getExclusiveServiceTypes call on every instance.
   */
  private static volatile boolean debugMode;

  public static void setDebugMode(boolean debug) {
    debugMode = debug;
  }

  private UDAServiceType[] emptyServiceTypes;
  protected Integer port = null;
  private String userAgent = null;

  private UDAServiceType[] defaultServiceTypes = new UDAServiceType[]{
      new UDAServiceType("ContentDirectory", 1),
      new UDAServiceType("RenderingControl", 1),
      new UDAServiceType("ConnectionManager", 1),
      new UDAServiceType("AVTransport", 1),
  };

  @Override
  public ServiceType[] getExclusiveServiceTypes() {
    if (debugMode) {
      if (emptyServiceTypes == null) {
        // Created on first use in debug mode and reused, so repeated calls return the same empty
        // array.
        emptyServiceTypes = new UDAServiceType[0];
      }
      return emptyServiceTypes;
    }
    return defaultServiceTypes;
  }

  @Override
  protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
    return new InterfaceFilteringAddressFactory(streamListenPort, multicastResponsePort);
  }

  @Override
  public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
    // Always throws, so any caller that asks this configuration for a stream server fails here.
    throw new IllegalStateException();
  }

  @Override
  public StreamClient createStreamClient() {
    return new JettyStreamClientImpl(new StreamClientConfigurationImpl(getSyncProtocolExecutorService()) {
      @Override
      public String getUserAgentValue(int majorVersion, int minorVersion) {
        // Built on the first call and kept on the outer instance, so later calls return the cached
        // string even if they pass different version numbers.
        if (userAgent == null) {
          ServerClientTokens t = new AndroidUserAgentTokens(majorVersion, minorVersion);
          t.setOsName("Android");
          t.setOsVersion(Build.VERSION.RELEASE);
          // Strips every non-alphanumeric character, so an app name like "My App!" becomes
          // "MyApp".
          t.setProductName(BaseApplication.getAppName().replaceAll("[^a-zA-Z0-9]", ""));
          t.setProductVersion("" + BaseApplication.getVersionCode());
          userAgent = t.toString();
        }
        return userAgent;
      }
    });
  }

  public static class InterfaceFilteringAddressFactory extends NetworkAddressFactoryImpl {
    public InterfaceFilteringAddressFactory(int streamListenPort, int multicastResponsePort) throws InitializationException {
      super(streamListenPort, multicastResponsePort);
    }

    @Override
    protected boolean isUsableNetworkInterface(NetworkInterface iface) throws Exception {
      // Rejects null before any name lookup.
      if (iface == null) {
        return false;
      }
      if (NetworkUtils2.isActiveTunTapInterface(iface)) {
        if (DEBUG) {
          Logger2.verbose(TAG, "Skipping tap/tun network interface: " + iface.getDisplayName());
        }
        return false;
      }
      // Lowercasing with Locale.ROOT keeps the match independent of the device locale, so
      // "RMNET_DATA0" is also skipped.
      if (iface.getName().toLowerCase(Locale.ROOT).contains("rmnet")) {
        if (DEBUG) {
          Logger2.verbose(TAG, "Skipping network interface (named '*rmnet*'): " + iface.getDisplayName());
        }
        return false;
      }
      return super.isUsableNetworkInterface(iface);
    }
  }
}
