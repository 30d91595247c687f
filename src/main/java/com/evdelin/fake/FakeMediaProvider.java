/*
 * Serves fixed, generated media entries in place of a real media store, choosing what to return
 * from the text before the first colon of a container's internal id. The root yields two
 * expandable containers, for artists and albums. Album, artist and track lookups each build a
 * single item whose id takes the next value of a static counter. toBrowseResult wraps that item
 * into one-column rows for LoadResult. All three search methods return error results whatever the
 * input.
 */
package com.evdelin.fake;

import android.content.Context;

import com.evdelin.app.radio.R;
import com.evdelin.media.model.AudioEntry;
import com.evdelin.media.model.ContainerEntry;
import com.evdelin.media.model.MediaNode;
import com.evdelin.media.model.SearchContainer;
import com.evdelin.media.model.SearchSummary;
import com.evdelin.media.model2.AudioEntryImpl;
import com.evdelin.media.model2.ContainerEntryImpl;
import com.evdelin.media.model2.Playlist;
import com.evdelin.media.model2.Track;
import com.evdelin.cache.query.QuerySource.LoadResult;
import com.evdelin.cache.window.Row;
import com.evdelin.util.LabeledLong;

import java.util.ArrayList;
import java.util.List;

public class FakeMediaProvider extends MediaStoreProvider {
    /**
     * Shared by every instance: each fake item takes the current value and then increments it, so
     * ids keep rising across calls and instances (first album 1, next 2, and so on).
     */
    private static long albumCounter = 1, artistCounter = 1, mediaCounter = 1;


    public FakeMediaProvider(Context context) {
        super(context);
    }

    @Override
    protected LoadResult getRootContainers(QueryOptions options) {
        // browse later reads these ids back and dispatches on the text before their first colon.
        final ContainerEntryImpl albums = new ContainerEntryImpl(getSource(), allAlbumsContainer.serialize(), 3, "Albums");
        albums.setExpandable(true);
        final ContainerEntryImpl artists= new ContainerEntryImpl(getSource(), allArtistsContainer.serialize(), 5, "Artists");
        artists.setExpandable(true);
        // Artists are listed before albums.
        return combineItems(new MediaNode[]{artists, albums});
    }

    @Override
    public LoadResult browse(ContainerEntry parent, int offset, int limit, boolean refresh, QueryOptions options) {
        final String containerId = parent.getInternalId();

        // The limit of 2 keeps later colons in the second part, so "ALBUM:7:x" splits into "ALBUM"
        // and "7:x". An id with no colon gives length 1 and is rejected below.
        final String[] kvp = containerId.split(":", 2);
        if (kvp.length != 2) {
            return new LoadResult("Invalid containerId=" + parent);
        }

        final String containerType = kvp[0];
        // Any exception while building items becomes an error result carrying the exception text
        // instead of propagating.
        try {
            switch (containerType) {
                case "ROOT":
                    return getRootContainers(options);

                case "ALLALBUMS":
                    return getAlbumResults();

                case "ALLARTISTS":
                    return getArtistResults();

                case "ALLMUSIC":
                case "ALBUM":
                    return getTrackResults();

                // An artist's children are one fresh fake album, just like the all-albums list,
                // but with a new counter id.
                case "ARTIST":
                    return getAlbumResults();
            }
        }
        catch (Exception e) {
            return new LoadResult("Exception in getServerContainerChildrenQueryResults: " + e.toString());
        }

        // Reached when the prefix matches no case, for example "GENRE:1".
        return new LoadResult("Invalid entityType=" + containerType);
    }

    @Override
    protected LoadResult browseInternal(ContainerEntry parent, int offset, int limit, boolean refresh, QueryOptions options) {
        final String containerId = parent.getInternalId();

        final String[] kvp = containerId.split(":", 2);
        if (kvp.length != 2) {
            return new LoadResult("Invalid containerId=" + parent);
        }

        final String containerType = kvp[0];
        try {
            // Listed or not, every type yields one fake track, so the case list does not change
            // the result.
            switch (containerType) {
                case "ROOT":
                case "ALLMUSIC":
                case "ALLALBUMS":
                case "ALLGENRES":
                case "ALLARTISTS":
                case "ALBUM":
                case "ARTIST":
                    return getTrackResults();
            }

            return getTrackResults();
        } catch (Exception e) {
            // Failures map to the permission-denied string resource rather than the exception
            // text.
            return new LoadResult(R.string.zmp_permission_denied_media_store_provider);
        }
    }

    @Override
    public LoadResult searchItems(String queryText, int offset, int limit, boolean refresh, QueryOptions options) {
        return new LoadResult("searchTracksQueryResults: Not implemented in fake provider");
    }

    @Override
    public LoadResult searchInternal(String queryText, int offset, int limit, boolean refresh, QueryOptions options) {
        return new LoadResult("searchAlbumsQueryResults: Not implemented in fake provider");
    }

    @Override
    public LoadResult searchSuggestions(String suggestionText, int offset, int limit, boolean refresh, QueryOptions options) {
        return new LoadResult("searchArtistsQueryResults: Not implemented in fake provider");
    }

    /**
     * Each call builds a fresh one-item list, so offset and limit are ignored and a page always
     * holds exactly one entry.
     */
    public LoadResult getAlbumResults() {
        final List<SearchSummary> browseSummaryList = new ArrayList<>();
        browseSummaryList.add(createFakeAlbum());
        return toBrowseResult(browseSummaryList);
    }

    public LoadResult getArtistResults() {
        final List<SearchContainer> browseSummaryList = new ArrayList<>();
        browseSummaryList.add(createFakeArtist());
        return toBrowseResult(browseSummaryList);
    }

    public LoadResult getTrackResults() {
        final List<AudioEntry> browseSummaryList = new ArrayList<>();
        browseSummaryList.add(createFakeTrack());
        return toBrowseResult(browseSummaryList);
    }

    /**
     * The album is built as a Track and returned as a SearchSummary. Its id pairs the label ALBUM
     * with the next album counter value.
     */
    public SearchSummary createFakeAlbum() {
        final Track track = new Track(getSource(), new LabeledLong("ALBUM", albumCounter++).serialize(), "Dark Side of the Moon");
        track.setSubtitle("Pink Floyd");
        track.setTrackNumber((short) 10);
        track.setArtist("Classical Symphonies and Concertos");
        return track;
    }

    public SearchContainer createFakeArtist() {
        final Playlist prime = new Playlist(getSource(), new LabeledLong("ARTIST", artistCounter++).serialize(), "Pink Floyd");
        prime.setExpandable(true);
        return prime;
    }

    public AudioEntry createFakeTrack() {
        // The label MEDIA plus the media counter gives each fake track its own id. The metadata
        // below is fixed text and fixed numbers.
        final AudioEntryImpl audio = new AudioEntryImpl(getSource(), new LabeledLong("MEDIA", mediaCounter++).serialize(), "Speak to Me / Breathe");
        audio.setAlbum("Dark Side of the Moon");
        audio.setSubtitle("Pink Floyd");
        audio.setMediaClass("Classical Symphonies and Concertos");
        audio.setCreator("1973");
        audio.setSizeBytes(100L);
        audio.setSizeText("1:40");
        audio.setModifiedTime(1L);
        return audio;
    }

    /**
     * Each item goes into column 0 of a one-column Row, keeping list order. The count passed to
     * LoadResult equals the row count, so an empty list gives no rows and a count of 0.
     */
    private <T> LoadResult toBrowseResult(List<T> list) {
        final int length = list.size();
        Row[] rows = new Row[length];
        for (int i = 0; i < length; ++i) {
            final T item = list.get(i);
            final Row row = new Row(1);
            row.setValue(0, item);
            rows[i] = row;
        }

        return new LoadResult(rows, length);
    }
}
