/*
 * Fetches a ContentDirectory service's sort capabilities string. execute() builds a
 * GetSortCapabilities invocation, runs it on the calling thread through ActionCallback.Default,
 * and stores the SortCaps output for getSortCapabilities(), with null stored as "". A missing
 * action and a failed call both leave the string empty. Only the failure is returned as an
 * exception; the missing action returns null, just like success.
 */
package com.evdelin.upnp.action;

import com.evdelin.util2.Logger2;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Action;
import org.jupnp.model.meta.Service;

public class GetSortCapabilitiesAction {
    private static final String TAG = Logger2.tagFor(GetSortCapabilitiesAction.class);

    private ControlPoint controlPoint;
    Service service;
    private String sortCapabilities = "";

    public GetSortCapabilitiesAction(Service service, ControlPoint controlPoint) {
        this.service = service;
        this.controlPoint = controlPoint;
    }

    public ActionException execute() {

        // Reset so each call starts from "" and a failure does not keep the previous answer.
        sortCapabilities = "";
        ActionInvocation invocation = createInvocation();

        // Exit if createInvocation is unable to create the an action invocation
        if (invocation == null) return null;

        ActionCallback callback = new ActionCallback.Default(invocation, controlPoint);
        callback.run();

        // Exception and return if connection error or failure
        ActionException e = invocation.getFailure();
        if (e != null) return e;

        String returned = (String)invocation.getOutput("SortCaps").getValue();
        sortCapabilities = (returned == null ? "" : returned);
        return null;
    }

    public String getSortCapabilities() {
        return sortCapabilities;
    }

    private ActionInvocation createInvocation() {

        Action action = service.getAction("GetSortCapabilities");
        if (action == null) return null;

        ActionInvocation invocation = new ActionInvocation(action);

        return invocation;
    }
}
