/*
 * Contract for a playable audio item: descriptive text, size and duration, list position, genre
 * text with its numeric sort key, and setters for values filled in after creation.
 */
package com.evdelin.media.model;

public interface AudioEntry extends MediaItem {
    String getTitle2();

    String getAlbum();

    long getSizeBytes();

    String getSizeText();

    long getModifiedTime();

    String getCreator();

    boolean isExplicit();

    long getDurationMs();

    int getIndex();

    String getDescription2();

    String getMediaClass();

    String getComposer();

    String getSubtitle();

    void clearFailedSelection();

    int getSortKey();

    void setSizeBytes(long sizeBytes);

    void setDurationMs(long durationMs);

    void setIndex(int index);
}
