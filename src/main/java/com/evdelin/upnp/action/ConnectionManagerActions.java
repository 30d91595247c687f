/*
 * Wraps three ConnectionManager actions as UpnpAction subclasses. Each constructor fills the
 * inputs. Callers then run execute() or, where present, sendAction(), which executes first and
 * then reads the outputs. None of them calls setMaxAttempts, so each keeps the base limit of two
 * attempts.
 */
package com.evdelin.upnp.action;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionArgumentValue;
import org.jupnp.model.meta.Service;

public class ConnectionManagerActions {

    public static class PrepareForConnectionAction extends UpnpAction {

        public PrepareForConnectionAction(Service service, ControlPoint controlPoint, String remoteProtocolInfo) {
            super(service, "PrepareForConnection", controlPoint);
            getInvocation().setInput("RemoteProtocolInfo", remoteProtocolInfo);
            // Fixed peer values: an empty peer manager, peer connection id -1 and direction Input.
            getInvocation().setInput("PeerConnectionManager", "");
            getInvocation().setInput("PeerConnectionID", -1);
            getInvocation().setInput("Direction", "Input");
        }

        /**
         * Returns the three ids in a fixed order: connection id, RcsID, then AV transport id; any
         * of them may be null if the response gave no value.
         */
        public Integer[] sendAction() throws Exception {
            execute();
            Integer connectionId = (Integer) getInvocation().getOutput("ConnectionID").getValue();
            Integer rcsId = (Integer) getInvocation().getOutput("RcsID").getValue();
            Integer avTransportId = (Integer) getInvocation().getOutput("AVTransportID").getValue();
            return new Integer[]{
                    connectionId, rcsId, avTransportId
            };
        }
    }

    public static class GetProtocolInfoAction extends UpnpAction {

        public GetProtocolInfoAction(Service service, ControlPoint controlPoint) {
            super(service, "GetProtocolInfo", controlPoint);
        }

        public String sendAction() throws Exception {
            execute();
            ActionArgumentValue protocolInfoValue = getInvocation().getOutput("Sink");
            // A missing Sink output gives "" instead of null.
            return protocolInfoValue == null ? "" : protocolInfoValue.toString();
        }
    }

    public static class ConnectionCompleteAction extends UpnpAction {

        public ConnectionCompleteAction(Service service, ControlPoint controlPoint, Integer connectinoId) {
            super(service, "ConnectionComplete", controlPoint);
            getInvocation().setInput("ConnectionID", connectinoId);
        }

    }
}
