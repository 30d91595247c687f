/*
 * Asks a ContentDirectory service for its search capabilities string and keeps it in a field.
 * execute() builds a GetSearchCapabilities invocation and sends it on the calling thread through a
 * SendingAction aimed at the device's normalized control URL. On success it stores the SearchCaps
 * output, which getSearchCapabilities() returns afterwards. The last SendingAction stays reachable
 * through getCallback().
 */
package com.evdelin.upnp.action;

import com.evdelin.util2.Logger2;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.RemoteService;
import org.jupnp.model.meta.Service;
import org.jupnp.protocol.sync.SendingAction;

public class GetSearchCapabilitiesAction {
    private static final String TAG = Logger2.tagFor(GetSearchCapabilitiesAction.class);

    private ControlPoint controlPoint;
    Service service;
    private String searchCapabilities = "";

    private SendingAction callback;

    public GetSearchCapabilitiesAction(Service service, ControlPoint controlPoint) {
        this.service = service;
        this.controlPoint = controlPoint;
    }

    public SendingAction getCallback() {
        return callback;
    }

    /**
     * Returns null both on success and when the service lacks the action, so a null return alone
     * does not show that a request was sent.
     */
    public ActionException execute() {

        // Reset first so that a failed or unsupported call leaves "" instead of the previous
        // answer.
        searchCapabilities = "";
        ActionInvocation invocation = createInvocation();

        // Exit if createInvocation is unable to create the an action invocation
        if (invocation == null) return null;

        // Stored so that getCallback() returns the last request sent; it is null before the first
        // send.
        RemoteService remoteService = (RemoteService) service;
        // The service must be a RemoteService for this cast; its control URI is resolved against
        // the device before sending.
        callback = controlPoint.getProtocolFactory().createSendingAction(invocation, remoteService.getDevice().normalizeURI(remoteService.getControlURI()));
        callback.run();

        // Exception and return if connection error or failure
        ActionException e = invocation.getFailure();
        // On failure the capabilities stay at "".
        if (e != null) return e;

        String returned = (String)invocation.getOutput("SearchCaps").getValue();
        // A null SearchCaps value is stored as "".
        searchCapabilities = (returned == null ? "" : returned);

        return null;
    }

    public String getSearchCapabilities() {
        return searchCapabilities;
    }

    private ActionInvocation createInvocation() {

        Action action = service.getAction("GetSearchCapabilities");
        if (action == null) return null;

        ActionInvocation invocation = new ActionInvocation(action);

        return invocation;
    }
}
