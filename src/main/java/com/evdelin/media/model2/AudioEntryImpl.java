/*
 * Holds the metadata of one audio entry, with nearly every accessor synchronized on the instance
 * so fields can be read and written from different threads. Some values are derived: setSizeBytes
 * also refreshes the size text, and the genre text and the numeric sort key fill each other in
 * lazily on first read. The low two bits of stateFlags are managed apart from the rest.
 * describeSelection builds a multi-line debug report from any AudioEntry.
 */
package com.evdelin.media.model2;

import com.evdelin.genre.Genre;
import com.evdelin.media.model.AudioEntry;
import com.evdelin.media.model.DeviceId;
import com.evdelin.media.model.Track;
import com.evdelin.util2.TimeUtil;

import java.util.concurrent.CopyOnWriteArrayList;

public class AudioEntryImpl extends MediaContainer implements AudioEntry {

    /**
     * Selects the two low bits of stateFlags that setStateFlags and getStateFlags work on.
     */
    private static int stateMask = 0x03; // flags 0-1

    private String title2;
    private String album;
    private volatile long sizeBytes;
    private long modifiedTime;
    private String creator;
    private boolean explicit;
    private String description2;
    private String subtitle2;
    private String composer2;
    private int stateFlags;
    private long durationMs = -1;
    private int index = -1;
    private String sizeText;
    /**
     * -1 means not yet known, which makes getSortKey derive the value from mediaClass.
     */
    private int sortKey = -1;
    private String mediaClass;

    public AudioEntryImpl(DeviceId id, String internalId, String description) {
        super(id, internalId, 102, description);
    }

    @Override
    public synchronized String getTitle2() {
        return this.title2;
    }

    public synchronized void setTitle2(String title) {
        this.title2 = title;
    }

    @Override
    public synchronized String getAlbum() {
        return this.album;
    }

    public synchronized void setAlbum(String value) {
        this.album = value;
    }

    @Override
    public synchronized long getSizeBytes() {
        return this.sizeBytes;
    }

    /**
     * Also rebuilds sizeText from the new value with TimeUtil.formatDuration, so a setSizeText
     * call only sticks if it comes after this one.
     */
    @Override
    public synchronized void setSizeBytes(long value) {
        this.sizeBytes = value;
        this.sizeText = TimeUtil.formatDuration(this.sizeBytes);
    }

    @Override
    public synchronized String getSizeText() {
        return this.sizeText;
    }

    public synchronized void setSizeText(String value) {
        this.sizeText = value;
    }

    @Override
    public synchronized long getModifiedTime() {
        return this.modifiedTime;
    }

    public synchronized void setModifiedTime(long value) {
        this.modifiedTime = value;
    }

    @Override
    public synchronized String getCreator() {
        return this.creator;
    }

    public synchronized void setCreator(String creator) {
        this.creator = creator;
    }

    @Override
    public synchronized boolean isExplicit() {
        return this.explicit;
    }

    public synchronized void setExplicit(boolean value) {
        this.explicit = value;
    }

    @Override
    public synchronized long getDurationMs() {
        return durationMs;
    }

    @Override
    public synchronized void setDurationMs(long t) {
        durationMs = t;
    }

    @Override
    public synchronized int getIndex() {
        return this.index;
    }

    @Override
    public synchronized void setIndex(int value) {
        this.index = value;
    }

    @Override
    public synchronized String getDescription2() {
        return this.description2;
    }

    public synchronized void setDescription2(String value) {
        this.description2 = value;
    }

    @Override
    public synchronized String getComposer() {
        return composer2;
    }

    public synchronized void setComposer2(String value) {
        this.composer2 = value;
    }

    @Override
    public synchronized String getSubtitle() {
        return subtitle2;
    }

    public synchronized void setSubtitle2(String value) {
        this.subtitle2 = value;
    }

    /**
     * On first read while unset, this is looked up from sortKey via Genre.nameForCode, with ""
     * when no name matches; the result is cached, so a later setSortKey does not change it.
     */
    @Override
    public synchronized String getMediaClass() {
        // If set, just return the set mediaClass.
        if (mediaClass == null) {
            mediaClass = Genre.nameForCode(sortKey);
            if (mediaClass == null) {
                mediaClass = "";
            }
        }

        return mediaClass;
    }

    public synchronized void setMediaClass(String value) {
        this.mediaClass = value;
    }

    /**
     * Mirror of getMediaClass: while sortKey is -1 it is looked up from mediaClass with
     * Genre.codeForName, falling back to 99999, then cached. Calling this getter before
     * setMediaClass therefore fixes the key.
     */
    @Override
    public synchronized int getSortKey() {
        // If set, just return the set sortKey.
        if (sortKey == -1) {
            sortKey = Genre.codeForName(mediaClass);
            if (sortKey == -1) {
                sortKey = 99999;
            }
        }

        return sortKey;
    }

    public synchronized void setSortKey(int value) {
        this.sortKey = value;
    }

    /**
     * Replaces only the masked bits and keeps the rest. Example: stateFlags 0b1100 with stateValue
     * 0b0110 keeps 0b1100, adds 0b10 and ends as 0b1110.
     */
    public synchronized void setStateFlags(int stateValue) {
        // Clear state and add new state values.
        int currentFlags = stateFlags & ~stateMask;
        stateFlags = currentFlags | (stateValue & stateMask);
    }

    public synchronized int getStateFlags() {
        return stateFlags & stateMask;
    }

    /**
     * Overwrites all bits, including those outside the mask.
     */
    public synchronized void setRawStateFlags(int mediaState) {
        stateFlags = mediaState;
    }

    /**
     * Only entries on remote devices are affected; the value is cleared through the inherited
     * setComposer.
     */
    @Override
    public void clearFailedSelection() {
        if (getDeviceId().isRemote()) {
            setComposer(null);
        }
    }

    // ****************************************************************************************************************
    //
    // **     Debug Methods
    //
    // ****************************************************************************************************************

    public static synchronized String describeSelection(AudioEntry entry) {
        // Starts from the shared entry details, then lists the selected resource (or "null") and
        // each remaining resource, and ends with size, size text and modified time.
        StringBuilder sb = new StringBuilder(MediaEntry.formatDetails(entry));
        sb.append("Selected Media URL: ");

        Track selectedTrack = entry.getSelectedResource();
        if (selectedTrack != null) {
            sb.append(selectedTrack.getUriEntry().getUri().toString());
            sb.append("\n");
            sb.append("  ");
            sb.append(selectedTrack.getDebugInfo());
            sb.append("\n");
        } else {
            sb.append("null\n");
        }
        CopyOnWriteArrayList<Track> resources = entry.getResources();
        if (resources != null) {
            for (Track resource : resources) {
                // Identity comparison skips the selected resource so it is not printed twice.
                if (resource == selectedTrack) {
                    continue;
                }

                sb.append("Other Media URL: ");
                sb.append(resource.getUriEntry().getUri().toString());
                sb.append("\n");
                sb.append("    ");
                sb.append(resource.getDebugInfo());
                sb.append("\n");
            }
        }
        return sb.append("DSEC=").append(entry.getSizeBytes())
                .append(", DSTR=").append(entry.getSizeText())
                .append(", TN=").append(entry.getModifiedTime())
                .append("\n").toString();
    }
}
