/*
 * Adds artist, album and a track number to a container entry created with entity type 2, exposed
 * through getSummaryTitle(), getSummaryDetail() and getResultCount().
 */
package com.evdelin.media.model2;

import com.evdelin.media.model.DeviceId;
import com.evdelin.media.model.SearchSummary;

/**
 * A {@link ContainerEntryImpl} that is also a {@link SearchSummary}.
 */
public class Track extends ContainerEntryImpl implements SearchSummary {
    /**
     * Null until setArtist() is called, and getSummaryTitle() returns it unchanged.
     */
    private String artist;
    private String album;
    /**
     * Returned by getResultCount(), so a track reports -1 until setTrackNumber() is called.
     */
    private short trackNumber = -1;

    public Track(DeviceId deviceId, String internalId, String title) {
        super(deviceId, internalId, 2, title);
    }

    @Override
    public String getSummaryTitle() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    @Override
    public String getSummaryDetail() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    @Override
    public short getResultCount() {
        return trackNumber;
    }

    public void setTrackNumber(short trackNumber) {
        this.trackNumber = trackNumber;
    }
}
