/*
 * Presents a UPnP music album container as an entry that also fills the search-summary fields,
 * with genre as title, normalized date as detail and child count as result count. The label
 * prefers the album creator and falls back to the first artist.
 */
package com.evdelin.upnp.medialibrary.items;

import android.text.TextUtils;

import com.evdelin.media.model.DeviceId;
import com.evdelin.media.model.MediaLibraryPath;
import com.evdelin.media.model.SearchSummary;
import com.evdelin.upnp.medialibrary.UpnpMediaLibrary.ContainerRefs;

import java.util.Locale;

import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.container.MusicAlbum;

public class AlbumEntry extends ContainerEntry
        implements SearchSummary {

    public AlbumEntry(DeviceId parent, MusicAlbum item,
                         MediaLibraryPath path, ContainerRefs uriResolver) {
        super(parent, item, path, 2, uriResolver);
    }

    @Override
    public String getLabel() {
        Container item = getContainer();
        String label = item.getCreator();
        String trimmedLabel = label != null ? label.trim() : null;
        // A creator that is null, blank after trimming, or "unknown" in any case is replaced. For
        // example, " Unknown " triggers the fallback, while " Band " is returned untrimmed.
        if (trimmedLabel == null || TextUtils.isEmpty(trimmedLabel) || TextUtils.equals(trimmedLabel.toLowerCase(Locale.US), "unknown")) {
            if (item instanceof MusicAlbum && ((MusicAlbum) item).getFirstArtist() != null) {
                label = ((MusicAlbum) item).getFirstArtist().toString();
            } else {
                label = "";
            }
        }
        return label;
    }

    @Override
    public String getSummaryTitle() {
        return getAlbum().getFirstGenre();
    }

    @Override
    public String getSummaryDetail() {
        return getDateText();
    }

    @Override
    public short getResultCount() {
        Integer count = getAlbum().getChildCount();
        // A missing or negative child count becomes -1. Larger counts are narrowed to short, so
        // 40000 comes back as -25536.
        if (count == null || count < 0) {
            return -1;
        }
        return count.shortValue();
    }

    private MusicAlbum getAlbum() {
        return (MusicAlbum) getContainer();
    }

}
