/**
 * Stand-in for Cling's Android binding, which jUPnP does not have: what a bound UPnP service hands
 * to its clients, backed by a jUPnP stack.
 */
package org.fourthline.cling.android;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.registry.Registry;

public interface AndroidUpnpService {

    ControlPoint getControlPoint();

    Registry getRegistry();
}
