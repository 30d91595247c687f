/*
 * Contract for a node that carries playable resources: the full resource list, a selected Track,
 * metadata names and a ResolveStatus recording the outcome of choosing a playable resource.
 */
package com.evdelin.media.model;

import java.util.concurrent.CopyOnWriteArrayList;

public interface MediaItem extends MediaNode {
    CopyOnWriteArrayList<MediaResource> getMediaResources();

    String getArtistName();

    String getAlbumName();

    String getGenreName();

    String getReleaseDate();

    /**
     * Outcome of picking a playable resource, stored through setResolveStatus or updateResource.
     */
    enum ResolveStatus {
        NONE,
        OK,
        NO_PLAYABLE_FORMAT_FOUND,
        RESOURCE_SELECTION_ERROR;
    }

    Track getSelectedResource();

    CopyOnWriteArrayList<Track> getResources();

    void setPlaybackKey(String playbackKey);

    ResolveStatus getResolveStatus();

    void updateResource(Track updatedTrack, ResolveStatus status, String playbackUrl, String identifyString);

    void setResolveStatus(ResolveStatus resolveStatus, String submittingTaskName);
}
