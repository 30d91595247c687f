package com.evdelin.media.model2;

import com.evdelin.http.UriEntry;
import com.evdelin.browse.BrowseSource;
import com.evdelin.media.model.DeviceId;
import com.evdelin.media.model.MediaNode;
import com.evdelin.util2.Holders;

/**
 * Base class for containers and contained items.
 */
public class MediaEntry implements MediaNode {
    private DeviceId deviceId;
    private String internalId;
    private String parentPath;
    private int entityType;
    private String subtitle;
    private String title;
    private String description;
    private String composer;
    private UriEntry artSmallUri;
    private int playCount;
    private UriEntry artRemoteSmallUri;
    private UriEntry artLargeUri;
    /**
     * New entries report isMissingMetadata() as false until setMissingMetadata() is called.
     */
    private boolean missingMetadata = false;

    public MediaEntry(DeviceId deviceId, String internalId, int entityType, String title) {
        this.deviceId = deviceId;
        this.internalId = internalId;
        this.entityType = entityType;
        this.title = title;
    }

    @Override
    public synchronized int getPosition() {
        return playCount;
    }

    @Override
    public synchronized void refresh() {
        ++playCount;
    }

    @Override
    public synchronized DeviceId getDeviceId() {
        return deviceId;
    }

    public synchronized void setDeviceId(DeviceId deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public synchronized String getInternalId() {
        return internalId;
    }

    public synchronized void setInternalId(String internalId) {
        this.internalId = internalId;
    }

    @Override
    public synchronized String getParentPath() {
        return parentPath;
    }

    public synchronized void setParentPath(String parentPath) {
        this.parentPath = parentPath;
    }

    /**
     * Returns a unique, well-known id.
     */
    @Override
    public synchronized String getUniqueId() {
        // For example, device id "p:n" and internal id "42" give "p:n:S:42". Throws if the device
        // id is null.
        return deviceId.toString() + ":S:" + internalId;
    }

    @Override
    public synchronized int getEntityType() {
        return entityType;
    }

    public synchronized void setEntityType(int entityType) {
        this.entityType = entityType;
    }

    @Override
    public synchronized UriEntry getArtLargeUri() {
        return artLargeUri;
    }

    public synchronized void setArtLargeUri(UriEntry artLargeUri) {
        this.artLargeUri = artLargeUri;
    }

    @Override
    public synchronized UriEntry getArtSmallUri() {
        return artSmallUri;
    }

    public synchronized void setArtSmallUri(UriEntry artSmallUri) {
        this.artSmallUri = artSmallUri;
    }

    /**
     * Falls back to the thumbnail when no remote small art is set. That means this can return the
     * same UriEntry as getArtSmallUri().
     */
    @Override
    public synchronized UriEntry getArtRemoteSmallUri() {
        if (artRemoteSmallUri == null) {
            return getArtSmallUri();
        }
        return artRemoteSmallUri;
    }

    public synchronized void setArtRemoteSmallUri(UriEntry artRemoteSmallUri) {
        this.artRemoteSmallUri = artRemoteSmallUri;
    }

    @Override
    public synchronized String getKey() {
        return composer;
    }

    public synchronized void setComposer(String composer) {
        this.composer = composer;
    }

    @Override
    public synchronized String getLabel() {
        return subtitle;
    }

    public synchronized void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    @Override
    public synchronized String getTitle() {
        return title;
    }

    public synchronized void setTitle(String title) {
        this.title = title;
    }

    @Override
    public synchronized String getDisplayName() {
        return description;
    }

    public synchronized void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getKind() {
        // Always empty here.
        return "";
    }

    @Override
    public String getSortName() {
        // For example, "Track, p:n:S:42". Inherits the null device id failure from
        // getUniqueId().
        return getClass().getSimpleName() + ", " + getUniqueId();
    }

    /**
     * Not synchronized. Each getter takes the lock on its own, and resolveUri runs without it.
     * Because of the getArtRemoteSmallUri() fallback, the same UriEntry can be passed twice.
     */
    @Override
    public void applyUpdate(BrowseSource source, Holders.ObjectHolder holder) {
        applyArtUpdate(source, getArtSmallUri(), holder);
        applyArtUpdate(source, getArtRemoteSmallUri(), holder);
        applyArtUpdate(source, getArtLargeUri(), holder);
    }

    private void applyArtUpdate(BrowseSource source, UriEntry art, Holders.ObjectHolder holder) {
        // Null art is skipped, so resolveUri never receives null from here.
        if(art != null) {
            source.resolveUri(art, holder);
        }
    }

    @Override
    public synchronized boolean isMissingMetadata() {
        return missingMetadata;
    }

    @Override
    public synchronized void setMissingMetadata(boolean visible) {
        missingMetadata = visible;
    }

    /**
     * Null node gives null. Without preferLarge it tries getArtSmallUri() then getArtLargeUri(). With
     * preferLarge the order is reversed. Returns null only when both are null.
     */
    public static UriEntry selectArt(MediaNode self, boolean preferLarge) {
        if (self == null) return null;

        if (!preferLarge) {
            UriEntry cursor = self.getArtSmallUri();
            if (cursor == null) cursor = self.getArtLargeUri();
            return cursor;
        }

        UriEntry cursor = self.getArtLargeUri();
        if (cursor == null) cursor = self.getArtSmallUri();
        return cursor;
    }

    /**
     * Best effort to display as much information as possible.
     */
    public static String formatDetails(MediaNode self) {
        // Requires self and its parent to be non-null. Missing art prints as "null".
        return "DeviceId: " + self.getDeviceId().toString() + ", " +
               "InternalId: " + self.getInternalId() + "\n" +
               "ParentPath: " + self.getParentPath() + ", " +
               "UniqueId: " + self.getUniqueId() + ", " +
               "EntityType: " + self.getEntityType() + "\n" +
               "Title: " + self.getTitle() + ", " +
               "Subtitle: " + self.getLabel() + ", " +
               "Composer: " + self.getKey() + "\n" +
               "ArtSmallUri: " + (self.getArtSmallUri() == null ? "null" : self.getArtSmallUri().toString()) + ", " +
               "ArtRemoteSmallUri: " + (self.getArtRemoteSmallUri() == null ? "null" : self.getArtRemoteSmallUri().toString()) + "\n" +
               "ArtLargeUri: " + (self.getArtLargeUri() == null ? "null" : self.getArtLargeUri().toString()) + "\n" +
               "MissingMetadata: " + self.isMissingMetadata() + "\n";
    }
}
