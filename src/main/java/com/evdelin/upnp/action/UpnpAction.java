/*
 * Base for the single-action wrappers. The constructor looks up the named action and creates the
 * invocation that subclasses fill with inputs. execute() sends it on the calling thread through
 * the control point's SendingAction protocol to the remote service's control URL. It retries on
 * error 501 up to maxAttempts and turns failures into UpnpServiceDao exceptions. Subclasses read
 * outputs through getInvocation() after execute(), because a retry replaces the invocation object.
 */
package com.evdelin.upnp.action;

import android.text.TextUtils;

import com.evdelin.app.BaseApplication;
import com.evdelin.upnp.service2.UpnpServiceDao;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.ThreadUtils;

import java.net.URL;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.message.control.IncomingActionResponseMessage;
import org.jupnp.model.meta.RemoteService;
import org.jupnp.model.meta.Service;
import org.jupnp.protocol.sync.SendingAction;

class UpnpAction {

    private static final String TAG = Logger2.tagFor(UpnpAction.class);
    private static final boolean DEBUG = BaseApplication.isDebugBuild();

    protected final Service service;
    private ControlPoint controlPoint;
    /**
     * Two attempts means one retry on 501. With a value below 1 the send loop never runs, and
     * execute() throws because no response was recorded.
     */
    private int maxAttempts = 2;
    ActionInvocation invocation;

    UpnpAction(Service service, String name, ControlPoint controlPoint) {
        this.service = service;
        invocation = new ActionInvocation(service.getAction(name));
        this.controlPoint = controlPoint;
    }

    public void setMaxAttempts(int maxAttempts) {
        this.maxAttempts = maxAttempts;
    }

    ActionInvocation getInvocation() {
        return invocation;
    }


    /**
     * Sends exactly once and returns the response message; errors land in the invocation's
     * failure, and execute() treats a null message as no response.
     */
    private IncomingActionResponseMessage sendAction() throws Exception {

        org.jupnp.model.meta.Service svc = invocation.getAction().getService();
        if (!(svc instanceof RemoteService)) {
            throw new UpnpServiceDao.UpnpDaoException("Service must be a RemoteService");
        }
        if (controlPoint == null) {
            throw new IllegalStateException("Callback must be executed through ControlPoint");
        }
        RemoteService service = (RemoteService) svc;

        URL controlURL;
        try {
            // An IllegalArgumentException while resolving the control URI is rethrown as
            // UpnpDaoException naming the raw URI.
            controlURL = service.getDevice().normalizeURI(service.getControlURI());
        } catch (IllegalArgumentException ex) {
            throw new UpnpServiceDao.UpnpDaoException("bad control URL: " + service.getControlURI());
        }

        // Send it synchronously in this thread
        SendingAction prot = controlPoint.getProtocolFactory().createSendingAction(invocation, controlURL);
        prot.run();
        return (IncomingActionResponseMessage) prot.getOutputMessage();
    }

    public IncomingActionResponseMessage execute() throws Exception {

        IncomingActionResponseMessage res = null;
        int i = 0;
        for (i = 0; i < maxAttempts; i++) {
            res = sendAction();
            ActionException error = invocation.getFailure();
            // Retries only on error code 501 and only while another attempt remains; with
            // maxAttempts 5 the waits are 200, 400, 600 and 800 ms before the fifth and final
            // attempt.
            if (error != null && error.getErrorCode() == 501 && i + 1 < maxAttempts) {
                Logger2.warn(TAG, "Connection error (501): i=" + i
                        + ", " + invocation.getAction().getName());
                // Retry with a shallow copy of the invocation
                invocation = copyInvocation(invocation);
                // Wait a little longer after each attempt
                ThreadUtils.sleepQuietly((i+1) * 200);
            } else {
                break;
            }
        }

        // No response: wrap the invocation's failure as ActionFailedException if there is one,
        // otherwise throw UpnpDaoException with the described error.
        if (res == null) {
            String err = describeError(invocation, null);
            ActionException possibleActionException = invocation.getFailure();
            if (possibleActionException != null) {
                throw new UpnpServiceDao.ActionFailedException(possibleActionException);
            } else {
                throw new UpnpServiceDao.UpnpDaoException(err);
            }
        } else if (res.getOperation().isFailed()) {
            // Error processing/response
            String err = describeError(invocation, res.getOperation());
            ActionException possibleActionException = invocation.getFailure();
            if (possibleActionException != null) {
                throw new UpnpServiceDao.ActionFailedException(possibleActionException);
            } else {
                throw new UpnpServiceDao.UpnpDaoException(err);
            }
        } else {
           return res;
        }
    }

    /**
     * Builds "<action name> error: <message>" and strips jUPnP's generic state-prevents-action
     * prefix so the device's own text shows; if stripping leaves nothing, the full message is
     * kept. HTTP details are appended only for a status other than 500, the status UPnP uses for
     * action faults.
     */
    private static String describeError(ActionInvocation invocation, UpnpResponse response) {
        String err = invocation.getAction().getName() + " error: ";
        ActionException actionException = invocation.getFailure();
        if (actionException != null) {
            String s = actionException.getMessage();
            s = s.replace("Current state of service prevents invoking that action. ", "");
            err += (TextUtils.isEmpty(s) ? actionException.getMessage() : s);
        }
        if (response == null || response.getStatusCode() == 500) {
            return err;
        } else {
            err += " (HTTP response was: " + response.getResponseDetails() + ")";
        }

        return err;
    }

    private static ActionInvocation copyInvocation(ActionInvocation old) {
        // Builds a new invocation from the old one's action, inputs and outputs for the next
        // attempt.
        return new ActionInvocation(old.getAction(), old.getInput(), old.getOutput());
    }
}
