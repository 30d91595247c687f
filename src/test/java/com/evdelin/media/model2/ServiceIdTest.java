/*
 * Parses "PROVIDER:name" strings with ServiceId.parse into DeviceId values. It checks the split,
 * and that parse and ServiceId.of return the same instance for the same pair. It then checks the
 * category flags: local, primary, remote, system, cloud, browse, search and special. Provider ids
 * written out with toString parse back to ids of the same kind.
 */
package com.evdelin.media.model2;

import com.evdelin.browse.EmptyMediaLibrary;
import com.evdelin.fake.MediaStoreProvider;
import com.evdelin.media.model.DeviceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServiceIdTest {

    @Test
    public void parsedAndBuiltIdsAreTheSameSourceOfTheirKind() {
        // The string is split at the first colon only, so the name keeps its own colons.
        DeviceId server = ServiceId.parse("UPNP:uuid:4d69-01:x");
        assertEquals("UPNP", server.getProvider());
        assertEquals("uuid:4d69-01:x", server.getName());
        // assertSame requires the very same instance, not just an equal one, from parse and from
        // of.
        assertSame(server, ServiceId.of("UPNP", "uuid:4d69-01:x"));
        assertTrue(server.matchesProvider("UPNP"));
        assertFalse(server.isLocal() || server.isSpecial() || server.isRemote() || server.isSearch());
        // A string without a colon parses to null.
        assertNull(ServiceId.parse("no-separator"));

        DeviceId local = ServiceId.parse(MediaStoreProvider.providerId.toString());
        assertTrue(local.isLocal() && local.isPrimary() && !local.isSpecial());
        assertTrue(ServiceId.parse(EmptyMediaLibrary.EMPTY_DESCRIPTOR.toString()).isRemote());
        // The radio sources: Shoutcast, the cloud lists, the station search and their directory
        assertTrue(ServiceId.parse("SCST:0").isSystem() && ServiceId.parse("SCST:0").isSpecial());
        assertTrue(ServiceId.parse("ZTR:1").isCloud() && ServiceId.parse("ZTR:1").isSpecial());
        assertTrue(ServiceId.parse("DARFM:0").isBrowse() && ServiceId.parse("DARFM:0").isSpecial());
        // This search source is not counted as special, unlike the other three radio sources.
        assertTrue(ServiceId.parse("RADIOS:0").isSearch() && !ServiceId.parse("RADIOS:0").isSpecial());
        // "ZTR:1" is a cloud source but "ZTR:2" is not, so the name matters as well as the
        // provider.
        assertFalse(ServiceId.parse("ZTR:2").isCloud());
    }
}
