/*
 * Lists every audio playlist in the MediaStore as an expandable container, ordered by playlist
 * name. The inherited runQuery receives the playlists URI, no selection, the sort order and the
 * caller's paging arguments, plus a row mapper. The mapper's readColumnIndexes builds the
 * column-index object that readRow expects. Each row becomes an entry labelled PLAYLIST, so
 * browsing it later reaches the track library's playlist query through MediaStoreProvider.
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

public class PlaylistProvider extends MediaStorePositionLabels  {
    private static final String logTag = "i";
    private static final Uri playlistsUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;

    public LoadResult getAllPlaylists2(MediaStoreProvider provider, int position, int length,
                                       boolean backwards, QueryOptions options) throws FindHdException {
        Logger2.verbose(logTag, "getAllPlaylists()");

        SortOrder sortOrder = new SortOrder(new String[]{MediaStore.Audio.PlaylistsColumns.NAME});
        return runQuery(provider, playlistsUri, null, null, null, sortOrder,
                position, length, backwards, options, new RowMapper() {
                    @Override
                    public MediaNode readRow(MediaStoreProvider musicStore, Cursor cursor, Object columns) {
                        // The cast holds because readColumnIndexes below supplies a
                        // PlaylistColumns.
                        return toPlaylistEntry(musicStore, cursor, (PlaylistColumns) columns);
                    }


                    @Override
                    public Object readColumnIndexes(Cursor cursor) {
                        return readColumns(cursor);
                    }
                });
    }


    private PlaylistColumns readColumns(Cursor cursor) {
        PlaylistColumns columns = new PlaylistColumns();
        // getColumnIndex gives -1 for a column the cursor lacks.
        columns.idColumn = cursor.getColumnIndex(MediaStore.Audio.Playlists._ID);
        columns.nameColumn = cursor.getColumnIndex(MediaStore.Audio.PlaylistsColumns.NAME);
        return columns;
    }


    private static class PlaylistColumns {
        int idColumn;
        int nameColumn;
    }


    /**
     * A missing id falls back to 0 and a missing name to "???", so the entry can still be built;
     * the PLAYLIST label is what browse switches on.
     */
    private ContainerEntryImpl toPlaylistEntry(MediaStoreProvider provider, Cursor cursor, PlaylistColumns columns) {
        Long id = CursorUtils.getLongOrDefault(cursor, columns.idColumn, 0L);
        String name = CursorUtils.getStringOrDefault(cursor, columns.nameColumn, "???");

        LabeledLong labeledInt = new LabeledLong("PLAYLIST", id);
        ContainerEntryImpl containerEntry = new ContainerEntryImpl(provider.getSource(),
                labeledInt.serialize(), 9, name);
        containerEntry.setExpandable(true);
        return containerEntry;
    }
}
