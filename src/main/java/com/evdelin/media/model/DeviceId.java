package com.evdelin.media.model;

/**
 * Names a media source (device, server or directory) as "provider:name".
 */
public interface DeviceId {
    String getName();

    String getProvider();

    boolean matchesProvider(String providerName);

    boolean isPrimary();

    boolean isSpecial();

    boolean isSystem();

    boolean isLocal();

    boolean isRemote();

    boolean isCloud();

    boolean isBrowse();

    boolean isSearch();
}
