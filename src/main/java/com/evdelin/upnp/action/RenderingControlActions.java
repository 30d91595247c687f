/*
 * Wraps RenderingControl volume get and set on the Master channel as UpnpAction subclasses. The
 * constructors fill the inputs and log them in debug builds. GetVolumeAction.sendAction() executes
 * the call and turns the CurrentVolume output into an int, while SetVolumeAction is run through
 * the inherited execute(). Both keep the base limit of two attempts.
 */
package com.evdelin.upnp.action;

import com.evdelin.app.BaseApplication;
import com.evdelin.util2.Logger2;

import java.util.Map;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionArgumentValue;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;

public class RenderingControlActions {

    private static final String TAG = Logger2.tagFor(RenderingControlActions.class);
    private static final boolean DEBUG = BaseApplication.isDebugBuild();

    static String getTag() {
        return TAG;
    }

    public static class GetVolumeAction extends UpnpAction {

        public GetVolumeAction(UnsignedIntegerFourBytes instanceId, Service service,
                               ControlPoint controlPoint) {
            super(service, "GetVolume", controlPoint);
            getInvocation().setInput("InstanceID", instanceId);
            getInvocation().setInput("Channel", "Master");
            if (DEBUG) Logger2.verbose(getTag(), "GetVolume(): instanceId="
                    + instanceId.toString() + ", channel=Master");
        }

        /**
         * Returns the volume as an int, or -1 when CurrentVolume or its inner number is null; a
         * failed call throws from execute() instead.
         */
        public int sendAction() throws Exception {
            execute();
            Map<String, ActionArgumentValue> values = getInvocation().getOutputMap();
            UnsignedIntegerTwoBytes v = (UnsignedIntegerTwoBytes) values.get("CurrentVolume").getValue();
            if (v != null) {
                Long l = v.getValue();
                if (l != null) {
                    return l.intValue();
                }
            }
            return -1;
        }
    }

    public static class SetVolumeAction extends UpnpAction {

        public SetVolumeAction(UnsignedIntegerFourBytes instanceId, Service service,
                               ControlPoint controlPoint, int volume) {
            super(service, "SetVolume", controlPoint);
            getInvocation().setInput("InstanceID", instanceId);
            getInvocation().setInput("Channel", "Master");
            // The volume is wrapped as an unsigned 16-bit value, so it has to lie in 0..65535.
            getInvocation().setInput("DesiredVolume", new UnsignedIntegerTwoBytes(volume));
            if (DEBUG) Logger2.verbose(getTag(), "GetVolume(): instanceId="
                    + instanceId.toString() + ", channel=Master");
        }
    }

}
