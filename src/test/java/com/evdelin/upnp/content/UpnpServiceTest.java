/*
 * Runs UpnpHttpServiceImpl under Robolectric and works with it through the UpnpService.LocalBinder
 * that onBind returns. One test serves a temporary folder from a MediaServerStandIn, asks the
 * service to discover it by unicast, reads the device from the registry and then polls
 * UpnpCacheSettings until the descriptor URL is stored. The other test stops the shared Jetty
 * server and reads the binder's status message. tearDown checks for null because the second test
 * starts no media server.
 */
package com.evdelin.upnp.content;

import android.content.Intent;

import com.evdelin.app.zooter.httpserver.UpnpHttpServiceImpl;
import com.evdelin.upnp.medialibrary.settings.UpnpCacheSettings;

import org.fourthline.cling.transport.impl.jetty.JettyServletContainer;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.jupnp.model.meta.Device;
import org.jupnp.model.types.UDN;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;

import standin.upnp.MediaServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * The UPnP service runs the stack with the app's configuration, finds a media server by unicast at
 * a descriptor URL and remembers that URL.
 */
@RunWith(RobolectricTestRunner.class)
public class UpnpServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Created in each test and destroyed in tearDown.
     */
    private ServiceController<UpnpHttpServiceImpl> controller;
    private MediaServerStandIn server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
        if (controller != null) controller.destroy();
    }

    @Test
    public void discoversMediaServerByUnicastAndStoresItsDescriptorUrl() throws Exception {
        File album = new File(folder.getRoot(), "Album");
        album.mkdirs();
        // A single 100-byte file of zeros under an Album folder.
        Files.write(new File(album, "Song.mp3").toPath(), new byte[100]);
        server = MediaServerStandIn.start(folder.getRoot(), "Living Room Server");

        controller = Robolectric.buildService(UpnpHttpServiceImpl.class, new Intent()).create();
        UpnpService.LocalBinder binder = (UpnpService.LocalBinder) controller.get().onBind(new Intent());
        // A null status is the healthy case; the second test shows the message the status carries
        // once the stream server has stopped.
        assertNull(binder.getStatus());

        // Discovery goes straight to the descriptor URL instead of waiting for a search response.
        binder.getService().discoverUnicast(server.getUdn(), server.getDescriptorUrl().toString());

        // Read as soon as discoverUnicast returns, so the device must already be in the registry
        // by then. With false, embedded devices are searched as well as root devices.
        Device device = binder.getRegistry().getDevice(new UDN(server.getUdn()), false);
        assertNotNull(device);
        assertEquals("Living Room Server", device.getDetails().getFriendlyName());
        // The registry tells its listeners on another thread.
        String stored = null;
        // Up to 50 polls 100 ms apart, about five seconds in all, ending at the first non-null
        // URL.
        for (int i = 0; i < 50 && stored == null; i++) {
            Thread.sleep(100);
            stored = UpnpCacheSettings.getDescriptorUrl(RuntimeEnvironment.getApplication(), server.getUdn());
        }
        assertEquals(server.getDescriptorUrl().toString(), stored);
    }

    @Test
    public void reportsAStreamServerThatHasStopped() throws Exception {
        controller = Robolectric.buildService(UpnpHttpServiceImpl.class, new Intent()).create();
        UpnpService.LocalBinder binder = (UpnpService.LocalBinder) controller.get().onBind(new Intent());
        // JettyServletContainer.INSTANCE is static, so stopping its server affects anything else
        // in the same JVM that uses it.
        JettyServletContainer.INSTANCE.getServer().stop();
        // The message includes the server's state as it stands after stop(), here STOPPED.
        assertEquals("Stream Server not started. Status=STOPPED", binder.getStatus());
    }
}
