/*
 * Base for media library entries built from a jupnp DIDL object, which subclasses supply through
 * getDidlObject. It keeps the device id and the two path parts taken from the MediaLibraryPath.
 * From the DIDL object it derives ids, title, art URIs, composers, description and date. Art URIs
 * are converted once and cached, while title, composers, description, class name and date are read
 * from the DIDL object on every call. refresh, applyUpdate and setMissingMetadata are left as
 * no-ops for subclasses to override.
 */
package com.evdelin.upnp.medialibrary.items;

import android.net.Uri;
import android.text.TextUtils;

import com.evdelin.http.UriEntry;
import com.evdelin.browse.BrowseSource;
import com.evdelin.media.model.DeviceId;
import com.evdelin.media.model.MediaLibraryPath;
import com.evdelin.media.model.MediaNode;
import com.evdelin.upnp.medialibrary.UpnpMediaLibrary;
import com.evdelin.upnp.medialibrary.UpnpMediaLibrary.ContainerRefs;
import com.evdelin.upnp.util.UpnpUtils;
import com.evdelin.util2.Holders;
import com.evdelin.util2.Strings;
import com.evdelin.util2.TimeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.PersonWithRole;

public abstract class BaseEntry implements MediaNode {

    private final DeviceId parent;
    private final String titleField;
    private final String creatorField;
    private MediaLibraryPath metadata;
    private UriEntry[] resources;
    int typeCode;
    private ContainerRefs uriResolver;
    private String description;

    /**
     * @param parent remote device id
     */
    public BaseEntry(DeviceId parent, MediaLibraryPath path, int typeCode,
                     ContainerRefs uriResolver) {
        this.parent = parent;
        // The parent name may be null; buildMediaLibraryPath then builds a one-part path.
        this.titleField = path.getParentName();
        this.creatorField = path.getName();
        this.typeCode = typeCode;
        this.uriResolver = uriResolver;
    }

    @Override
    public DeviceId getDeviceId() {
        return parent;
    }

    @Override
    public String getInternalId() {
        return creatorField;
    }

    @Override
    public String getParentPath() {
        return titleField;
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public String getUniqueId() {
        // Joins device and name: a device id printing as "d1" with name "42" gives "d1:S:42".
        return parent.toString() + ":S:" + creatorField;
    }

    @Override
    public int getEntityType() {
        return typeCode;
    }

    public ContainerRefs getUriResolver() {
        return uriResolver;
    }

    @Override
    public String getTitle() {
        String uri = getDidlObject().getTitle();
        // A DIDL object without a title shows as "?".
        return uri == null ? "?" : uri;
    }

    @Override
    public UriEntry getArtSmallUri() {
        return uriAt(0);
    }

    @Override
    public UriEntry getArtRemoteSmallUri() {
        return getArtSmallUri();
    }

    @Override
    public UriEntry getArtLargeUri() {
        return uriAt(1);
    }

    /**
     * Converts all album art URIs on first use and reuses the array. Index 0 is the small art and
     * 1 the large, so getArtLargeUri needs at least two URIs or the array access throws.
     */
    private UriEntry uriAt(int index) {
        if (resources == null) {
            Uri[] uris = UpnpUtils.getAlbumArtUris(getDidlObject());
            resources = new UriEntry[uris.length];

            for (int i = 0; i < uris.length; i++) {
                resources[i] = UpnpMediaLibrary.createMediaItem(uris[i], getUriResolver());
            }
        }

        return resources[index];
    }

    @Override
    public String getKey() {

        List<PersonWithRole> composers = getComposers();

        // No composers gives null rather than an empty string.
        if (composers == null || composers.size() == 0) {
            return null;
        }

        return Strings.joinList(", ", composers);
    }

    @Override
    public String getDisplayName() {
        return getDidlObject().getFirstPropertyValue(DIDLObject.Property.DC.DESCRIPTION.class);
    }

    @Override
    public String getKind() {
        return "";
    }

    @Override
    public String getSortName() {
        // For example, a MusicTrack object gives "DIDL Cls: MusicTrack".
        return "DIDL Cls: " + simpleClassName(getDidlObject().getClass());
    }

    protected abstract DIDLObject getDidlObject();

    public MediaLibraryPath buildMediaLibraryPath() {
        if (titleField == null) {
            return new MediaLibraryPath(this.creatorField);
        } else {
            return new MediaLibraryPath(this.titleField, this.creatorField);
        }
    }

    public MediaLibraryPath getMetadata() {
        return metadata;
    }

    @Override
    public int getPosition() {
        return 0;
    }

    public void setMetadata(MediaLibraryPath metadata) {
        this.metadata = metadata;
    }

    @Override
    public void refresh() {
    }

    private String simpleClassName(Class<?> objClass) {
        String s = objClass.getName();

        // Keeps the text after the last dot, so a nested class keeps its Outer$Inner form; a name
        // with no dot is returned whole.
        return s.substring(s.lastIndexOf('.') + 1, s.length());
    }

    @SuppressWarnings("unchecked")
    public List<PersonWithRole> getAuthors() {
        return getDidlObject().getPropertyValues(DIDLObject.Property.UPNP.AUTHOR.class);
    }

    @SuppressWarnings("unchecked")
    public List<PersonWithRole> getArtists() {
        return getDidlObject().getPropertyValues(DIDLObject.Property.UPNP.ARTIST.class);
    }

    public List<PersonWithRole> filterByRole(List<PersonWithRole> sourceList, String role) {
        // Null input gives null, not an empty list, so callers must check.
        if (sourceList == null || role == null) return null;

        role = role.toLowerCase(Locale.US);
        List<PersonWithRole> filteredList = new ArrayList<>();
        for (PersonWithRole pwr : sourceList) {
            // Roles compare case-insensitively in the US locale, so "Composer" and "COMPOSER" both
            // match. People with no role are dropped.
            if (pwr.getRole() == null
                    || !TextUtils.equals(pwr.getRole().toLowerCase(Locale.US), role)) {
                continue;
            }

            filteredList.add(pwr);
        }
        return filteredList;
    }

    public List<PersonWithRole> getComposers() {
        // Authors tagged as composer take priority; artists are checked only when no author
        // qualifies. The result is null when the artist list is null.
        List<PersonWithRole> onlyComposers = filterByRole(getAuthors(), "composer");
        if (onlyComposers != null && onlyComposers.size() > 0) {
            return onlyComposers;
        }
        return filterByRole(getArtists(), "composer");

    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public boolean isMissingMetadata() {
        return false;
    }

    @Override
    public void setMissingMetadata(boolean isVisible) {
    }

    @Override
    public void applyUpdate(BrowseSource contentDirectory, Holders.ObjectHolder object) {
    }

    protected String getDateText() {
        // The normalized DC date feeds AlbumEntry's summary detail and AudioTrackItem's
        // getCreator.
        return TimeUtil.normalizeYear(getDidlObject().getFirstPropertyValue(DIDLObject.Property.DC.DATE.class));
    }
}
