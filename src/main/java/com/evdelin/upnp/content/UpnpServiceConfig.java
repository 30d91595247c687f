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
  public ServiceType[] c() {
    if (debugMode) {
      if (emptyServiceTypes == null) {
        emptyServiceTypes = new UDAServiceType[0];
      }
      return emptyServiceTypes;
    }
    return defaultServiceTypes;
  }

  @Override
  protected NetworkAddressFactory a(int streamListenPort) {
    return new InterfaceFilteringAddressFactory(streamListenPort);
  }

  @Override
  public StreamServer a(NetworkAddressFactory networkAddressFactory) {
    throw new IllegalStateException();
  }

  @Override
  public StreamClient d() {
    return new JettyStreamClientImpl(new StreamClientConfigurationImpl(r()) {
      @Override
      public String a(int majorVersion, int minorVersion) {
        if (userAgent == null) {
          ServerClientTokens t = new AndroidUserAgentTokens(majorVersion, minorVersion);
          t.a("Android");
          t.b(Build.VERSION.RELEASE);
          t.c(BaseApplication.getAppName().replaceAll("[^a-zA-Z0-9]", ""));
          t.d("" + BaseApplication.getVersionCode());
          userAgent = t.toString();
        }
        return userAgent;
      }
    });
  }

  public static class InterfaceFilteringAddressFactory extends NetworkAddressFactoryImpl {
    public InterfaceFilteringAddressFactory(int streamListenPort) throws InitializationException {
      super(streamListenPort);
    }

    @Override
    protected boolean a(NetworkInterface iface) throws Exception {
      if (iface == null) {
        return false;
      }
      if (NetworkUtils2.isActiveTunTapInterface(iface)) {
        if (DEBUG) {
          Logger2.verbose(TAG, "Skipping tap/tun network interface: " + iface.getDisplayName());
        }
        return false;
      }
      if (iface.getName().toLowerCase(Locale.ROOT).contains("rmnet")) {
        if (DEBUG) {
          Logger2.verbose(TAG, "Skipping network interface (named '*rmnet*'): " + iface.getDisplayName());
        }
        return false;
      }
      return super.a(iface);
    }
  }
}
