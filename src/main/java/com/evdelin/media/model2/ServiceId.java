/*
 * Identifies a media source by a provider and a name, with a "provider:name" text form. Instances
 * are created only through of() and parse(), which share one cache keyed by that text form, so
 * equal ids map to a single instance. The type checks such as isSystem() and isLocal() depend on
 * that, comparing by identity against well-known instances.
 */
package com.evdelin.media.model2;

import com.evdelin.app.BaseApplication;
import com.evdelin.browse.EmptyMediaLibrary;
import com.evdelin.genre.ZooterRadioProvider;
import com.evdelin.fake.MediaStoreProvider;
import com.evdelin.media.model.DeviceId;
import com.evdelin.provider.search.InternetRadioProvider;
import com.evdelin.shoutcast.ShoutcastProvider;
import com.evdelin.sources.RadioDirectorySource;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Implementation of {@link DeviceId}.
 */
public class ServiceId implements DeviceId {
    /**
     * Keys are "provider:name" strings, shared by of() and parse() so both find the same instance.
     */
    private static final ConcurrentHashMap<String,ServiceId> cache = new ConcurrentHashMap<>();
    private final String name;
    private final String provider;

    public static ServiceId of(String providerName, String caption) {
        // Builds the same key form that toString() and parse() use.
        String cacheName = providerName + ":" + caption;
        ServiceId rc = cache.get(cacheName);
        if(rc != null)
            return rc;

        rc = new ServiceId(providerName, caption);
        // If another thread inserted first, its instance wins and this one is dropped, so every
        // caller gets one shared object.
        ServiceId prev = cache.putIfAbsent(cacheName, rc);
        return prev != null ? prev : rc;
    }

    /**
     * The first argument is stored as provider and the second as name. A provider containing ':'
     * is rejected, so the first ':' in the text form always marks the split.
     */
    private ServiceId(String sourceName, String provider) {
        this.name = provider;
        this.provider = sourceName;
        if(sourceName.contains(":"))
            throw new IllegalStateException();
    }

    @Override
    public int hashCode() {
        // Uses only name, which stays consistent with equals() because equal ids have equal names.
        return name.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ServiceId that = (ServiceId) o;
        return name.equals(that.name) && provider.equals(that.provider);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getProvider() {
        return provider;
    }

    @Override
    public boolean matchesProvider(String providerName) {
        // Throws NullPointerException for a null argument.
        return providerName.equals(provider);
    }

    @Override
    public String toString() {
        return provider + ":" + name;
    }

    @Override
    public boolean isPrimary() {
        return isLocal();
    }

    @Override
    public boolean isSpecial() {
        // True when this is the shoutcast, zooter or internet radio root instance.
        return (isSystem() || isCloud() || isBrowse());
    }

    @Override
    public boolean isSystem() {
        return (this == ShoutcastProvider.SHOUTCAST_SOURCE);
    }

    @Override
    public boolean isLocal() {
        return this == MediaStoreProvider.providerId;
    }

    @Override
    public boolean isRemote() {
        return this == EmptyMediaLibrary.EMPTY_DESCRIPTOR;
    }

    @Override
    public boolean isCloud() {
        return this == ZooterRadioProvider.zooterSource;
    }

    @Override
    public boolean isBrowse() {
        return this == InternetRadioProvider.rootId;
    }

    @Override
    public boolean isSearch() {
        return this == RadioDirectorySource.radiosSource;
    }

    /**
     * Parses a {@link DeviceId} from its "provider:name" form. Returns {@code null} when the id is null
     * or has no ':' separator.
     */
    public static ServiceId parse(String bareId) {
        // A null id triggers BaseApplication.assertFail() before returning null.
        if (bareId == null) {
            BaseApplication.assertFail();
            return null;
        }

        // Use singletons where possible.
        ServiceId rc = cache.get(bareId);
        if(rc != null)
            return rc;

        // Splits at the first ':' only, so "a:b:c" gives provider "a" and name "b:c", whose
        // toString() returns "a:b:c" again. An id with no ':' yields one part and returns null.
        String[] parts = bareId.split(":", 2);
        if (parts.length != 2) {
            return null;
        }
        // parts[0] holds no ':' after the split, so the constructor check cannot throw here.
        rc = new ServiceId(parts[0], parts[1]);
        ServiceId prev = cache.putIfAbsent(bareId, rc);
        return prev != null ? prev : rc;
    }

}
