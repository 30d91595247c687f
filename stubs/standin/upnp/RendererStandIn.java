/**
 * Stand-in device (not part of the app): a UPnP/DLNA media renderer for runs on this machine. It
 * plays nothing; it takes AVTransport, RenderingControl and ConnectionManager actions, keeps its
 * transport state, current and next URI, a play position that runs with the clock while playing,
 * volume and mute, moves on to the next URI when a track of known duration ends, and sends each
 * change as a LastChange event. It listens on the loopback interface. Start it with {@link #main}.
 */
package standin.upnp;

import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.xml.transform.Source;

import org.jupnp.UpnpServiceImpl;
import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.ModelUtil;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.state.StateVariableValue;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.avtransport.AVTransportErrorCode;
import org.jupnp.support.avtransport.AVTransportException;
import org.jupnp.support.avtransport.AbstractAVTransportService;
import org.jupnp.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.jupnp.support.avtransport.lastchange.AVTransportVariable;
import org.jupnp.support.connectionmanager.ConnectionManagerService;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.lastchange.LastChangeAwareServiceManager;
import org.jupnp.support.model.Channel;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DeviceCapabilities;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.ProtocolInfos;
import org.jupnp.support.model.SeekMode;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportSettings;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.renderingcontrol.AbstractAudioRenderingControl;
import org.jupnp.support.renderingcontrol.RenderingControlException;
import org.jupnp.support.renderingcontrol.lastchange.ChannelMute;
import org.jupnp.support.renderingcontrol.lastchange.ChannelVolume;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlLastChangeParser;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlVariable;

/**
 * The AvTransport and RenderingControl instances change the fields below while holding the outer
 * RendererStandIn's lock, and they queue each change as an evented value in their LastChange
 * without sending it. Every 200 ms the single clock thread runs tick, which ends a finished track
 * and then fires each service's LastChange if 300 ms have passed since that service last sent; a
 * subscription's initial event resets that time. The play position is not stored while playing: it
 * is positionMs plus the time since playingSince, capped at durationMs when that is known.
 * setState folds the elapsed time back into positionMs when leaving PLAYING.
 */
public class RendererStandIn {

    private final StandInConfiguration configuration = new StandInConfiguration();
    private final UpnpServiceImpl upnpService;
    private final LocalDevice device;
    private final AvTransport avTransport = new AvTransport();
    private final RenderingControl renderingControl = new RenderingControl();
    private final LastChangeAwareServiceManager<AvTransport> avTransportManager;
    private final LastChangeAwareServiceManager<RenderingControl> renderingControlManager;
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor();
    // When each service last sent an event: jUPnP drops (rather than delays) a LastChange sent
    // sooner than 200 ms after the one before, so changes wait in LastChange until then.
    private volatile long avTransportEventAt;
    private volatile long renderingControlEventAt;

    // Transport state, guarded by this
    private TransportState state = TransportState.NO_MEDIA_PRESENT;
    private String uri = "";
    private String metaData = "";
    private String nextUri = "";
    private String nextMetaData = "";
    private long durationMs = 0;
    private long positionMs = 0;
    private long playingSince = 0;
    private int volume = 50;
    private boolean mute = false;

    public static RendererStandIn start(String friendlyName) throws Exception {
        return new RendererStandIn(friendlyName);
    }

    private RendererStandIn(String friendlyName) throws Exception {
        LocalService<AvTransport> avTransportService = new AnnotationLocalServiceBinder().read(AvTransport.class);
        avTransportManager = new LastChangeAwareServiceManager<AvTransport>(avTransportService, avTransportParser()) {
            @Override
            protected AvTransport createServiceInstance() {
                return avTransport;
            }

            @Override
            protected Collection<StateVariableValue> readInitialEventedStateVariableValues() throws Exception {
                avTransportEventAt = System.currentTimeMillis();
                return super.readInitialEventedStateVariableValues();
            }
        };
        avTransportService.setManager(avTransportManager);

        LocalService<RenderingControl> renderingControlService = new AnnotationLocalServiceBinder().read(RenderingControl.class);
        renderingControlManager = new LastChangeAwareServiceManager<RenderingControl>(renderingControlService, renderingControlParser()) {
            @Override
            protected RenderingControl createServiceInstance() {
                return renderingControl;
            }

            @Override
            protected Collection<StateVariableValue> readInitialEventedStateVariableValues() throws Exception {
                renderingControlEventAt = System.currentTimeMillis();
                return super.readInitialEventedStateVariableValues();
            }
        };
        renderingControlService.setManager(renderingControlManager);

        LocalService<ConnectionManagerService> connectionManager = new AnnotationLocalServiceBinder().read(ConnectionManagerService.class);
        final ProtocolInfos sinkInfos = new ProtocolInfos();
        for (String mimeType : MediaServerStandIn.AUDIO_TYPES.values()) {
            sinkInfos.add(new ProtocolInfo("http-get:*:" + mimeType + ":*"));
        }
        connectionManager.setManager(new DefaultServiceManager<ConnectionManagerService>(connectionManager, ConnectionManagerService.class) {
            @Override
            protected ConnectionManagerService createServiceInstance() {
                return new ConnectionManagerService(new ProtocolInfos(), sinkInfos);
            }
        });

        device = new LocalDevice(
                new DeviceIdentity(new UDN(UUID.nameUUIDFromBytes(("renderer:" + friendlyName).getBytes(StandardCharsets.UTF_8)))),
                new UDADeviceType("MediaRenderer", 1),
                new DeviceDetails(friendlyName, new ManufacturerDetails("Stand-in"),
                        new ModelDetails("Stand-in Renderer", "UPnP media renderer stand-in", "1")),
                new LocalService[]{avTransportService, renderingControlService, connectionManager});

        upnpService = new UpnpServiceImpl(configuration);
        upnpService.startup();
        upnpService.getRegistry().addDevice(device);
        clock.scheduleWithFixedDelay(this::tick, 200, 200, TimeUnit.MILLISECONDS);
    }

    public String getUdn() {
        return device.getIdentity().getUdn().getIdentifierString();
    }

    public URL getDescriptorUrl() throws Exception {
        return new URL("http://127.0.0.1:" + configuration.container.getPort()
                + configuration.getNamespace().getDescriptorPathString(device));
    }

    public synchronized TransportState getTransportState() {
        return state;
    }

    public synchronized String getUri() {
        return uri;
    }

    public synchronized String getNextUri() {
        return nextUri;
    }

    /** The DIDL-Lite metadata the current URI came with. */
    public synchronized String getMetaData() {
        return metaData;
    }

    public synchronized long getPositionMs() {
        return currentPositionMs();
    }

    public synchronized int getVolume() {
        return volume;
    }

    public void stop() {
        clock.shutdownNow();
        upnpService.shutdown();
    }

    /**
     * Usage: RendererStandIn [NAME]. Prints the device's descriptor URL and runs until stopped.
     */
    public static void main(String[] args) throws Exception {
        RendererStandIn renderer = start(args.length > 0 ? args[0] : "Stand-in Renderer");
        System.out.println("UDN: " + renderer.getUdn());
        System.out.println("Descriptor: " + renderer.getDescriptorUrl());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------------------------------------

    private long currentPositionMs() {
        long position = state == TransportState.PLAYING ? positionMs + System.currentTimeMillis() - playingSince : positionMs;
        return durationMs > 0 ? Math.min(position, durationMs) : position;
    }

    /**
     * Ends a playing track of known duration (moving to the next URI, or stopping), then sends the
     * changes collected since the last event as LastChange events, at most one each 300 ms.
     */
    private void tick() {
        synchronized (this) {
            if (state == TransportState.PLAYING && durationMs > 0 && currentPositionMs() >= durationMs) {
                if (!nextUri.isEmpty()) {
                    String playNext = nextUri;
                    nextUri = "";
                    setTrack(playNext, nextMetaData);
                    nextMetaData = "";
                    playingSince = System.currentTimeMillis();
                } else {
                    setState(TransportState.STOPPED);
                    positionMs = 0;
                }
            }
        }
        // A failed tick must not end the schedule: the executor drops a task that throws.
        try {
            long now = System.currentTimeMillis();
            if (now - avTransportEventAt >= 300) {
                avTransportEventAt = now;
                avTransportManager.fireLastChange();
            }
            if (now - renderingControlEventAt >= 300) {
                renderingControlEventAt = now;
                renderingControlManager.fireLastChange();
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void setTrack(String newUri, String newMetaData) {
        uri = newUri;
        metaData = newMetaData == null ? "" : newMetaData;
        positionMs = 0;
        durationMs = durationOf(metaData);
        LastChange lastChange = avTransport.getLastChange();
        lastChange.setEventedValue(getDefaultInstanceId(),
                new AVTransportVariable.AVTransportURI(URI.create(uri)),
                new AVTransportVariable.CurrentTrackURI(URI.create(uri)),
                new AVTransportVariable.NextAVTransportURI(nextUri.isEmpty() ? null : URI.create(nextUri)));
    }

    private void setState(TransportState newState) {
        if (state == TransportState.PLAYING) {
            positionMs = currentPositionMs();
        }
        if (newState == TransportState.PLAYING) {
            playingSince = System.currentTimeMillis();
        }
        state = newState;
        avTransport.getLastChange().setEventedValue(getDefaultInstanceId(), new AVTransportVariable.TransportState(newState));
    }

    /**
     * The duration of the first resource in a DIDL-Lite document, or 0 when it gives none.
     */
    private static long durationOf(String didl) {
        try {
            DIDLContent content = new DIDLParser().parse(didl);
            String duration = content.getItems().get(0).getResources().get(0).getDuration();
            return duration == null ? 0 : ModelUtil.fromTimeString(duration) * 1000;
        } catch (Exception e) {
            return 0;
        }
    }

    // jUPnP's support jar names LastChange schemas it does not hold: these parsers skip validation,
    // as jUPnP itself does on Android.
    private static AVTransportLastChangeParser avTransportParser() {
        return new AVTransportLastChangeParser() {
            @Override
            protected Source[] getSchemaSources() {
                return null;
            }
        };
    }

    private static RenderingControlLastChangeParser renderingControlParser() {
        return new RenderingControlLastChangeParser() {
            @Override
            protected Source[] getSchemaSources() {
                return null;
            }
        };
    }

    private static UnsignedIntegerFourBytes getDefaultInstanceId() {
        return new UnsignedIntegerFourBytes(0);
    }

    private static void checkInstance(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        if (instanceId.getValue() != 0) {
            throw new AVTransportException(AVTransportErrorCode.INVALID_INSTANCE_ID);
        }
    }

    /**
     * The AVTransport service of this device.
     */
    public class AvTransport extends AbstractAVTransportService {

        public AvTransport() {
            super(new LastChange(avTransportParser()));
        }

        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            return new UnsignedIntegerFourBytes[]{getDefaultInstanceId()};
        }

        @Override
        public void setAVTransportURI(UnsignedIntegerFourBytes instanceId, String currentURI, String currentURIMetaData) throws AVTransportException {
            checkInstance(instanceId);
            try {
                URI.create(currentURI);
            } catch (IllegalArgumentException e) {
                throw new AVTransportException(ErrorCode.INVALID_ARGS, "Bad CurrentURI");
            }
            synchronized (RendererStandIn.this) {
                setTrack(currentURI, currentURIMetaData);
                if (state == TransportState.NO_MEDIA_PRESENT) {
                    setState(TransportState.STOPPED);
                } else if (state == TransportState.PLAYING) {
                    playingSince = System.currentTimeMillis();
                }
            }
        }

        @Override
        public void setNextAVTransportURI(UnsignedIntegerFourBytes instanceId, String nextURI, String nextURIMetaData) throws AVTransportException {
            checkInstance(instanceId);
            synchronized (RendererStandIn.this) {
                nextUri = nextURI == null ? "" : nextURI;
                nextMetaData = nextURIMetaData == null ? "" : nextURIMetaData;
                getLastChange().setEventedValue(getDefaultInstanceId(),
                        new AVTransportVariable.NextAVTransportURI(nextUri.isEmpty() ? null : URI.create(nextUri)));
            }
        }

        @Override
        public MediaInfo getMediaInfo(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
            checkInstance(instanceId);
            synchronized (RendererStandIn.this) {
                return new MediaInfo(uri, metaData, nextUri, nextMetaData, new UnsignedIntegerFourBytes(uri.isEmpty() ? 0 : 1),
                        ModelUtil.toTimeString(durationMs / 1000), StorageMedium.NETWORK);
            }
        }

        @Override
        public TransportInfo getTransportInfo(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
            checkInstance(instanceId);
            synchronized (RendererStandIn.this) {
                return new TransportInfo(state);
            }
        }

        @Override
        public PositionInfo getPositionInfo(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
            checkInstance(instanceId);
            synchronized (RendererStandIn.this) {
                String position = ModelUtil.toTimeString(currentPositionMs() / 1000);
                // Both track counters are given as Integer.MAX_VALUE, the value the AVTransport
                // standard uses for counters that are not kept, and the relative and absolute
                // times are the same position.
                return new PositionInfo(uri.isEmpty() ? 0 : 1, ModelUtil.toTimeString(durationMs / 1000), metaData, uri,
                        position, position, Integer.MAX_VALUE, Integer.MAX_VALUE);
            }
        }

        @Override
        public DeviceCapabilities getDeviceCapabilities(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
            checkInstance(instanceId);
            return new DeviceCapabilities(new StorageMedium[]{StorageMedium.NETWORK});
        }

        @Override
        public TransportSettings getTransportSettings(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
            checkInstance(instanceId);
            return new TransportSettings();
        }

        @Override
        public void stop(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
            checkInstance(instanceId);
            synchronized (RendererStandIn.this) {
                if (state != TransportState.NO_MEDIA_PRESENT) {
                    setState(TransportState.STOPPED);
                    positionMs = 0;
                }
            }
        }

        @Override
        public void play(UnsignedIntegerFourBytes instanceId, String speed) throws AVTransportException {
            checkInstance(instanceId);
            synchronized (RendererStandIn.this) {
                if (uri.isEmpty()) {
                    throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "No media");
                }
                if (state != TransportState.PLAYING) {
                    setState(TransportState.PLAYING);
                }
            }
        }

        @Override
        public void pause(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
            checkInstance(instanceId);
            synchronized (RendererStandIn.this) {
                if (state != TransportState.PLAYING) {
                    throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "Not playing");
                }
                setState(TransportState.PAUSED_PLAYBACK);
            }
        }

        /**
         * Recording, next, previous and play-mode changes always fail with an error code, whatever
         * the arguments, and no instance check is made before they do.
         */
        @Override
        public void record(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
            throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "No recording");
        }

        /**
         * REL_TIME and ABS_TIME are treated alike, as a time from the track's start, and a target
         * past the duration is not refused. currentPositionMs then caps it at the duration, so
         * while playing the next tick ends the track.
         */
        @Override
        public void seek(UnsignedIntegerFourBytes instanceId, String unit, String target) throws AVTransportException {
            checkInstance(instanceId);
            SeekMode mode = SeekMode.valueOrExceptionOf(unit);
            if (mode != SeekMode.REL_TIME && mode != SeekMode.ABS_TIME) {
                throw new AVTransportException(AVTransportErrorCode.SEEKMODE_NOT_SUPPORTED, unit);
            }
            synchronized (RendererStandIn.this) {
                if (uri.isEmpty()) {
                    throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "No media");
                }
                positionMs = ModelUtil.fromTimeString(target) * 1000;
                playingSince = System.currentTimeMillis();
            }
        }

        @Override
        public void next(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
            throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "No playlist");
        }

        @Override
        public void previous(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
            throw new AVTransportException(AVTransportErrorCode.TRANSITION_NOT_AVAILABLE, "No playlist");
        }

        @Override
        public void setPlayMode(UnsignedIntegerFourBytes instanceId, String newPlayMode) throws AVTransportException {
            throw new AVTransportException(AVTransportErrorCode.PLAYMODE_NOT_SUPPORTED, newPlayMode);
        }

        @Override
        public void setRecordQualityMode(UnsignedIntegerFourBytes instanceId, String newRecordQualityMode) throws AVTransportException {
            throw new AVTransportException(AVTransportErrorCode.RECORDQUALITYMODE_NOT_SUPPORTED, newRecordQualityMode);
        }

        @Override
        protected TransportAction[] getCurrentTransportActions(UnsignedIntegerFourBytes instanceId) {
            synchronized (RendererStandIn.this) {
                switch (state) {
                    case PLAYING:
                        return new TransportAction[]{TransportAction.Stop, TransportAction.Pause, TransportAction.Seek};
                    case PAUSED_PLAYBACK:
                    case STOPPED:
                        return new TransportAction[]{TransportAction.Play, TransportAction.Stop, TransportAction.Seek};
                    default:
                        return new TransportAction[0];
                }
            }
        }
    }

    /**
     * The RenderingControl service of this device: one master channel.
     */
    public class RenderingControl extends AbstractAudioRenderingControl {

        public RenderingControl() {
            super(new LastChange(renderingControlParser()));
        }

        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            return new UnsignedIntegerFourBytes[]{getDefaultInstanceId()};
        }

        @Override
        protected Channel[] getCurrentChannels() {
            return new Channel[]{Channel.Master};
        }

        @Override
        public boolean getMute(UnsignedIntegerFourBytes instanceId, String channelName) throws RenderingControlException {
            getChannel(channelName);
            synchronized (RendererStandIn.this) {
                return mute;
            }
        }

        /**
         * Unlike the AvTransport actions, these RenderingControl actions do not check the instance
         * ID. getChannel is called for its check of the channel name.
         */
        @Override
        public void setMute(UnsignedIntegerFourBytes instanceId, String channelName, boolean desiredMute) throws RenderingControlException {
            Channel channel = getChannel(channelName);
            synchronized (RendererStandIn.this) {
                mute = desiredMute;
            }
            getLastChange().setEventedValue(instanceId, new RenderingControlVariable.Mute(new ChannelMute(channel, desiredMute)));
        }

        @Override
        public UnsignedIntegerTwoBytes getVolume(UnsignedIntegerFourBytes instanceId, String channelName) throws RenderingControlException {
            getChannel(channelName);
            synchronized (RendererStandIn.this) {
                return new UnsignedIntegerTwoBytes(volume);
            }
        }

        /**
         * A desired volume above 100 is stored and evented as 100 instead of being refused.
         */
        @Override
        public void setVolume(UnsignedIntegerFourBytes instanceId, String channelName, UnsignedIntegerTwoBytes desiredVolume) throws RenderingControlException {
            Channel channel = getChannel(channelName);
            int value = desiredVolume.getValue().intValue();
            synchronized (RendererStandIn.this) {
                volume = Math.min(100, value);
            }
            getLastChange().setEventedValue(instanceId, new RenderingControlVariable.Volume(new ChannelVolume(channel, Math.min(100, value))));
        }
    }
}
