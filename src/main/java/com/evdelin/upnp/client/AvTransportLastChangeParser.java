/*
 * Parses AVTransport LastChange events for a fixed subset of state variables by overriding two
 * hooks of jUPnP's AVTransportLastChangeParser. getEventedVariables() reports the static
 * SUPPORTED_VARIABLES set. createValue turns an evented element name plus its attributes into the
 * matching typed value. The set and the name checks must be kept in step when a variable is added
 * or removed.
 */
package com.evdelin.upnp.client;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jupnp.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.jupnp.support.avtransport.lastchange.AVTransportVariable;
import org.jupnp.support.lastchange.EventedValue;

public class AvTransportLastChangeParser extends AVTransportLastChangeParser {

    /**
     * getEventedVariables() returns this same shared, mutable set, so changing it affects every parser. Each class
     * here needs a matching branch in createValue(String, Map.Entry[]), or its values come back null.
     */
    public static Set<Class<? extends EventedValue<?>>> SUPPORTED_VARIABLES = new HashSet<Class<? extends EventedValue<?>>>() {{
        // Seven classes, which match the seven name checks in createValue one for one.
        add(AVTransportVariable.TransportState.class);
        add(AVTransportVariable.NumberOfTracks.class);
        add(AVTransportVariable.CurrentTrackURI.class);
        add(AVTransportVariable.AVTransportURI.class);
        add(AVTransportVariable.NextAVTransportURI.class);
        add(AVTransportVariable.RelativeTimePosition.class);
        add(AVTransportVariable.AbsoluteTimePosition.class);
    }};


    @Override
    protected Set<Class<? extends EventedValue<?>>> getEventedVariables() {
        return SUPPORTED_VARIABLES;
    }

    @Override
    protected EventedValue createValue(String eventedValueName, Map.Entry<String, String>[] attributes) throws Exception {
        // Each name is compared with equals against the class's simple name, so matching is exact
        // and case-sensitive: "TransportState" matches and "transportstate" does not. A null name
        // throws NullPointerException here. The order of the checks doesn't matter, because no two
        // simple names are equal.
        if (eventedValueName.equals(AVTransportVariable.TransportState.class.getSimpleName())) {
            return new AVTransportVariable.TransportState(attributes);
        }
        if (eventedValueName.equals(AVTransportVariable.RelativeTimePosition.class.getSimpleName())) {
            return new AVTransportVariable.RelativeTimePosition(attributes);
        }
        if (eventedValueName.equals(AVTransportVariable.AbsoluteTimePosition.class.getSimpleName())) {
            return new AVTransportVariable.AbsoluteTimePosition(attributes);
        }
        if (eventedValueName.equals(AVTransportVariable.CurrentTrackURI.class.getSimpleName())) {
            return new AVTransportVariable.CurrentTrackURI(attributes);
        }
        if (eventedValueName.equals(AVTransportVariable.AVTransportURI.class.getSimpleName())) {
            return new AVTransportVariable.AVTransportURI(attributes);
        }
        if (eventedValueName.equals(AVTransportVariable.NextAVTransportURI.class.getSimpleName())) {
            return new AVTransportVariable.NextAVTransportURI(attributes);
        }
        if (eventedValueName.equals(AVTransportVariable.NumberOfTracks.class.getSimpleName())) {
            return new AVTransportVariable.NumberOfTracks(attributes);
        }
        // Any name outside the seven ends here as null, without an exception.
        return null;
    }
}
