/*
 * Wraps AVTransport calls to a remote renderer as small UpnpAction subclasses. Each constructor
 * looks up the named action on the given service and fills the invocation's inputs. The commands
 * that change playback also raise the retry limit to 5. Callers then run the inherited execute(),
 * which sends the invocation on the calling thread and throws on failure. The three query classes
 * add sendAction(), which calls execute() first and then reads the invocation's outputs into a
 * jUPnP support model object, so those outputs are only read after a call that did not throw.
 */
package com.evdelin.upnp.action;

import com.evdelin.util2.Logger2;

import java.util.Map;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionArgumentValue;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.RecordMediumWriteStatus;
import org.jupnp.support.model.SeekMode;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportInfo;

public class AvTransportActions {

    private static final String TAG = Logger2.tagFor(AvTransportActions.class);

    /**
     * Queues the URI the renderer should play after the current one; the URI and the metadata
     * string are passed through unchanged.
     */
    public static class SetNextUriAction extends UpnpAction {

        public SetNextUriAction(UnsignedIntegerFourBytes instanceId, Service service, ControlPoint controlPoint,
                                String uri, String metaData) {
            super(service, "SetNextAVTransportURI", controlPoint);
            getInvocation().setInput("InstanceID", instanceId);
            getInvocation().setInput("NextURI", uri);
            getInvocation().setInput("NextURIMetaData", metaData);
            // Five attempts instead of the base default of two; UpnpAction retries only when the
            // failure carries error code 501, so any other error still fails on the first attempt.
            setMaxAttempts(5);
        }
    }

    /**
     * Replaces the renderer's current media with the given URI and metadata.
     */
    public static class SetUriAction extends UpnpAction {

        public SetUriAction(UnsignedIntegerFourBytes instanceId, Service service, ControlPoint controlPoint,
                            String uri, String metaData) {
            super(service, "SetAVTransportURI", controlPoint);
            getInvocation().setInput("InstanceID", instanceId);
            getInvocation().setInput("CurrentURI", uri);
            getInvocation().setInput("CurrentURIMetaData", metaData);
            setMaxAttempts(5);
        }
    }

    public static class StopAction extends UpnpAction {

        public StopAction(UnsignedIntegerFourBytes instanceId, Service service, ControlPoint controlPoint) {
            super(service, "Stop", controlPoint);
            getInvocation().setInput("InstanceID", instanceId);
            setMaxAttempts(5);
        }
    }

    public static class SeekAction extends UpnpAction {

        public SeekAction(UnsignedIntegerFourBytes instanceId, Service service, ControlPoint controlPoint,
                          SeekMode seekMode, String seekTarget) {
            super(service, "Seek", controlPoint);
            getInvocation().setInput("InstanceID", instanceId);
            // The unit is sent as the enum constant's name, so SeekMode.REL_TIME goes out as
            // "REL_TIME"; the target string is passed as given and has to match that unit.
            getInvocation().setInput("Unit", seekMode.name());
            getInvocation().setInput("Target", seekTarget);
            setMaxAttempts(5);
        }
    }

    public static class PlayAction extends UpnpAction {

        public PlayAction(UnsignedIntegerFourBytes instanceId, Service service, ControlPoint controlPoint) {
            super(service, "Play", controlPoint);
            getInvocation().setInput("InstanceID", instanceId);
            // Speed is always "1", normal playback; this class offers no way to ask for another
            // speed.
            getInvocation().setInput("Speed", "1");
            setMaxAttempts(5);
        }
    }

    public static class PauseAction extends UpnpAction {

        public PauseAction(UnsignedIntegerFourBytes instanceId, Service service, ControlPoint controlPoint) {
            super(service, "Pause", controlPoint);
            getInvocation().setInput("InstanceID", instanceId);
            setMaxAttempts(5);
        }
    }

    /**
     * The query classes do not call setMaxAttempts, so they keep the base limit of two attempts.
     */
    public static class GetTransportInfoAction extends UpnpAction {

        public GetTransportInfoAction(UnsignedIntegerFourBytes instanceId, Service service,
                                      ControlPoint controlPoint) {
            super(service, "GetTransportInfo", controlPoint);
            // Writes to the invocation field directly, which is the same object getInvocation()
            // returns until a retry in execute() replaces it.
            invocation.setInput("InstanceID", instanceId);
        }

        /**
         * Runs the action, then wraps the whole output argument map in a TransportInfo; if the
         * call failed, execute() throws before the map is read.
         */
        public TransportInfo sendAction() throws Exception {
            execute();
            Map<String, ActionArgumentValue<?>> argValues = getInvocation().getOutputMap();
            return new TransportInfo(argValues);
        }
    }

    public static class GetPositionInfoAction extends UpnpAction {

        public GetPositionInfoAction(UnsignedIntegerFourBytes instanceId, Service service,
                                     ControlPoint controlPoint) {
            super(service, "GetPositionInfo", controlPoint);
            invocation.setInput("InstanceID", instanceId);
        }

        /**
         * Same pattern as GetTransportInfoAction, building a PositionInfo from the full output
         * map.
         */
        public PositionInfo sendAction() throws Exception {
            execute();
            Map argValues = getInvocation().getOutputMap();
            return new PositionInfo(argValues);
        }
    }

    public static class GetMediaInfoAction extends UpnpAction {

        public GetMediaInfoAction(UnsignedIntegerFourBytes instanceId, Service service, ControlPoint controlPoint) {
            super(service, "GetMediaInfo", controlPoint);
            invocation.setInput("InstanceID", instanceId);
        }

        /**
         * Unlike the other queries, builds the MediaInfo field by field so that both URIs can be
         * unescaped first; every other output is cast directly to the type the MediaInfo
         * constructor takes.
         */
        public MediaInfo sendAction() throws Exception {
            execute();

            Map<String, ActionArgumentValue> argValues = getInvocation().getOutputMap();

            // Expects a CurrentURI argument in the response; if the argument is present but its
            // value is null, the URI stays null.
            String currentUri = (String) argValues.get("CurrentURI").getValue();
            if (currentUri != null) {
                // Turns escaped ampersands back into plain ones, e.g. "a?x=1&amp;y=2" becomes
                // "a?x=1&y=2". A null URI is left as null.
                currentUri = currentUri.replace("&amp;", "&");
            }
            String nextUri = (String) argValues.get("NextURI").getValue();
            if (nextUri != null) {
                // Same unescaping for the next URI, e.g. "b?x=1&amp;y=2" becomes "b?x=1&y=2".
                nextUri = nextUri.replace("&amp;", "&");
            }
            return new MediaInfo(
                    currentUri,
                    (String) argValues.get("CurrentURIMetaData").getValue(),
                    nextUri,
                    (String) argValues.get("NextURIMetaData").getValue(),
                    (UnsignedIntegerFourBytes) argValues.get("NrTracks").getValue(),
                    (String) argValues.get("MediaDuration").getValue(),
                    StorageMedium.valueOrVendorSpecificOf((String) argValues.get("PlayMedium").getValue()),
                    StorageMedium.valueOrVendorSpecificOf((String) argValues.get("RecordMedium").getValue()),
                    RecordMediumWriteStatus.valueOrUnknownOf((String) argValues.get("WriteStatus").getValue())
            );
        }
    }
}
