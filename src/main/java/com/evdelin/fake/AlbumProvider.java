/*
 * Reads albums from the Android MediaStore external audio albums table and turns each cursor row
 * into an expandable browse entry. Each list or search method builds a sort order and hands the
 * inherited runQuery a row mapper. The mapper gets column positions from getColumnIndices, which
 * expects the cursor on its first row, and converts rows with buildAlbum using those positions. A
 * two-pass path first gets album entries from the session's music provider, then reloads them by
 * id through getAlbumsByTitles, which restores the requested id order with sortByKeys. Single
 * albums can also be fetched directly by id.
 */
package com.evdelin.fake;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.evdelin.FindHdException;
import com.evdelin.app.BaseApplication;
import com.evdelin.provider.CursorUtils;
import com.evdelin.cache.query.QuerySource.LoadResult;
import com.evdelin.cache.window.Row;
import com.evdelin.cache.window.SparseStrings;
import com.evdelin.http.UriEntry;
import com.evdelin.browse.BrowseSource;
import com.evdelin.browse.BrowseSource.QueryOptions;
import com.evdelin.media.model.ContainerEntry;
import com.evdelin.media.model.MediaNode;
import com.evdelin.media.model2.Track;
import com.evdelin.util.LabeledLong;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Access to albums and album art.
 */
public class AlbumProvider extends MediaStorePositionLabels {
    private static final String logTag = "b";
    /**
     * Evaluated once when the class loads; it gates the row-count assertion in getAlbumsByTitles.
     */
    private static final boolean debugChecks = BaseApplication.isDebugBuild();

    /**
     * Lists every album on external storage, paged by position and count, in the order that
     * createSortOrder picks from the options' query key.
     */
    public LoadResult getAllAlbums2(
            final MediaStoreProvider session, final int position, final int count, final boolean cancelled, final QueryOptions options)
            throws FindHdException {
        Logger2.verbose(logTag, "getAllAlbums()");
        final Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        final SortOrder sortOrder = createSortOrder(options, false);
        // Whatever readColumnIndexes returns is handed back to readRow as colIndexes, so both
        // methods must agree on AlbumColumns or the cast fails.
        return runQuery(session, uri, null, null, null, sortOrder, position, count,
                cancelled, options, new RowMapper() {
                    @Override
                    public MediaNode readRow(MediaStoreProvider session, Cursor cursor,
                                             Object colIndexes) throws FindHdException {
                        return buildAlbum(session, cursor, (AlbumColumns) colIndexes);
                    }

                    @Override
                    public Object readColumnIndexes(Cursor cursor) {
                        return getColumnIndices(cursor);
                    }
                });
    }

    public LoadResult getAlbumsByArtist(
            final MediaStoreProvider session,
            final long artistId, final int position, final int count, final boolean cancelled,
            final QueryOptions options) throws SecurityException, FindHdException {

        final String volumeName = "external";
        // Uses the MediaStore content URI for one artist's albums on the external volume, so no
        // selection clause is needed.
        final Uri artistAlbumsUri = MediaStore.Audio.Artists.Albums.getContentUri(volumeName, artistId);
        final SortOrder sortOrder = createSortOrder(options, true);
        return runQuery(session, artistAlbumsUri, null, null, null, sortOrder, position, 500, cancelled,
                options, new RowMapper() {
                    @Override
                    public MediaNode readRow(MediaStoreProvider session, Cursor cursor,
                                             Object colIndexes) throws FindHdException {
                        return buildAlbum(session, cursor, (AlbumColumns) colIndexes);
                    }

                    @Override
                    public Object readColumnIndexes(Cursor cursor) {
                        return getColumnIndices(cursor);
                    }
                });
    }

    /**
     * Finds albums whose album or artist column contains the keywords anywhere; for keywords
     * "rock" the pattern becomes "%rock%" and is bound to both placeholders.
     */
    public LoadResult searchAlbums(
            final MediaStoreProvider session, String keywords, final int position, final int count,
            final boolean cancelled, final QueryOptions options) throws FindHdException {
        final Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        final SortOrder sortOrder = createSortOrder(options, false);
        String pattern = '%' + keywords + '%';
        String whereClause = MediaStore.Audio.Albums.ALBUM + " like ? OR "
                + MediaStore.Audio.Artists.ARTIST + " like ?";
        return runQuery(session, uri, null, whereClause, new String[]{pattern, pattern},
                sortOrder, position, count, cancelled, options,
                new RowMapper() {
                    @Override
                    public MediaNode readRow(MediaStoreProvider session, Cursor cursor,
                                             Object colIndexes) throws FindHdException {
                        return buildAlbum(session, cursor, (AlbumColumns) colIndexes);
                    }

                    @Override
                    public Object readColumnIndexes(Cursor cursor) {
                        return getColumnIndices(cursor);
                    }
                });
    }

    /**
     * Works in two passes: fetch the genre's album ids through the music provider, then load album
     * rows for the titles taken from those results.
     */
    public LoadResult getAlbumsForArtistTitles(
            MediaStoreProvider session, long artistId, int position, int count, boolean cancelled,
            QueryOptions options) throws FindHdException {
        // Query the albums for this artist
        LoadResult titlesResult = session.musicProvider.getAlbumsForGenre(session, artistId, position, count, cancelled, options);
        // A failed first pass is returned unchanged, so the second query never runs.
        if (titlesResult.isFailed()) {
            return titlesResult;
        }

        // Query the full album items themselves
        Row[] rows = titlesResult.getRows();
        // Each row's first object is a MediaNode whose internal id becomes one key for the second
        // query; the list order fixes the final order of the result.
        List<String> list = new ArrayList<>(rows.length);
        for (Row row : rows) {
            MediaNode album = (MediaNode) row.getObject(0);
            list.add(album.getInternalId());
        }
        // The first pass's count goes in as the position argument, and its strings are attached to
        // the new result.
        return getAlbumsByTitles(session, list, titlesResult.getCount(), titlesResult.getStrings());
    }

    /**
     * Returns the album with the given MediaStore id, or null when the resolver gives no cursor or
     * no row matches. A SecurityException from the query is rethrown wrapped in FindHdException.
     */
    ContainerEntry getAlbumById(MediaStoreProvider session, long albumId) throws FindHdException {
        try {
            final Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
            Cursor cursor = session.getContext().getContentResolver().query(uri, null,
                    MediaStore.Audio.Albums._ID + "=?", new String[]{String.valueOf(albumId)}, null);
            if (cursor == null) {
                return null;
            }

            // The cursor is closed on both the found and the not-found path before returning.
            if (cursor.moveToFirst()) {
                AlbumColumns colIndexes = getColumnIndices(cursor);
                ContainerEntry album = buildAlbum(session, cursor, colIndexes);
                cursor.close();
                return album;
            }

            cursor.close();
            return null;
        }
        catch (SecurityException e) {
            throw new FindHdException(e);
        }
    }

    /**
     * Given a list of album ids, return the collection of full album items themselves,
     * in the order of the list.
     */
    LoadResult getAlbumsByTitles(
            MediaStoreProvider session, List<String> titles, int position, SparseStrings strings)
            throws FindHdException {
        final Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        String[] titlesArray = titles.toArray(new String[titles.size()]);

        // Builds one placeholder per key, so each key is bound as a separate argument; three keys
        // give "_ID IN (?, ?, ?)".
        String whereClause = MediaStore.Audio.Albums._ID + " IN ("
                + org.apache.commons.lang3.StringUtils.repeat("?", ", ", titlesArray.length) + ")";

        // Passes no sort order, offset 0 and a count equal to the number of keys, so all matching
        // rows come back in one load; their order is restored afterwards by sortByKeys.
        LoadResult loadResult = runQuery(session, uri, null, whereClause, titlesArray,
                null, 0, titlesArray.length, false, null,
                new RowMapper() {
                    @Override
                    public MediaNode readRow(MediaStoreProvider session, Cursor cursor,
                                             Object colIndexes) throws FindHdException {
                        return buildAlbum(session, cursor, (AlbumColumns) colIndexes);
                    }

                    @Override
                    public Object readColumnIndexes(Cursor cursor) {
                        return getColumnIndices(cursor);
                    }
                });

        if (loadResult.isFailed()) {
            return loadResult;
        }
        // In debug builds, a row count that differs from the key count asserts. Duplicate keys
        // cause this, because IN returns each matching row only once.
        if (debugChecks && loadResult.getRows().length != titlesArray.length) {
            BaseApplication.assertFail();
        }

        loadResult = sortByKeys(loadResult, titlesArray, "ALBUM", position);

        // Strings are attached only to a successful result; a failed one is returned as sortByKeys
        // produced it.
        if (!loadResult.isFailed()) {
            loadResult.setStrings(strings);
        }
        return loadResult;
    }

    /**
     * Reorders rows to follow keys. Rows are indexed by internal id, then each key is looked up as
     * keyPrefix, a colon and the key, e.g. "ALBUM:42" for key "42". Keys with no matching row are
     * skipped, so the list can be shorter than keys, and a key listed twice adds the same entry
     * twice. The list is wrapped by BrowseSource.combineItemList at the given position.
     */
    private LoadResult sortByKeys(
            LoadResult loadResult, String[] keys, String keyPrefix, int position) {

        // Copy the rows into a map
        HashMap<String, MediaNode> hashMap = new HashMap<>(keys.length);
        for (Row row : loadResult.getRows()) {
            MediaNode entry = (MediaNode) row.getObject(0);
            // A later row with the same internal id replaces an earlier one in the map.
            hashMap.put(entry.getInternalId(), entry);
        }

        // Sort the Rows into the expected order
        List<MediaNode> sortedList = new ArrayList<>(keys.length);
        for (String key : keys) {
            MediaNode entry = hashMap.get(keyPrefix + ":" + key);
            if (entry != null) {
                sortedList.add(entry);
            }
        }

        return BrowseSource.combineItemList(position, sortedList);
    }

    /**
     * Maps options.query to sort columns. "title" gives album then artist, "artist,year" gives
     * artist, first year, album, and "artist" gives artist then album. Null options, a null query
     * or any other value fall back to album then artist.
     */
    private SortOrder createSortOrder(QueryOptions options, boolean forArtist) {
        String[] columns;
        String query = options == null ? null : options.query;
        if (query == null) {
            columns = null;
        }
        else {
            switch (query) {
                case "title":
                    columns = new String[]{MediaStore.Audio.Albums.ALBUM,
                            MediaStore.Audio.Albums.ARTIST};
                    break;
                case "artist,year":
                    columns = new String[]{MediaStore.Audio.Albums.ARTIST,
                            MediaStore.Audio.Albums.FIRST_YEAR,
                            MediaStore.Audio.Albums.ALBUM};
                    break;
                case "artist":
                    columns = new String[]{MediaStore.Audio.Albums.ARTIST,
                            MediaStore.Audio.Albums.ALBUM};
                    break;
                default:
                    columns = null;
            }
        }
        if (columns == null) {
            columns = new String[]{MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST};
        }

        return new SortOrder(columns);
    }


    /**
     * Android's getColumnIndex returns -1 for a column the cursor lacks. The assertion requires
     * the cursor to be on its first row, which is where the row mapper is asked for indices.
     */
    private AlbumColumns getColumnIndices(Cursor cursor) {
        boolean pointingAtFirstRow = cursor.isFirst();
        BaseApplication.assertCondition(pointingAtFirstRow);

        AlbumColumns colIndexes = new AlbumColumns();
        colIndexes.idIndex = cursor.getColumnIndex(MediaStore.Audio.Albums._ID);
        colIndexes.albumIndex = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM);
        colIndexes.albumArtIndex = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART);
        colIndexes.artistIndex = cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ARTIST);
        colIndexes.numSongsIndex = cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.NUMBER_OF_SONGS);
        colIndexes.minYearIndex = cursor.getColumnIndex(MediaStore.Audio.Albums.FIRST_YEAR);
        return colIndexes;
    }

    /**
     * Converts the current cursor row into a Track whose id is the album's MediaStore id
     * serialized with the "ALBUM" label; a missing id becomes 0 and a missing title "???". The
     * artist name becomes the subtitle.
     */
    private ContainerEntry buildAlbum(
            MediaStoreProvider session, Cursor cursor, AlbumColumns colIndexes) {

        Long mediaId = CursorUtils.getLongOrDefault(cursor, colIndexes.idIndex, 0L);
        String albumTitle = CursorUtils.getStringOrDefault(cursor, colIndexes.albumIndex, "???");

        Track album = new Track(session.getSource(), new LabeledLong("ALBUM", mediaId).serialize(), albumTitle);
        album.setSubtitle(CursorUtils.readString(cursor, colIndexes.artistIndex, null));

        album.setExpandable(true);

        // Album art
        String albumArtPath = CursorUtils.readString(cursor, colIndexes.albumArtIndex, null);
        // Art is set only when the path is non-empty. The local file Uri serves as both small and
        // large art, and a separate Uri from buildMspUri is stored as the remote small art.
        if (!TextUtils.isEmpty(albumArtPath)) {
            Uri albumArtUri = Uri.fromFile(new File(albumArtPath));
            if (albumArtUri != null) {
                UriEntry artEntry = new UriEntry(albumArtUri, true);
                album.setArtSmallUri(artEntry);
                album.setArtLargeUri(artEntry);
            }

            Uri artUri = buildMspUri("ALBUM", mediaId, MediaStore.Audio.Albums.ALBUM_ART, albumArtPath);
            if (artUri != null) {
                UriEntry artEntry = new UriEntry(artUri, false);
                album.setArtRemoteSmallUri(artEntry);
            }
        }

        // Track number holds the number of tracks (songs) in the album
        Integer numTracks = CursorUtils.getIntegerOrDefault(cursor, colIndexes.numSongsIndex, -1);
        if (numTracks != null) {
            album.setTrackNumber(numTracks.shortValue());
        }

        // The album field shows the earliest year, if it is plausible
        Integer minYear = CursorUtils.getIntegerOrDefault(cursor, colIndexes.minYearIndex, 0);
        // Keeps only years 1 through 9998. For example, 1987 sets the album field to "1987", while
        // 0, the default for a missing value, leaves it unset.
        if (minYear > 0 && minYear < 9999) {
            album.setAlbum(minYear + "");
        }

        return album;
    }

    /**
     * Column positions for one cursor, filled by getColumnIndices and reused by buildAlbum for
     * rows of that cursor.
     */
    private static class AlbumColumns {
        int idIndex;
        int albumIndex;
        int artistIndex;
        int albumArtIndex;
        int numSongsIndex;
        int minYearIndex;
    }
}
