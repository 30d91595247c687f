/*
 * Pairs one instance id with a LastChange event, so callers look up evented values by type alone
 * without passing the id each time.
 */
package com.evdelin.upnp.client;

import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.lastchange.EventedValue;
import org.jupnp.support.lastchange.LastChange;

public class LastChangeReader {
    private UnsignedIntegerFourBytes instanceId;
    private LastChange lastChange;

    public LastChangeReader(UnsignedIntegerFourBytes instanceId, LastChange lastChange) {
        this.instanceId = instanceId;
        this.lastChange = lastChange;
    }

    public EventedValue getEventedValue(Class eventedValueType) {
        return lastChange.getEventedValue(instanceId, eventedValueType);
    }
}
