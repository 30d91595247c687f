/*
 * Lists every audio genre in the MediaStore as an expandable container, ordered by genre name.
 * getAllGenres2 hands the genres URI, sort order and paging arguments to the inherited runQuery
 * together with a row mapper. The mapper's readColumnIndexes builds the column-index object that
 * readRow expects, and each row becomes an entry labelled GENRE, which MediaStoreProvider
 * recognises on later browses and in getActions.
 */
package com.evdelin.fake;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.evdelin.FindHdException;
import com.evdelin.provider.CursorUtils;
import com.evdelin.cache.query.QuerySource.LoadResult;
import com.evdelin.browse.BrowseSource.QueryOptions;
import com.evdelin.media.model.MediaNode;
import com.evdelin.media.model2.ContainerEntryImpl;
import com.evdelin.util.LabeledLong;
import com.evdelin.util2.Logger2;

public class GenreProvider extends MediaStorePositionLabels {
    private static final String logTag = "f";
    private static final Uri genresUri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;

    public LoadResult getAllGenres2(MediaStoreProvider provider, int position, int length,
                                    boolean backwards, QueryOptions options) throws FindHdException {
        Logger2.verbose(logTag, "getAllGenres()");
        SortOrder sortOrder = new SortOrder(new String[]{MediaStore.Audio.GenresColumns.NAME});
        // No selection or arguments, so every genre row is eligible; readRow casts the object it
        // receives to GenreColumns, which only holds because readColumnIndexes produces that type.
        return runQuery(provider, genresUri, null, null, null, sortOrder, position, length,
                backwards, options, new RowMapper() {

                    @Override
                    public MediaNode readRow(
                            MediaStoreProvider musicStore, Cursor cursor, Object columns) {
                        return toGenreEntry(musicStore, cursor, (GenreColumns) columns);
                    }


                    @Override
                    public Object readColumnIndexes(Cursor cursor) {
                        return readColumns(cursor);
                    }
                });
    }


    private GenreColumns readColumns(Cursor cursor) {
        GenreColumns columns = new GenreColumns();
        // getColumnIndex gives -1 for a column the cursor lacks.
        columns.idColumn = cursor.getColumnIndex(MediaStore.Audio.Genres._ID);
        columns.nameColumn = cursor.getColumnIndex(MediaStore.Audio.GenresColumns.NAME);
        return columns;
    }


    private static class GenreColumns {
        int idColumn;
        int nameColumn;
    }


    /**
     * A missing id becomes 0 and a missing name becomes "???", so the entry can still be built;
     * the GENRE label lets browse and getActions recognise it.
     */
    private ContainerEntryImpl toGenreEntry(MediaStoreProvider provider, Cursor cursor, GenreColumns columns) {
        Long id = CursorUtils.getLongOrDefault(cursor, columns.idColumn, 0L);
        String name = CursorUtils.getStringOrDefault(cursor, columns.nameColumn, "???");

        LabeledLong labeledInt = new LabeledLong("GENRE", id);
        ContainerEntryImpl containerEntry = new ContainerEntryImpl(provider.getSource(),
                labeledInt.serialize(), 6, name);
        containerEntry.setExpandable(true);
        return containerEntry;
    }
}
