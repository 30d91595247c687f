package com.evdelin.upnp.service2;

import android.content.Intent;
import android.net.Uri;

import com.evdelin.app.zooter.httpserver.UpnpHttpServiceImpl;
import com.evdelin.media.model2.ServiceId;
import com.evdelin.upnp.client.LastChangeReader;
import com.evdelin.upnp.content.UpnpService;
import com.evdelin.util2.Callbacks;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.support.avtransport.lastchange.AVTransportVariable;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlVariable;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.upnp.RendererStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A renderer session: connection set-up, transport and volume control, and the renderer's
 * LastChange events.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceServiceManagerTest {
    private ServiceController<UpnpHttpServiceImpl> controller;
    private RendererStandIn renderer;

    @After
    public void tearDown() {
        if (renderer != null) renderer.stop();
        if (controller != null) controller.destroy();
    }

    @Test
    public void controlsTransportAndVolumeAndHearsTheRenderersEvents() throws Exception {
        renderer = RendererStandIn.start("Kitchen Speaker");
        controller = Robolectric.buildService(UpnpHttpServiceImpl.class, new Intent()).create();
        UpnpService.LocalBinder binder = (UpnpService.LocalBinder) controller.get().onBind(new Intent());
        binder.getService().discoverUnicast(renderer.getUdn(), renderer.getDescriptorUrl().toString());

        final List<Object> transportStates = new CopyOnWriteArrayList<>();
        final List<Object> volumes = new CopyOnWriteArrayList<>();
        DeviceServiceManager session = new DeviceServiceManager(RuntimeEnvironment.getApplication(), binder,
                ServiceId.of("UPNP", renderer.getUdn()));
        session.startServices(listener(transportStates, AVTransportVariable.TransportState.class),
                listener(volumes, RenderingControlVariable.Volume.class));

        boolean flac = false;
        for (ProtocolInfo info : session.getDeviceFinder().getSupportedProtocols()) {
            flac |= "audio/flac".equals(info.getContentFormat());
        }
        assertTrue(flac);

        AvTransportService transport = session.getPrimaryService();
        transport.setUri(Uri.parse("http://127.0.0.1:9/song.mp3"), "");
        transport.play();
        assertEquals(TransportState.PLAYING, renderer.getTransportState());
        transport.seek(30000);
        assertEquals("00:00:30", transport.getPositionInfo().getRelTime());
        transport.pause();
        assertEquals(TransportState.PAUSED_PLAYBACK, transport.getTransportInfo().getCurrentTransportState());
        transport.stop();
        assertEquals(TransportState.STOPPED, renderer.getTransportState());
        assertEquals("http://127.0.0.1:9/song.mp3", transport.getMediaInfo().getCurrentURI());

        RenderingControlDao volume = session.getSecondaryService();
        assertEquals(100, volume.getMaxVolume());
        volume.setVolume(30);
        assertEquals(30, renderer.getVolume());
        assertEquals(30, volume.getVolume());

        waitFor(transportStates, "STOPPED");
        waitFor(volumes, "30");
        session.stopServices();
    }

    private static Callbacks.ResultCallback<LastChangeReader> listener(final List<Object> values, final Class<?> type) {
        return new Callbacks.ResultCallback<LastChangeReader>() {
            @Override
            public void onResult(LastChangeReader reader) {
                Object value = reader.getEventedValue(type);
                if (value != null) {
                    values.add(value.toString());
                }
            }

            @Override
            public void onError(int errorType) {
            }
        };
    }

    private static void waitFor(List<Object> values, String expected) throws InterruptedException {
        for (int i = 0; i < 100 && values.stream().noneMatch(v -> v.toString().contains(expected)); i++) {
            Thread.sleep(100);
        }
        assertTrue(values + " has no " + expected, values.stream().anyMatch(v -> v.toString().contains(expected)));
    }
}
