/*
 * Sends playback commands to a UPnP/DLNA media renderer on behalf of a RendererController. A
 * CommandTask wraps each Command and first checks the controller, device and control session. When
 * the command needs the transport it starts the device services, then dispatches by command kind
 * to the device manager, the AV transport service or the rendering control service, and turns the
 * return code or any exception into a CommandResult. All inner classes share the playback field;
 * once detachPlayback clears it, tasks fail and the track commands do nothing. PrepareTrack and
 * PrepareNextTrack build DIDL-Lite metadata, record each URI in the controller's recentItems, and
 * set the renderer's current or next URI.
 */
package com.evdelin.mediarenderer.playback2;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evdelin.app.BaseApplication;
import com.evdelin.http.UriEntry;
import com.evdelin.accounts.BookmarkManager;
import com.evdelin.accounts.RendererManager;
import com.evdelin.media.model.AudioEntry;
import com.evdelin.media.model.DeviceId;
import com.evdelin.mediarenderer.dlna.DlnaPlaybackDeviceCaps;
import com.evdelin.mediarenderer.playback3.QueueNavigator;
import com.evdelin.mediarenderer.playback3.UpnpSettings;
import com.evdelin.mediarenderer.service.MusicService;
import com.evdelin.queue2.QueueItem;
import com.evdelin.upnp.client.DidlSerializer;
import com.evdelin.upnp.service2.AvTransportService;
import com.evdelin.upnp.service2.DeviceServiceManager;
import com.evdelin.upnp.service2.RenderingControlDao;
import com.evdelin.upnp.service2.UpnpServiceDao;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.Strings;
import com.evdelin.util2.ThreadUtils;

import java.net.URI;
import java.util.List;
import java.util.concurrent.Callable;

import org.jupnp.model.ModelUtil;
import org.jupnp.model.action.ActionException;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.Protocol;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.model.item.AudioBroadcast;
import org.jupnp.support.model.item.AudioItem;
import org.jupnp.support.model.item.MusicTrack;

/**
 * CommandTask implements the raw Callable type, and its call() returns the CommandResult produced
 * by execute(); the suppression covers that raw use.
 */
@SuppressWarnings("RawUseOfParameterizedType")
class PlaybackCommander {

    private static final String TAG = Logger2.tagFor(PlaybackCommander.class);
    /**
     * Read once when the class loads; it gates the verbose logging and the debug-only user message
     * in PrepareTrack.
     */
    private static final boolean DEBUG = BaseApplication.isDebugBuild();

    /**
     * Static accessor, so the inner command classes log under the same tag as the outer class.
     */
    static String getTag() {
        return TAG;
    }

    /**
     * Nullable because detachPlayback clears it. Every reader copies it into a local before the
     * null check, so the check and the later use see the same reference.
     */
    @Nullable
    private RendererController playback;

    PlaybackCommander(@NonNull RendererController playback) {
        this.playback = playback;
    }

    /**
     * After this call CommandTask.execute returns code 1, PrepareTrack and PrepareNextTrack return
     * 0 without touching the renderer, and the monitor helpers below return null.
     */
    public void detachPlayback() {
        playback = null;
    }

    /**
     * Returns null either when detached or when the controller has no control session; the four
     * helpers below pass that null on to their callers.
     */
    private ControlSession getMonitor() {
        RendererController pb = playback;
        if (pb == null) {
            return null;
        }
        return pb.getControlSession();
    }

    /**
     * PrepareTrack's polling loop treats a null result here the same as a state still at
     * NO_MEDIA_PRESENT.
     */
    private TransportInfo getTransportInfo() {
        ControlSession monitor = getMonitor();
        if (monitor == null) {
            return null;
        }
        return monitor.fetchTransportInfo();
    }

    /**
     * A null result makes PrepareTrack always set the transport URI, because it cannot compare
     * against what the renderer currently holds.
     */
    private MediaInfo getMediaInfo() {
        ControlSession monitor = getMonitor();
        if (monitor == null) {
            return null;
        }
        return monitor.fetchMediaInfo();
    }

    /**
     * Does nothing when there is no session. Play calls it both before and after its actions,
     * Pause calls it before pausing, and PrepareTrack resets the session directly after media has
     * loaded.
     */
    private void resetMonitor() {
        ControlSession monitor = getMonitor();
        if (monitor == null) {
            return;
        }
        monitor.resetPending();
    }

    /**
     * PauseCommand treats a null state as unknown and still sends the pause action.
     */
    private TransportState getTransportState() {
        ControlSession monitor = getMonitor();
        if (monitor == null) {
            return null;
        }
        return monitor.getTransportState();
    }

    // ********** Command Task **********

    class CommandTask implements Callable {
        private Command command;

        /**
         * Delegates to execute so the task can be handed to an executor; the returned object is
         * the CommandResult.
         */
        @Override
        public Object call() throws Exception {
            return execute();
        }

        CommandTask(Command command) {
            this.command = command;
        }

        /**
         * Runs the precondition checks in order, and the first one that fails returns code 1 with
         * its message and sends nothing to the device. Result code 0 means success and 1 means
         * failure; a thrown exception is never passed to the caller.
         */
        @NonNull
        public CommandResult execute() throws Exception {
            @Nullable RendererController pb = playback;
            if (pb == null) {
                return new CommandResult(1, "Internal error: null UpnpPlayback");
            }
            if (pb.deviceId == null) {
                return new CommandResult(1, "Internal error: null device id");
            }
            @Nullable DeviceServiceManager device = pb.mediaRendererDao;
            if (device == null) {
                return new CommandResult(1, "Internal error: null MediaRenderer device");
            }
            // This is the only precondition whose message is not an internal error: the manager
            // exists, but its device object is gone.
            if (device.getDevice() == null) {
                return new CommandResult(1, "Connection to device lost");
            }
            // Checked here even though execute does not use it directly, because
            // PrepareForConnection and several commands read the session through getMonitor.
            if (pb.getControlSession() == null) {
                return new CommandResult(1, "Internal error: null state monitor");
            }

            int ret;
            String error = null;
            try {
                // Services are started only for commands that need the transport, which is every
                // command except PrepareForConnection itself, and only when they are not already
                // started. An exception thrown while starting them ends up in the catch below.
                if (command.isTransportRequired() && !device.isStarted()) {
                    // Connect to device
                    PrepareForConnectionCommand prepareForConnectionCommand = new PrepareForConnectionCommand();
                    prepareForConnectionCommand.execute(device);
                    // Posted to the main thread, so the controller refreshes its device state
                    // asynchronously, possibly after this command has already run.
                    ThreadUtils.postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            pb.updateDeviceState();
                        }
                    });
                }

                // Dispatches on the command's abstract kind. On success each execute returns 0; a
                // non-zero return takes the message that the command stored through fail().
                if (command instanceof DeviceCommand) {
                    DeviceCommand cmd = (DeviceCommand) command;
                    ret = cmd.execute(device);
                    if (ret != 0) {
                        error = command.getError();
                    }
                } else if (command instanceof AvTransportCommand) {
                    // A missing AV transport service fails only AV transport commands; device and
                    // rendering control commands still run.
                    AvTransportService transport = device.getPrimaryService();
                    if (transport == null) {
                        ret = 1;
                        error = "Internal error: null AVT service";
                    } else {
                        AvTransportCommand cmd = (AvTransportCommand) command;
                        ret = cmd.execute(transport);
                        if (ret != 0) {
                            error = command.getError();
                        }
                    }
                } else if (command instanceof RenderingControlCommand) {
                    RenderingControlDao rcService = device.getSecondaryService();
                    if (rcService == null) {
                        ret = 1;
                        error = "Internal error: null RC service";
                    } else {
                        RenderingControlCommand rcCommand = (RenderingControlCommand) command;
                        ret = rcCommand.execute(rcService);
                        if (ret != 0) {
                            error = command.getError();
                        }
                    }
                } else {
                    // A Command that is none of the three kinds reaches here; it asserts and
                    // reports a failure.
                    BaseApplication.assertFail();
                    ret = 1;
                    error = "Internal error 97251";
                }

            } catch (Exception ex) {
                // Every exception is logged. An ActionFailedException that carries an
                // ActionException also logs its UPnP error code.
                Logger2.error(getTag(), "Cmd=" + command.getName() + ", e=" + ex.toString());
                if (ex instanceof UpnpServiceDao.ActionFailedException) {
                    UpnpServiceDao.ActionFailedException afEx = (UpnpServiceDao.ActionFailedException) ex;
                    ActionException actionException = afEx.getActionException();
                    if (actionException != null) {
                        Logger2.warn(getTag(), "  Cmd Error Code=" + actionException.getErrorCode());
                    }
                }
                // Any exception becomes code 1. The fixed prefix is removed from the message, so
                // "Current state of service prevents invoking that action. Foo" becomes "Foo".
                ret = 1;
                error = ex.getMessage();
                if (error != null) {
                    error = error.replace("Current state of service prevents invoking that action. ","");
                }
                // For Pause a hint is appended; if the exception had no message, the hint alone
                // becomes the message.
                if ("Pause".equals(command.getName())) {
                    error = (error == null ? "" : error + " ") + "Try long-pressing pause to stop playback";
                }
            }
            return new CommandResult(ret, error);
        }
    }

    /**
     * Code 0 means success and 1 means failure. The default constructor yields a failure with an
     * internal-error message, so a result whose fields were never set reads as failed.
     */
    static class CommandResult {
        int code = 1;
        String message = "Internal error 78684";
        CommandResult() {}
        CommandResult(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    // ********** Commands **********

    abstract class Command {
        /**
         * Set only by fail() and read by CommandTask when execute returns non-zero; it stays null
         * otherwise.
         */
        private String error;

        public abstract String getName();

        public String getError() {
            return error;
        }

        @IntRange(from=0, to=1)
        int fail(@NonNull String error) {
            this.error = error;
            return 1;
        }

        /**
         * When true, CommandTask starts the device services before running the command.
         * PrepareForConnection overrides this to false.
         */
        public boolean isTransportRequired() {
            return true;
        }
    }

    /**
     * Commands run against the AV transport service; buildMetadata is shared by PrepareTrack and
     * PrepareNextTrack.
     */
    abstract class AvTransportCommand extends Command {
        public abstract int execute(@NonNull AvTransportService service) throws Exception;

        /**
         * Builds a one-item DIDL-Lite document for the queue item. An explicit track becomes an
         * AudioBroadcast with the queue id, parent "0", the title and an optional creator. Any
         * other track becomes a MusicTrack that passes the creator both as creator and as artist,
         * and also gives the album.
         */
        String buildMetadata(@NonNull QueueItem queueItem) throws Exception {
            @NonNull AudioEntry metadata = queueItem.getTrack();

            AudioItem newItem = null;
            String creator = metadata.getCreator();
            // An empty creator is treated like a missing one: no creator is set on an
            // AudioBroadcast, and the MusicTrack receives null.
            if (Strings.isNullOrEmpty(creator)) {
                creator = null;
            }
            if (metadata.isExplicit()) {
                newItem = new AudioBroadcast();
                newItem.setId("" + queueItem.getId());
                newItem.setParentID("0");
                newItem.setTitle(metadata.getTitle());
                if (creator != null) {
                    newItem.setCreator(creator);
                }
            } else {
                newItem = new MusicTrack(
                        "" + queueItem.getId(),
                        "0",
                        metadata.getTitle(),
                        creator,
                        metadata.getAlbum(),
                        creator);
            }

            // Album art is added only when a small remote art URI exists.
            @Nullable UriEntry image = metadata.getArtRemoteSmallUri();
            if (image != null) {
                newItem.addProperty(new DIDLObject.Property.UPNP.ALBUM_ART_URI(URI.create(
                        image.getUri().toString())));
            }


            @Nullable QueueItem.StreamSource streamSource = queueItem.getSource();
            // A missing stream source throws; CommandTask reports it as a failed command.
            if (streamSource == null) {
                Logger2.error(getTag(), "Internal error [UPC:363]");
                throw new Exception("Internal error [UPC:363]");
            }

            // Any exception inside this block is only logged, so the item is still serialized and
            // returned, just without the resource element.
            try {

                String duration = null;
                // ModelUtil.toTimeString formats its argument as an hours:minutes:seconds string.
                // A zero or negative value leaves the duration null, and then no duration is
                // given.
                if (metadata.getSizeBytes() > 0) {
                    duration = ModelUtil.toTimeString(metadata.getSizeBytes());
                }

                // An empty qualifier triggers an assertion and is replaced by the wildcard. With
                // mime type audio/mpeg this yields protocol info http-get:*:audio/mpeg:*.
                String mediaFormat = streamSource.getQualifier();
                if (TextUtils.isEmpty(mediaFormat)) {
                    BaseApplication.assertFail();
                    mediaFormat = "*";
                }

                ProtocolInfo protocolInfo = new ProtocolInfo(
                        Protocol.HTTP_GET,
                        "*",
                        streamSource.getMimeType(),
                        mediaFormat);

                // A null size, or a non-positive size on an explicit item, is replaced by
                // UpnpSettings.getMaxDuration(). A non-explicit item keeps a zero or negative size
                // as it is.
                Long streamSourceSize = streamSource.getSize();
                Long itemSize = streamSourceSize;
                if (itemSize == null || (itemSize <= 0 && metadata.isExplicit())) {
                    itemSize = UpnpSettings.getMaxDuration();
                }
                Uri streamSourceUri = streamSource.getUri();

                // The arguments are protocol info, size, duration, a null bitrate and the stream
                // URI as a string.
                Res res = new Res(protocolInfo,
                        itemSize,
                        duration,
                        null,
                        streamSourceUri.toString());
                newItem.addResource(res);
            } catch (Exception ex) {
                Logger2.error(getTag(), "UPC:MTERR: " + ex.toString());
            }

            DIDLContent didl = new DIDLContent();
            didl.addItem(newItem);
            String metadataString = new DidlSerializer().serialize(didl);
            return metadataString;
        }
    }
    abstract class RenderingControlCommand extends Command {
        public abstract int execute(@NonNull RenderingControlDao service) throws Exception;
    }

    abstract class DeviceCommand extends Command {
        public abstract int execute(@NonNull DeviceServiceManager deviceMgr) throws Exception;
    }

    // ********** Device Commands **********

    class PrepareForConnectionCommand extends DeviceCommand {
        /**
         * Assigned only when the controller has no caps profile yet; otherwise it stays null.
         */
        private DeviceCapsProfile connectionInfo;

        PrepareForConnectionCommand() {
        }

        @Override
        public int execute(@NonNull DeviceServiceManager deviceMgr) throws Exception {
            @Nullable RendererController pb = playback;

            // Only service start-up and the volume setup are skipped when services already run;
            // the caps step below runs in both cases.
            if (!deviceMgr.isStarted()) {
                @Nullable ControlSession monitor = getMonitor();
                if (monitor == null) {
                    return fail("Internal error: monitor is null");
                }

                // Eventing defaults to on and is looked up per device only when a UDN is known.
                // When it is off, both callbacks are passed as null, so the session receives no
                // event callbacks from the services.
                boolean isEventingEnabled = true;
                String deviceUdn = pb == null ? null : pb.getDeviceUdn();
                if (deviceUdn != null) {
                    @Nullable Context appContext = BaseApplication.getAppContext();
                    isEventingEnabled = UpnpSettings.isEventingEnabled(appContext, deviceUdn);
                }

                deviceMgr.startServices(isEventingEnabled ? monitor.avtCallback : null,
                        isEventingEnabled ? monitor.renderingControlCallback : null);

                // A minimum of 0 with a negative maximum is handled by reading the current volume.
                // Example: a reading of 35 sets the maximum to 100 on the service and gives the
                // controller the range (35, 0, 100). A reading outside 0..100 leaves the maximum
                // negative, so no range is set. With min 0 and max 50 the volume is read below. A
                // non-zero minimum skips both steps.
                RenderingControlDao rcService = deviceMgr.getSecondaryService();
                if (pb != null && rcService != null) {
                    int minVolume = rcService.getMinVolume();
                    int maxVolume = rcService.getMaxVolume();
                    int initialVolume = -1; // '-1' is sentinel value meaning 'not gotten from device yet'
                    if (minVolume == 0 && maxVolume < 0) {
                        if (rcService.canGetVolume() && rcService.canSetVolume()) {
                            initialVolume = rcService.getVolume();
                            if (initialVolume >= 0 && initialVolume <= 100) {
                                maxVolume = 100;
                                rcService.setMaxVolume(maxVolume);
                            }
                        }
                    }
                    if (minVolume == 0 && maxVolume > 0) {
                        // Reuses the volume read above when there was one, so the device is
                        // queried at most once.
                        initialVolume = initialVolume < 0 ? rcService.getVolume() : initialVolume;
                        pb.setVolumeRange(initialVolume, minVolume, maxVolume);
                    }
                }
            }

            if (pb != null) {
                // Without a profile, one is built from the protocols the device finder reports; if
                // there is no finder, it asserts and falls back to requiresHttpUrl. Either way the
                // result is only stored in connectionInfo.
                DeviceCapsProfile deviceCapsProfile = pb.getCapsProfile(true);
                if (deviceCapsProfile == null) {
                    @Nullable DeviceId deviceId = pb.deviceId;
                    String deviceUdn = deviceId == null ? null : deviceId.toString();
                    if (deviceMgr.getDeviceFinder() != null) {
                        List<ProtocolInfo> protocolInfos = deviceMgr.getDeviceFinder().getSupportedProtocols();
                        this.connectionInfo = new DlnaPlaybackDeviceCaps(protocolInfos, deviceUdn);
                    } else {
                        BaseApplication.assertFail();
                        this.connectionInfo = DeviceCapsProfile.requiresHttpUrl(deviceUdn);
                    }
                }
            }

            return 0;
        }

        public DeviceCapsProfile getConnectionInfo() {
            return connectionInfo;
        }

        @Override
        public String getName() {
            return "PrepareForConnection";
        }

        @Override
        public boolean isTransportRequired() {
            return false;
        }
    }

    // ********** RC Commands **********

    class SetVolumeCommand extends RenderingControlCommand {
        private int volume;

        public SetVolumeCommand(int volume) {
            this.volume = volume;
        }

        @Override
        public int execute(@NonNull RenderingControlDao service) throws Exception {
            if (DEBUG) Logger2.verbose(getTag(), "Entering SetVolume.run(): newVolume=" + volume);
            service.setVolume(volume);
            if (DEBUG) Logger2.verbose(getTag(), "Leaving SetVolume.run(): newVolume=" + volume);
            return 0;
        }

        @Override
        public String getName() {
            return "SetVolume";
        }
    }

    // ********** AVT Commands **********

    class SeekCommand extends AvTransportCommand {
        long position;

        SeekCommand(long position) {
            this.position = position;
        }

        @Override
        public int execute(@NonNull AvTransportService service) throws Exception {
            if (DEBUG) Logger2.verbose(getTag(), "Entering Seek.run(): newPos=" + position);
            service.seek(position);
            return 0;
        }

        @Override
        public String getName() {
            return "Seek";
        }
    }

    class PauseCommand extends AvTransportCommand {
        @Override
        public int execute(@NonNull AvTransportService service) throws Exception {
            if (DEBUG) Logger2.verbose(getTag(), "Entering Pause.run()");
            // Pause is sent only when the state is PLAYING or unknown. In any other state the
            // command succeeds without contacting the renderer.
            TransportState transportState = getTransportState();

            if (transportState == null || transportState == TransportState.PLAYING) {
                try {
                    resetMonitor();
                    service.pause();
                } catch (UpnpServiceDao.ActionFailedException ex) {
                    // UPnP AVTransport error 701 ("Transition not available") is swallowed, so the
                    // command counts as successful. Any other failure rethrows the
                    // ActionException, or a generic exception when there is none, and CommandTask
                    // then adds the long-press hint.
                    boolean isTransitionNotAvailable = false;
                    ActionException actEx = ex.getActionException();
                    if (actEx != null) {
                        if (actEx.getErrorCode() == 701) {
                            isTransitionNotAvailable = true;
                        }
                    }
                    if (isTransitionNotAvailable) {
                        if (DEBUG) Logger2.verbose(getTag(), "   Ignoring 'Transition Not Available' exception");
                    } else {
                        if (actEx != null) {
                            throw actEx;
                        } else {
                            throw new Exception("UPC[823]");
                        }
                    }
                }
            }

            return 0;
        }

        @Override
        public String getName() {
            return "Pause";
        }
    }

    class StopCommand extends AvTransportCommand {
        StopCommand() {}

        @Override
        public int execute(@NonNull AvTransportService service) throws Exception {
            if (DEBUG) Logger2.verbose(getTag(), "Entering Stop.run()");
            // Stop is sent whatever the current state. Error 701 is ignored as in Pause, and other
            // failures are rethrown.
            try {
                service.stop();
            } catch (UpnpServiceDao.ActionFailedException ex) {
                boolean isTransitionNotAvailable = false;
                ActionException actEx = ex.getActionException();
                if (actEx != null) {
                    if (actEx.getErrorCode() == 701) {
                        isTransitionNotAvailable = true;
                    }
                }
                if (isTransitionNotAvailable) {
                    if (DEBUG) Logger2.verbose(getTag(), "   Ignoring 'Transition Not Available' exception");
                } else {
                    if (actEx != null) {
                        throw actEx;
                    } else {
                        throw new Exception("UPC[785]");
                    }
                }
            }
            return 0;
        }

        @Override
        public String getName() {
            return "Stop";
        }
    }

    class PlayCommand extends AvTransportCommand {
        /**
         * A value of 0 or less means no seek at all; a positive value is seeked to before play,
         * and again after play when that first seek failed.
         */
        final long resumePosition;

        public PlayCommand(long seekTo) {
            this.resumePosition = seekTo;
        }

        @Override
        public int execute(@NonNull AvTransportService service) throws Exception {
            if (DEBUG) Logger2.verbose(getTag(), "Entering Play.run()");
            // Resets the session before sending anything and again at the end, once play and any
            // retried seek are done.
            resetMonitor();

            boolean seekFailed = false;
            // A failing pre-play seek is only recorded; playback still starts.
            if (this.resumePosition > 0) {
                try {
                    service.seek(this.resumePosition);
                } catch (Exception ex) {
                    seekFailed = true;
                }
            }

            // Unlike the seeks, a failure of play itself propagates and fails the command.
            service.play();

            if (this.resumePosition > 0) {
                // Retry the seek after playback has started, but only if the first seek failed
                if (seekFailed) {
                    try {
                        // Waits one second before retrying. A failure of the retry is only logged,
                        // and the command still returns 0.
                        ThreadUtils.sleepQuietly(1000);
                        if (DEBUG)
                            Logger2.verbose(getTag(), "  Play.run(): seeking to " + this.resumePosition);
                        service.seek(this.resumePosition);
                    } catch (Exception ex2) {
                        Logger2.error(getTag(), "seek failed: " + ex2.toString());
                    }
                }
            }

            resetMonitor();
            return 0;
        }

        @Override
        public String getName() {
            return "Play";
        }
    }

    class PrepareNextTrackCommand extends AvTransportCommand {
        private QueueItem currentItem;
        /**
         * The item this command believes is queued on the device as next. It is replaced after a
         * successful setNextUri and cleared when the queue has no next item; the caller reads it
         * back through getNextItem.
         */
        private QueueItem nextItem;

        public PrepareNextTrackCommand(QueueItem currentItem, QueueItem nextItem) {
            this.currentItem = currentItem;
            this.nextItem = nextItem;
        }

        public QueueItem getNextItem() {
            return this.nextItem;
        }

        @Override
        public int execute(@NonNull AvTransportService service) throws Exception {
            if (DEBUG) Logger2.verbose(getTag(), "Entering PrepareNextTrack.run()");

            if (DEBUG)
                Logger2.verbose(getTag(), "  PrepareNextTrack: now in PrepareNextTrack");
            @Nullable RendererController pb = playback;
            if (pb == null) {
                if (DEBUG)
                    Logger2.verbose(getTag(), "  PrepareNextTrack: mPlayback is null - do nothing");
                return 0;
            }

            QueueItem currentMedia = this.currentItem;
            if (currentMedia == null) {
                if (DEBUG) Logger2.verbose(getTag(), "  PrepareNextTrack: mCurrentMedia is null - do nothing");
                return 0;
            }

            if (DEBUG)
                Logger2.verbose(getTag(), "  PrepareNextTrack: mCurrentMedia =" + currentMedia.getTrack().getInternalId());

            // A placeholder current item, like a null or bookmarked one, stops the command before
            // the next item is looked at.
            if (currentMedia.isPlaceholder()) {
                if (DEBUG)
                    Logger2.verbose(getTag(), "  PrepareNextTrack: current queue item is fake - do nothing");
                return 0;
            }

            if (BookmarkManager.hasSavedBookmark(BaseApplication.getAppContext(), currentMedia.getTrack())) {
                if (DEBUG)
                    Logger2.verbose(getTag(), "  PrepareNextTrack: current queue item has a bookmark - do nothing");
                return 0;
            }

            // The next item comes from QueueNavigator, not from the nextItem field; the field only
            // records what was last sent to the device.
            @Nullable final QueueItem nextQueueItem = QueueNavigator.getNextItem();
            boolean doNextQueueItemHasBookmark = false;
            if (nextQueueItem != null) {
                if (BookmarkManager.hasSavedBookmark(BaseApplication.getAppContext(), nextQueueItem.getTrack())) {
                    doNextQueueItemHasBookmark = true;
                }
            }
            if (doNextQueueItemHasBookmark) {
                if (DEBUG)
                    Logger2.verbose(getTag(), "  PrepareNextTrack: next queue item has a bookmark - do nothing");
                return 0;
            }

            if (nextQueueItem != null) {
                // Check if resources are required, and select them if necessary
                if (pb != null) {
                    // Resources are selected only when the controller has a caps profile and
                    // MusicService reports that selection is required.
                    DeviceCapsProfile deviceCapsProfile = pb.getCapsProfile(true);
                    if (deviceCapsProfile != null) {
                        boolean doSelectResources = MusicService.isResourceSelectionRequired(nextQueueItem, false, deviceCapsProfile);
                        if (doSelectResources) {
                            new ResourceResolver().prepareResources2(nextQueueItem, deviceCapsProfile, false);
                        }
                    }
                }

                // Still no source after selection: returns 0 and leaves nextItem unchanged.
                @Nullable QueueItem.StreamSource streamSource = nextQueueItem.getSource();
                if (streamSource == null) {
                    if (DEBUG)
                        Logger2.info(getTag(), "  PrepareNextTrack: next item does not have a playable resource selected - do nothing");
                    return 0;
                }

                // Metadata is refreshed before buildMetadata reads it below.
                nextQueueItem.refreshMetadata();
            }


            if (DEBUG) {
                Logger2.verbose(getTag(), "  PrepareNextTrack: nextQueueItem =" +
                        (nextQueueItem == null ? "null" : nextQueueItem.getName()));
            }

            QueueItem nextDeviceItem = this.nextItem;
            if (DEBUG) {
                Logger2.verbose(getTag(), "  PrepareNextTrack: nextDeviceItem =" +
                        (nextDeviceItem == null ? "null" : nextDeviceItem.getName()));
            }

            if (nextQueueItem == null) {
                if (DEBUG) {
                    Logger2.verbose(getTag(), "  PrepareNextTrack: would like to set NextAvTransportUri to null but renderers don't seem to support it");
                }
                // Only the field is cleared; no action is sent to the renderer, so whatever next
                // URI it already holds stays in place.
                this.nextItem = null;
                return 0;
            }

            // Items are compared by queue id, so the same item is never sent twice in a row.
            if (nextDeviceItem != null && nextDeviceItem.getId() == nextQueueItem.getId()) {
                if (DEBUG) {
                    Logger2.verbose(getTag(), "  PrepareTrack: nextQueueItem has already been queued on device - do nothing");
                }
                return 0;
            }

            // Read again because refreshMetadata ran after the earlier check; a null here throws
            // and fails the command.
            QueueItem.StreamSource streamSource = nextQueueItem.getSource();
            if (streamSource == null) {
                throw new Exception("Internal error: [UPC:768]");
            }
            Uri newRendererUri = streamSource.getUri();

            String metaData = buildMetadata(nextQueueItem);

            // The URI is recorded under the queue id before the action, so the entry remains even
            // if setNextUri throws. pb cannot be null here because of the check at the top.
            pb.recentItems.put(newRendererUri.toString(), nextQueueItem.getId());

            if (DEBUG) {
                Logger2.verbose(getTag(), "  PrepareNextTrack: about to call setNextAvTransportUri: " +
                        newRendererUri.toString());
            }

            service.setNextUri(
                    newRendererUri,
                    metaData);

            // Updated only after setNextUri returns; if it throws, the previous value is kept.
            this.nextItem = nextQueueItem;
            if (DEBUG) Logger2.verbose(getTag(), "  PrepareNextTrack: done");

            return 0;
        }

        @Override
        public String getName() {
            return "PrepareNextTrack";
        }
    }

    class PrepareTrackCommand extends AvTransportCommand {
        /**
         * currentMedia and nextMedia come from the caller as what it believes the renderer holds.
         * execute updates them, and the caller reads them back through the getters.
         */
        private QueueItem item;
        QueueItem currentMedia;
        QueueItem nextMedia;

        PrepareTrackCommand(QueueItem item, QueueItem currentMedia, QueueItem nextMedia) {
            this.item = item;
            this.currentMedia = currentMedia;
            this.nextMedia = nextMedia;
        }

        public QueueItem getCurrentMedia() {
            return currentMedia;
        }

        public QueueItem getNextMedia() {
            return nextMedia;
        }

        @Override
        public int execute(@NonNull AvTransportService service) throws Exception {
            if (DEBUG) Logger2.verbose(getTag(), "Entering PrepareTrack.run()");

            QueueItem queueItem = this.item;
            @Nullable RendererController pb = playback;
            // Detached: returns 0 without touching the renderer, so the caller sees success.
            if (pb == null) {
                Logger2.error(getTag(), "Leaving PrepareTrack.run(): upnpPlayback == null");
                return 0;
            }

            RendererManager.getRendererByDescriptor(queueItem.getTrack().getDeviceId());
            // Refreshed before the stream source is read.
            queueItem.refreshMetadata();

            QueueItem.StreamSource streamSource = queueItem.getSource();
            if (streamSource == null) {
                throw new Exception("Internal error: [UPC:497]");
            }
            Uri newRendererUri = streamSource.getUri();

            boolean doSet = true;
            @Nullable MediaInfo mi = getMediaInfo();
            if (mi != null) {
                if (DEBUG) Logger2.verbose(getTag(), "  mi.getCurrentURI()=" + mi.getCurrentURI());
                if (DEBUG) Logger2.verbose(getTag(), "  mi.getNextURI()           =" + mi.getNextURI());
                if (DEBUG) Logger2.verbose(getTag(), "  newRendererUri=" + newRendererUri.toString());

                // Determined once per controller from the first MediaInfo seen. It is false only
                // when NextURI is the literal "NOT_IMPLEMENTED"; a null NextURI counts as
                // supported.
                if (pb.serverSupportsNextUri == null) {
                    pb.serverSupportsNextUri = TextUtils.equals("NOT_IMPLEMENTED", mi.getNextURI()) ? false : true;
                }

                // When the URI already matches mi.getCurrentURI(), the renderer is left alone by default. The
                // checks below can still force a set when the value of mi.getNextURI() disagrees with
                // nextMedia.
                if (TextUtils.equals(newRendererUri.toString(), mi.getCurrentURI())) {
                    doSet = false;
                } else {
                    if (DEBUG) Logger2.verbose(getTag(), "CurrentURI is different, need to call setAvTransportUri");
                }
                // When the current URI already matches, a set is still forced if the device has a
                // next URI but nextMedia is null, if nextMedia's source differs from it, or if
                // nextMedia is bookmarked. Example: current U1 equals the new URI, and the device
                // next U2 equals nextMedia's source with no bookmark, so nothing is set.
                if (!doSet) {
                    String nextUri = mi.getNextURI();
                    // mi.getNextURI() is either missing or "NOT_IMPLEMENTED" here. nextMedia is cleared so
                    // getNextMedia() returns null afterwards, and the caller sees nothing as
                    // queued on the device.
                    if (nextUri == null || "NOT_IMPLEMENTED".equals(nextUri)) {
                        if (this.nextMedia != null) {
                            if (DEBUG) Logger2.verbose(getTag(), "NextURI not set but mNextMedia IS set. NULLing mNextMedia to force PrepareNextTrack to be called (again)");
                            this.nextMedia = null;

                            if (DEBUG) BaseApplication.showMessage("Prevented prepare - check if subs failed");
                        }
                    } else if (this.nextMedia == null) {
                        if (DEBUG) Logger2.verbose(getTag(), "NextURI is set but mNextMedia is null, need to call setAvTransportUri to clear NextURI");
                        doSet = true;
                    } else {
                        String newNextRendererUri = this.nextMedia.getSourceUri();
                        if (DEBUG) Logger2.verbose(getTag(), "  newNextRendererUri=" + newNextRendererUri);
                        if (!TextUtils.equals(newNextRendererUri, mi.getNextURI())) {
                            doSet = true;
                            if (DEBUG) Logger2.verbose(getTag(), "NextURI is different, need to call setAvTransportUri to clear NextURI");
                        }

                        // A bookmark on the next item forces a set, which also clears nextMedia
                        // below, and trips an assertion.
                        @Nullable Context appContext = BaseApplication.getAppContext();
                        if (BookmarkManager.hasSavedBookmark(appContext, this.nextMedia.getTrack())) {
                            doSet = true;
                            if (DEBUG) Logger2.verbose(getTag(), "NextURI has a bookmark, need to call setAvTransportUri to clear NextURI");
                            BaseApplication.assertFail();
                        }
                    }
                }
            } else {
                if (DEBUG) Logger2.verbose(getTag(), "  mi==null, need to call setAvTransportUri to clear NextURI");
                doSet = true;
            }

            // No set is needed: currentMedia becomes the item, and nextMedia keeps whatever the
            // checks above left.
            if (!doSet) {
                if (DEBUG) Logger2.verbose(getTag(), "Leaving PrepareTrack.run(): prepare not required");
                this.currentMedia = queueItem;
                return 0;
            }

            // Stop the renderer before setting the new transport URI
            try {
                service.stop();
            } catch (Exception exStop) {
                Logger2.warn(getTag(), "stop() failed as part of PrepareTrack. propbably ok");
            }

            // Recorded before setUri, as in PrepareNextTrack, so the entry stays even if setUri
            // throws.
            pb.recentItems.put(newRendererUri.toString(), queueItem.getId());

            service.setUri(
                    newRendererUri,
                    buildMetadata(queueItem));

            if (DEBUG)
                Logger2.verbose("MCURRENTMEDIA", "Setting to non-null cos setAvTransportUri just called: mCurrentMedia=" + this.currentMedia);
            // From here on the renderer is treated as holding this item with nothing queued next.
            // The fields stay that way even if the wait below times out.
            this.currentMedia = queueItem;

            if (DEBUG) Logger2.verbose("MNEXTMEDIA", "Setting to null cos setAvTransportUri just called");
            this.nextMedia = null;

            // Polls at most 15 times, sleeping one second between polls, until a state other than
            // NO_MEDIA_PRESENT is read. A null TransportInfo counts as not loaded. Example:
            // waitTime reaches 10000 after ten sleeps, so an eleventh read still at
            // NO_MEDIA_PRESENT breaks out with i at 4, about ten seconds in.
            TransportState newTransportState = TransportState.NO_MEDIA_PRESENT;
            int waitTime = 0;
            int maxWaitTime = 10000;
            int i = 15;
            for (; i-- > 0; ) {
                TransportInfo ti = getTransportInfo();
                if (ti != null) {
                    newTransportState = ti.getCurrentTransportState();
                    if (newTransportState != TransportState.NO_MEDIA_PRESENT) {
                        break;
                    }
                }
                Logger2.warn(getTag(), "   waiting for transport state to change from NO_MEDIA_PRESENT");
                if (waitTime >= maxWaitTime) {
                    break;
                }
                ThreadUtils.sleepQuietly(1000);
                waitTime += 1000;
            }
            // Every break leaves i positive; only running through all 15 iterations would leave it
            // at -1.
            BaseApplication.assertCondition(i > 0);
            // The timeout throws, and CommandTask turns it into code 1 with this message.
            if (newTransportState == TransportState.NO_MEDIA_PRESENT) {
                throw new UpnpServiceDao.UpnpDaoException("Timeout waiting for playback device to load media");
            }
            // Resets the session's pending state once the renderer reports loaded media.
            ControlSession monitor = getMonitor();
            if (monitor != null) {
                monitor.resetPending();
            }
            if (DEBUG) Logger2.verbose(getTag(), "Leaving PrepareTrack.run(): prepared successfully");
            return 0;
        }

        @Override
        public String getName() {
            return "PrepareTrack";
        }
    }
}
