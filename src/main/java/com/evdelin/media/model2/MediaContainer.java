/*
 * Extends a media entry with a selected track, a list of child tracks, a lazily created list of
 * media resources, and resolve status fields. updateResource() and setResolveStatus() write the
 * status fields, which several getters return under other names. applyUpdate() walks the entry's
 * art, then each child track, then each media resource, passing the same browse source and holder
 * to every step.
 */
package com.evdelin.media.model2;

import com.evdelin.browse.BrowseSource;
import com.evdelin.media.model.DeviceId;
import com.evdelin.media.model.MediaItem;
import com.evdelin.util2.Holders;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Media entry holding tracks and media resources.
 */
public class MediaContainer extends MediaEntry implements MediaItem {
    private volatile ResolveStatus status = ResolveStatus.NONE;
    private volatile com.evdelin.media.model.Track primary;
    /**
     * Written from the errorMessage argument of updateResource() and setResolveStatus(), and
     * returned by getReleaseDate().
     */
    private volatile String contentId;
    /**
     * Written from the cookie argument of updateResource() and returned by getGenreName().
     */
    private volatile String contentUrl;
    /**
     * Written by setPlaybackKey() and returned by getArtistName().
     */
    private volatile String path;
    /**
     * Returned by getResources() and read by findPrimaryName() as the fallback when no track is
     * selected. It stays null until setChildren() is called.
     */
    private volatile CopyOnWriteArrayList<com.evdelin.media.model.Track> children;
    /**
     * Created on first call to getMediaResources(). applyUpdate() reads the field directly, so
     * resources are skipped until that getter has run once.
     */
    private volatile CopyOnWriteArrayList<com.evdelin.media.model.MediaResource> tracks;

    public MediaContainer(DeviceId deviceId, String internalId, int entityType, String title) {
        super(deviceId, internalId, entityType, title);
    }

    @Override
    public String getArtistName() {
        return path;
    }

    @Override
    public void setPlaybackKey(String url) {
        this.path = url;
    }

    @Override
    public String getAlbumName() {
        return findPrimaryName(this);
    }

    @Override
    public CopyOnWriteArrayList<com.evdelin.media.model.Track> getResources() {
        return children;
    }

    public void setChildren(CopyOnWriteArrayList<com.evdelin.media.model.Track> children) {
        this.children = children;
    }

    @Override
    public com.evdelin.media.model.Track getSelectedResource() {
        return primary;
    }

    @Override
    public void updateResource(com.evdelin.media.model.Track resource, ResolveStatus status, String errorMessage, String cookie) {
        // Each of these four writes is a separate volatile store, not one atomic update.
        primary = resource;
        this.status = status;
        this.contentId = errorMessage;
        contentUrl = cookie;
    }

    @Override
    public String getGenreName() {
        return contentUrl;
    }

    @Override
    public String getReleaseDate() {
        return contentId;
    }

    @Override
    public ResolveStatus getResolveStatus() {
        return status;
    }

    @Override
    public void setResolveStatus(ResolveStatus status, String errorMessage) {
        this.status = status;
        contentId = errorMessage;
    }

    @Override
    public synchronized CopyOnWriteArrayList<com.evdelin.media.model.MediaResource> getMediaResources() {
        // The method lock keeps two first callers from each creating a list and one losing its
        // additions.
        if(tracks == null) {
            tracks = new CopyOnWriteArrayList<>();
        }
        return tracks;
    }

    /**
     * Uses the selected track's description if one is set, otherwise the first entry of
     * getResources(), otherwise "". For example, no selection and resources [a, b] give a's
     * description, while a null or empty list gives "".
     */
    public static String findPrimaryName(MediaItem item) {
        String rts = "";
        com.evdelin.media.model.Track track = item.getSelectedResource();
        if (track != null) {
            rts = track.getDescription();
        } else {
            List<com.evdelin.media.model.Track> resources = item.getResources();
            if (resources != null && resources.size() > 0) {
                track = resources.get(0);
                rts = track.getDescription();
            }
        }
        return rts;
    }


    @Override
    public void applyUpdate(BrowseSource source, Holders.ObjectHolder holder) {
        super.applyUpdate(source, holder);
        // Copies the volatile fields to locals so a concurrent setChildren() cannot swap the list
        // mid-loop; iterating a CopyOnWriteArrayList walks a fixed snapshot.
        CopyOnWriteArrayList<com.evdelin.media.model.Track> tracks = children;
        if (tracks != null) {
            for (com.evdelin.media.model.Track track : tracks) {
                track.applyUpdate(source, holder);
            }
        }
        CopyOnWriteArrayList<com.evdelin.media.model.MediaResource> mediaResources = this.tracks;
        if (mediaResources != null) {
            for (com.evdelin.media.model.MediaResource mrs : mediaResources) {
                mrs.applyUpdate(source, holder);
            }
        }
    }
}
