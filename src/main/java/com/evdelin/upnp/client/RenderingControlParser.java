/*
 * Parses RenderingControl LastChange events while recognising only the Volume variable.
 * getEventedVariables reports the shared static set, and createValue builds Volume values from
 * their attributes.
 */
package com.evdelin.upnp.client;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jupnp.support.lastchange.EventedValue;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlLastChangeParser;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlVariable;

public class RenderingControlParser extends RenderingControlLastChangeParser {

    /**
     * Public, static and mutable, so anything added to it changes what every parser instance
     * reports.
     */
    public static Set<Class<? extends EventedValue<?>>> supportedEventTypes = new HashSet<Class<? extends EventedValue<?>>>() {
        {
            add(RenderingControlVariable.Volume.class);
        }
    };

    @Override
    protected Set<Class<? extends EventedValue<?>>> getEventedVariables() {
        return supportedEventTypes;
    }

    // Only volume values are created; other names yield null.
    @Override
    protected EventedValue createValue(String name, Map.Entry<String, String>[] attributes) throws Exception {
        // Matches the Volume class's simple name.
        if (name.equals(RenderingControlVariable.Volume.class.getSimpleName())) {
            return new RenderingControlVariable.Volume(attributes);
        }
        return null;
    }
}
