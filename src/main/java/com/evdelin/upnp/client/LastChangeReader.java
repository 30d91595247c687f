package com.evdelin.upnp.client;

import org.fourthline.cling.model.types.UnsignedIntegerFourBytes;
import org.fourthline.cling.support.lastchange.EventedValue;
import org.fourthline.cling.support.lastchange.LastChange;

/**
 * Pairs one instance id with a LastChange, so callers pass only the evented value type.
 */
public class LastChangeReader {
    private UnsignedIntegerFourBytes instanceId;
    private LastChange lastChange;

    public LastChangeReader(UnsignedIntegerFourBytes instanceId, LastChange lastChange) {
        this.instanceId = instanceId;
        this.lastChange = lastChange;
    }

    public EventedValue getEventedValue(Class eventedValueType) {
        return lastChange.a(instanceId, eventedValueType);
    }
}
