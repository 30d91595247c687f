/*
 * Reads artists from the Android MediaStore external artists table, either all of them or those
 * whose name contains the given keywords, sorted by artist name in both cases. Each query hands
 * the inherited runQuery a row mapper. Its getColumnIndices finds the id and name columns while
 * the cursor is on its first row, and buildArtist turns each row into an expandable Playlist entry
 * keyed by the MediaStore id with the "ARTIST" label.
 */
package com.evdelin.fake;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.evdelin.FindHdException;
import com.evdelin.app.BaseApplication;
import com.evdelin.provider.CursorUtils;
import com.evdelin.cache.query.QuerySource.LoadResult;
import com.evdelin.browse.BrowseSource.QueryOptions;
import com.evdelin.media.model.ContainerEntry;
import com.evdelin.media.model.MediaNode;
import com.evdelin.media.model2.Playlist;
import com.evdelin.util.LabeledLong;
import com.evdelin.util2.Logger2;

/**
 * Access to artists.
 */
public class ArtistProvider extends MediaStorePositionLabels {
    private static final String logTag = "c";

    public LoadResult getAllArtists2(MediaStoreProvider session, final int position, final int count,
            final boolean cancelled, final QueryOptions options) throws FindHdException {
        Logger2.verbose(logTag, "getAllArtists()");
        Uri uri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
        // Sort order is fixed to the artist name; the options go to runQuery but do not choose the
        // sort columns here.
        final SortOrder sortOrder = new SortOrder(new String[]{MediaStore.Audio.Artists.ARTIST});
        return runQuery(session, uri, null, null, null,
                sortOrder, position, count, cancelled, options, new RowMapper() {
                    @Override
                    public MediaNode readRow(MediaStoreProvider session, Cursor cursor,
                            Object colIndexes) throws FindHdException {
                        return buildArtist(session, cursor, (ArtistColumns) colIndexes);
                    }

                    @Override
                    public Object readColumnIndexes(Cursor cursor) {
                        // The returned ArtistColumns comes back to readRow as colIndexes and is
                        // cast there, so both methods must use the same type.
                        return getColumnIndices(cursor);
                    }
                });
    }

    /**
     * Matches artist names containing the keywords; "bea" becomes "%bea%" for the single LIKE
     * placeholder.
     */
    public LoadResult searchArtists(MediaStoreProvider session, String keywords, final int position,
            final int count, final boolean cancelled, final QueryOptions options)
            throws FindHdException {
        final Uri uri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
        final SortOrder sortOrder = new SortOrder(new String[]{MediaStore.Audio.Artists.ARTIST});
        String pattern = '%' + keywords + '%';
        String whereClause = MediaStore.Audio.Artists.ARTIST + " like ?";
        return runQuery(session, uri, null, whereClause, new String[]{pattern},
                sortOrder, position, count, cancelled, options,
                new RowMapper() {
                    @Override
                    public MediaNode readRow(MediaStoreProvider session, Cursor cursor,
                                             Object colIndexes) throws FindHdException {
                        return buildArtist(session, cursor, (ArtistColumns) colIndexes);
                    }

                    @Override
                    public Object readColumnIndexes(Cursor cursor) {
                        return getColumnIndices(cursor);
                    }
                });
    }

    /**
     * Expects the cursor on its first row. getColumnIndex gives -1 for any column the cursor
     * lacks.
     */
    private ArtistColumns getColumnIndices(Cursor cursor) {
        boolean pointingAtFirstRow = cursor.isFirst();
        BaseApplication.assertCondition(pointingAtFirstRow);

        ArtistColumns colIndexes = new ArtistColumns();
        colIndexes.idIndex = cursor.getColumnIndex(MediaStore.Audio.Artists._ID);
        colIndexes.artistIndex = cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST);
        return colIndexes;
    }

    /**
     * A missing id defaults to 0 and a missing name to "???". The entry is marked expandable so
     * the artist can be opened when browsing.
     */
    private ContainerEntry buildArtist(
            MediaStoreProvider session, Cursor cursor, ArtistColumns colIndexes) {

        Long mediaId = CursorUtils.getLongOrDefault(cursor, colIndexes.idIndex, 0L);
        String title = CursorUtils.getStringOrDefault(cursor, colIndexes.artistIndex, "???");

        final Playlist artist = new Playlist(session.getSource(), new LabeledLong("ARTIST", mediaId).serialize(), title);
        artist.setExpandable(true);

        return artist;
    }

    /**
     * Column positions resolved for one cursor and cast back from Object in readRow.
     */
    private static class ArtistColumns {
        int idIndex;
        int artistIndex;
    }
}
