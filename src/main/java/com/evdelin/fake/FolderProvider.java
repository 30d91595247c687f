/*
 * Builds folder listings from the MediaStore Files table on the external volume. Each listing
 * first selects folder rows (media type none or unset) and runs them through queryFolders, which
 * drops folders without tracks unless the result is too large to check. The kept rows become
 * expandable entries whose ids carry the FLDR label. getSubFolders then appends the folder's own
 * tracks after its sub-folders, or hands paging to the track library when there are no
 * sub-folders. Folder ids are turned into file-system paths by a separate lookup on the _ID column
 * before any track query runs.
 */
package com.evdelin.fake;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.evdelin.FindHdException;
import com.evdelin.app.BaseApplication;
import com.evdelin.provider.CursorUtils;
import com.evdelin.cache.query.QuerySource.LoadResult;
import com.evdelin.cache.window.Row;
import com.evdelin.browse.BrowseSource.QueryOptions;
import com.evdelin.media.model.MediaNode;
import com.evdelin.media.model2.ContainerEntryImpl;
import com.evdelin.util.LabeledLong;
import com.evdelin.util2.Logger2;

import java.util.ArrayList;
import java.util.List;

public class FolderProvider extends MediaStorePositionLabels {
    private static final String logTag = "e";
    private static final boolean debug = BaseApplication.isDebugBuild();

    /**
     * Lists root-level folders, meaning rows whose parent id is zero or negative, all at once with
     * no paging arguments. A null list from queryFolders means the query threw or gave no cursor,
     * and becomes a failed LoadResult; an empty list is still a success.
     */
    public LoadResult getTopLevelFolders2(MediaStoreProvider musicStore) throws FindHdException {
        if (debug) Logger2.verbose(logTag, "getTopLevelFolders()");
        String selection = MediaStore.Files.FileColumns.PARENT + "<= 0 AND " +
                "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + " = ? OR " +
                MediaStore.Files.FileColumns.MEDIA_TYPE + " IS NULL)";
        // The media-type constant is sent as a bound string argument; the IS NULL branch also
        // keeps rows whose media type was never set.
        String[] selectionArgs = new String[]{"" + MediaStore.Files.FileColumns.MEDIA_TYPE_NONE};

        // Limit of 100: with more than 100 root rows, every row is listed without the per-folder
        // track check.
        List<MediaNode> list = queryFolders(musicStore, selection, selectionArgs, 100);
        if (list == null) {
            return new LoadResult("Error getting sub-folders");
        }
        return MediaStoreProvider.combineItemList(list.size(), list);
    }


    /**
     * Column indexes are looked up once per cursor so the row loop does not search by name;
     * getColumnIndex gives -1 for a column the cursor lacks.
     */
    public static class FolderColumns {
        int idColumn;
        int dataColumn;
        int parentColumn;
        int displayNameColumn;
    }


    private FolderColumns readColumns(Cursor cursor) {
        // Column lookup expects the cursor on its first row; queryFolders only calls this after
        // moveToFirst has succeeded.
        BaseApplication.assertCondition(cursor.isFirst());
        FolderColumns folderColumns = new FolderColumns();
        folderColumns.idColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
        folderColumns.dataColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
        folderColumns.parentColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.PARENT);
        folderColumns.displayNameColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME);
        return folderColumns;
    }


    /**
     * Lists a folder's direct sub-folders that hold tracks, followed by the tracks in the folder
     * itself. The paging arguments only reach the track query when there are no sub-folders;
     * otherwise the whole combined list is returned. Example: 3 kept sub-folders and 5 tracks give
     * 8 entries, folders first. If the folder's path cannot be found, only the sub-folders are
     * returned, possibly none.
     */
    public LoadResult getSubFolders(MediaStoreProvider musicStore, long folderId, int position,
                                    int length, boolean backwards, QueryOptions options) throws FindHdException {
        // DATA IS NOT NULL drops rows without a path, since the path is what the track check and
        // the entry subtitle use.
        String selection = MediaStore.Files.FileColumns.PARENT + "= ? AND " +
                "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + " = ? OR " +
                MediaStore.Files.FileColumns.MEDIA_TYPE + " IS NULL) AND " +
                MediaStore.Files.FileColumns.DATA + " IS NOT NULL";
        String[] selectionArgs = new String[]{"" + folderId,
                "" + MediaStore.Files.FileColumns.MEDIA_TYPE_NONE};

        // Smaller limit than the top level: up to 30 sub-folders are each checked for tracks,
        // while 31 or more are all listed unchecked.
        List<MediaNode> list = queryFolders(musicStore, selection, selectionArgs, 30);
        if (list == null) {
            return new LoadResult("Error getting sub-folders");
        }

        String path = getFolderPath(musicStore, folderId);
        if (path != null) {
            if (list.size() == 0) {
                // No sub-folders: the result is just the folder's tracks, paged by the caller's
                // own arguments and options.
                return musicStore.musicProvider.getTracksInFolder(
                        musicStore, path, position, length, backwards, options);
            }

            // Add the folder's own tracks after its sub-folders
            LoadResult subResult = musicStore.musicProvider.getTracksInFolder(musicStore, path,
                    0, 999, false, null);
            // A failed track query is returned as is, discarding the sub-folders already found.
            if (subResult.isFailed()) return subResult;
            for (Row row : subResult.getRows()) {
                // Each track row carries its node in column 0; the request asks for at most 999
                // tracks from position 0, forward, with no options.
                list.add((MediaNode) row.getObject(0));
            }
        }
        return MediaStoreProvider.combineItemList(list.size(), list);
    }


    /**
     * Resolves the folder id to its path and lets the track library list the tracks under it,
     * passing paging arguments and options straight through. An id with no MediaStore row or no
     * path yields a failed LoadResult naming the id.
     */
    public LoadResult getFolderById(MediaStoreProvider musicStore, long folderId, int position,
                                    int length, boolean backwards, QueryOptions options) throws FindHdException {
        String path = getFolderPath(musicStore, folderId);
        if (path == null) {
            return new LoadResult("Cannot get path for MediaStore fileId=" + folderId);
        }
        return musicStore.musicProvider.getTracksUnderFolder(musicStore, path, position, length,
                backwards, options);
    }


    /**
     * Returns one entry per kept row, or null when the query threw something other than
     * SecurityException or the resolver gave no cursor. SecurityException is rethrown as
     * FindHdException so callers can report missing permission. Rows arrive sorted by path.
     * Example with a limit of 30: 12 folders run 12 hasTracksInFolder checks and may keep fewer,
     * while 31 folders are all kept with no checks.
     */
    private List<MediaNode> queryFolders(MediaStoreProvider musicStore, String selection,
                                         String[] selectionArgs, int inlineLimit) throws FindHdException {
        Uri mediaStoreUri = getFilesUri();

        ContentResolver resolver = musicStore.getContext().getContentResolver();
        Cursor cursor;
        try {
            // A null projection returns every column; readColumns then finds the needed ones by
            // name.
            cursor = resolver.query(mediaStoreUri, null, selection, selectionArgs,
                    MediaStore.Files.FileColumns.DATA);
        } catch (SecurityException e) {
            throw new FindHdException(e);
        } catch (Exception e) {
            Logger2.error(logTag, "Error getting folders: " + e.toString());
            BaseApplication.assertFail();
            cursor = null;
        }
        if (cursor == null) return null;

        if (debug) Logger2.verbose(logTag, "  cursor.getCount()=" + cursor.getCount());
        int cursorCount = cursor.getCount();
        List<MediaNode> list = new ArrayList<>();
        if (!cursor.moveToFirst()) {
            // Cursor is empty
        } else {
            FolderColumns columns = readColumns(cursor);
            // Walks by absolute position; moveToFirst above already showed the cursor is
            // non-empty.
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                // A row with no path gets a placeholder so the track check still receives a
                // string.
                String path = CursorUtils.getStringOrDefault(cursor, columns.dataColumn, "__ERROR__");

                // Above the limit every folder is listed without checking it for tracks
                if (cursorCount > inlineLimit || musicStore.musicProvider.hasTracksInFolder(musicStore, path)) {
                    list.add(toFolderEntry(musicStore, cursor, columns));
                }
            }
        }
        cursor.close();
        return list;
    }


    /**
     * Looks up one Files row by _ID and returns its DATA value, or null if there is no cursor or
     * no matching row, null also being the fallback handed to readString. Unlike queryFolders,
     * only SecurityException is caught here; other exceptions reach the caller.
     */
    private String getFolderPath(MediaStoreProvider musicStore, long fileId) throws FindHdException {
        String path = null;
        String selection = MediaStore.Files.FileColumns._ID + "= ?";
        String[] selectionArgs = new String[]{"" + fileId};
        Uri mediaStoreUri = getFilesUri();

        ContentResolver resolver = musicStore.getContext().getContentResolver();
        Cursor cursor;
        try {
            cursor = resolver.query(mediaStoreUri, null, selection, selectionArgs, null);
        } catch (SecurityException e) {
            throw new FindHdException(e);
        }
        if (cursor == null) return null;

        if (debug) Logger2.verbose(logTag, "  cursor.getCount()=" + cursor.getCount());
        if (cursor.moveToFirst()) {
            path = CursorUtils.readString(cursor,
                    cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA), path);
        }
        cursor.close();
        return path;
    }


    private Uri getFilesUri() {
        // Both the folder listing and the path lookup use this same table, so an id read from one
        // resolves in the other.
        return MediaStore.Files.getContentUri("external");
    }


    /**
     * A missing id becomes -1. An empty display name falls back to FilenameUtils.getName of the path, and then to
     * the path itself if that is null.
     */
    private MediaNode toFolderEntry(MediaStoreProvider provider, Cursor cursor, FolderColumns columns) {
        long id = CursorUtils.getLongOrDefault(cursor, columns.idColumn, -1L);
        String path = CursorUtils.getStringOrDefault(cursor, columns.dataColumn, "UNKNOWN");
        String name = CursorUtils.getStringOrDefault(cursor, columns.displayNameColumn, "");
        if (TextUtils.isEmpty(name)) {
            name = org.apache.commons.io.FilenameUtils.getName(path);
            if (name == null) {
                name = path;
            }
        }

        // The FLDR label routes this entry back through MediaStoreProvider.browse to getSubFolders
        // and matches the folder prefix in getActions.
        LabeledLong labeledInt = new LabeledLong("FLDR", id);
        ContainerEntryImpl containerEntry = new ContainerEntryImpl(provider.getSource(),
                labeledInt.serialize(), 16, name);
        // The full path is shown under the display name.
        containerEntry.setSubtitle(path);
        containerEntry.setExpandable(true);
        return containerEntry;
    }
}
