/**
 * Stand-in for the phone's media store (authority "media", the content://media/external/... URIs
 * of android.provider.MediaStore), which a device supplies and Robolectric does not. It is backed
 * by an in-memory SQLite database holding only the tables, columns and URIs that the app queries.
 * <p>
 * On creation it lists the folder named by the system property {@value #MEDIA_DIR_PROPERTY} and
 * its sub-folders the way the device's media scanner does: each audio file becomes a track whose
 * format, duration, sample rate and bit depth are read with the app's MetadataExtractor; the title is the
 * file name, the album the folder name and the artist "&lt;unknown&gt;" (no tag reader exists in
 * the app); a cover.jpg, folder.jpg or AlbumArt.jpg beside the tracks is the album art; each .m3u
 * file becomes a playlist (parsed with the app's PlaylistParser). Genres, which only tags carry,
 * can be added through insert() on the genres and genre-members URIs, as the media store allows.
 * Queries need READ_EXTERNAL_STORAGE, as on a device; they take the "limit=offset,count" query
 * parameter.
 */
package com.android.providers.media;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.evdelin.media.FormatDetector.FileFormat;
import com.evdelin.media.MetadataExtractor;
import com.evdelin.media.PlaylistParser;
import com.evdelin.media.TrackInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MediaProvider extends ContentProvider {
    public static final String MEDIA_DIR_PROPERTY = "raydio.media.dir";

    private static final int AUDIO = 1;
    private static final int ALBUMS = 2;
    private static final int ARTISTS = 3;
    private static final int ARTIST_ALBUMS = 4;
    private static final int GENRES = 5;
    private static final int GENRE_MEMBERS = 6;
    private static final int PLAYLISTS = 7;
    private static final int PLAYLIST_MEMBERS = 8;
    private static final int FILES = 9;
    private static final int AUDIO_ID = 10;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("media", "external/audio/media", AUDIO);
        MATCHER.addURI("media", "external/audio/albums", ALBUMS);
        MATCHER.addURI("media", "external/audio/artists", ARTISTS);
        MATCHER.addURI("media", "external/audio/artists/#/albums", ARTIST_ALBUMS);
        MATCHER.addURI("media", "external/audio/genres", GENRES);
        MATCHER.addURI("media", "external/audio/genres/#/members", GENRE_MEMBERS);
        MATCHER.addURI("media", "external/audio/playlists", PLAYLISTS);
        MATCHER.addURI("media", "external/audio/playlists/#/members", PLAYLIST_MEMBERS);
        MATCHER.addURI("media", "external/file", FILES);
        MATCHER.addURI("media", "external/audio/media/#", AUDIO_ID);
    }

    private static final String AUDIO_VIEW = "(SELECT files.*, genres.name AS genre_name FROM files"
            + " LEFT JOIN genre_map ON genre_map.audio_id = files._id"
            + " LEFT JOIN genres ON genres._id = genre_map.genre_id WHERE media_type = 2)";
    private static final String ALBUMS_VIEW = "(SELECT album_id AS _id, album, artist, artist_id,"
            + " album_art, count(*) AS numsongs, min(year) AS minyear FROM files"
            + " WHERE media_type = 2 GROUP BY album_id)";
    private static final String ARTISTS_VIEW = "(SELECT artist_id AS _id, artist FROM files"
            + " WHERE media_type = 2 GROUP BY artist_id)";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
                + " parent INTEGER, media_type INTEGER, title TEXT, artist TEXT, artist_id INTEGER,"
                + " album TEXT, album_id INTEGER, album_art TEXT, composer TEXT, duration INTEGER,"
                + " mime_type TEXT, is_music INTEGER, track INTEGER, year INTEGER,"
                + " date_added INTEGER, bit_depth INTEGER, sampling_rate INTEGER, _size INTEGER)");
        db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY, name TEXT)");
        db.execSQL("CREATE TABLE genre_map (audio_id INTEGER, genre_id INTEGER)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT, _data TEXT)");
        db.execSQL("CREATE TABLE playlist_map (_id INTEGER PRIMARY KEY, playlist_id INTEGER,"
                + " audio_id INTEGER, play_order INTEGER)");
        String dir = System.getProperty(MEDIA_DIR_PROPERTY);
        if (dir != null && new File(dir).isDirectory()) {
            scanFolder(new File(dir), 0, new HashMap<String, Long>(), new HashMap<String, Long>());
        }
        return true;
    }

    private void scanFolder(File folder, long parentId, Map<String, Long> albumIds, Map<String, Long> artistIds) {
        ContentValues dirValues = new ContentValues();
        dirValues.put("_data", folder.getAbsolutePath());
        dirValues.put("_display_name", folder.getName());
        dirValues.put("parent", parentId);
        dirValues.put("media_type", 0);
        long folderId = db.insert("files", null, dirValues);

        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        String albumArt = null;
        for (String name : new String[]{"cover.jpg", "folder.jpg", "AlbumArt.jpg"}) {
            if (albumArt == null && new File(folder, name).isFile()) {
                albumArt = new File(folder, name).getAbsolutePath();
            }
        }
        for (File child : children) {
            if (child.isDirectory()) {
                scanFolder(child, folderId, albumIds, artistIds);
            } else if (FileFormat.fromFileName(child.getName()).isPlayable()
                    && !FileFormat.fromFileName(child.getName()).isPlaylist()) {
                addTrack(child, folderId, albumArt, albumIds, artistIds);
            }
        }
        for (File child : children) {
            if (child.getName().toLowerCase().endsWith(".m3u")) {
                addPlaylist(child);
            }
        }
    }

    private void addTrack(File file, long folderId, String albumArt, Map<String, Long> albumIds,
                          Map<String, Long> artistIds) {
        FileFormat format = FileFormat.fromFileName(file.getName());
        String album = file.getParentFile().getName();
        // Every track gets the artist "<unknown>", one shared artist id, and a title taken from
        // the file name. The device's media store reads artist and title from the file's tags, and
        // uses "<unknown>" only where the artist tag is missing.
        String artist = "<unknown>";
        String name = file.getName();
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("_display_name", name);
        values.put("parent", folderId);
        values.put("media_type", 2);
        values.put("title", name.substring(0, name.lastIndexOf('.')));
        values.put("artist", artist);
        values.put("artist_id", idFor(artistIds, artist));
        values.put("album", album);
        values.put("album_id", idFor(albumIds, file.getParent()));
        values.put("album_art", albumArt);
        values.put("mime_type", format.getMimeType());
        values.put("is_music", 1);
        // Here the track number is always 0, and year and composer are never set, so minyear in
        // ALBUMS_VIEW comes out null. The device's store fills these columns from the tags.
        values.put("track", 0);
        // Here date_added is the file's modification time in seconds. The device's media store
        // records the time the file was added to its database.
        values.put("date_added", file.lastModified() / 1000);
        values.put("_size", file.length());
        TrackInfo info = readInfo(file, format);
        if (info != null) {
            values.put("duration", info.durationMs);
            values.put("sampling_rate", info.sampleRate);
            values.put("bit_depth", info.bitDepth);
        }
        db.insert("files", null, values);
    }

    private static long idFor(Map<String, Long> ids, String key) {
        Long id = ids.get(key);
        if (id == null) {
            id = (long) ids.size() + 1;
            ids.put(key, id);
        }
        return id;
    }

    /** Format details as the app's MetadataExtractor reads them; null where it reads no sample rate. */
    private static TrackInfo readInfo(File file, FileFormat format) {
        try (InputStream in = new FileInputStream(file)) {
            TrackInfo info = new MetadataExtractor().extractFromStream(in, format, new TrackInfo());
            if (info == null || info.sampleRate <= 0) {
                return null;
            }
            if (info.durationMs < 0 && info.sampleCount > 0) {
                info.durationMs = info.sampleCount * 1000 / info.sampleRate;    // MP3 gives samples
            }
            return info;
        } catch (Exception e) {
            return null;
        }
    }

    private void addPlaylist(File m3u) {
        PlaylistParser playlist;
        try {
            playlist = PlaylistParser.parse(new String(Files.readAllBytes(m3u.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return;
        }
        if (playlist == null) {
            return;
        }
        ContentValues values = new ContentValues();
        String name = m3u.getName();
        values.put("name", name.substring(0, name.lastIndexOf('.')));
        values.put("_data", m3u.getAbsolutePath());
        long playlistId = db.insert("playlists", null, values);
        int order = 0;
        for (PlaylistParser.PlaylistEntry entry : playlist.entries) {
            for (String url : entry.urls) {
                File track = new File(url).isAbsolute() ? new File(url) : new File(m3u.getParentFile(), url);
                Cursor c = db.rawQuery("SELECT _id FROM files WHERE _data = ?", new String[]{track.getAbsolutePath()});
                if (c.moveToFirst()) {
                    ContentValues member = new ContentValues();
                    member.put("playlist_id", playlistId);
                    member.put("audio_id", c.getLong(0));
                    member.put("play_order", order++);
                    db.insert("playlist_map", null, member);
                }
                c.close();
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        checkReadPermission();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        switch (MATCHER.match(uri)) {
            case AUDIO:
                builder.setTables(AUDIO_VIEW);
                break;
            case AUDIO_ID:
                builder.setTables(AUDIO_VIEW);
                builder.appendWhere("_id = " + Long.parseLong(uri.getLastPathSegment()));
                break;
            case ALBUMS:
                builder.setTables(ALBUMS_VIEW);
                break;
            case ARTISTS:
                builder.setTables(ARTISTS_VIEW);
                break;
            case ARTIST_ALBUMS:
                builder.setTables(ALBUMS_VIEW);
                builder.appendWhere("artist_id = " + Long.parseLong(uri.getPathSegments().get(3)));
                break;
            case GENRES:
                builder.setTables("genres");
                break;
            case GENRE_MEMBERS:
                builder.setTables("(SELECT a.*, a._id AS audio_id, genre_map.genre_id FROM " + AUDIO_VIEW
                        + " a JOIN genre_map ON genre_map.audio_id = a._id)");
                builder.appendWhere("genre_id = " + Long.parseLong(uri.getPathSegments().get(3)));
                break;
            case PLAYLISTS:
                builder.setTables("playlists");
                break;
            case PLAYLIST_MEMBERS:
                builder.setTables("(SELECT a.*, playlist_map.audio_id, playlist_map.play_order, playlist_map.playlist_id FROM " + AUDIO_VIEW
                        + " a JOIN playlist_map ON playlist_map.audio_id = a._id)");
                builder.appendWhere("playlist_id = " + Long.parseLong(uri.getPathSegments().get(3)));
                break;
            case FILES:
                builder.setTables("files");
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String limit = uri.getQueryParameter("limit");
        Cursor cursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder, limit);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /** Adds a genre (name) or a track (audio_id) to a genre, as the media store does. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (MATCHER.match(uri)) {
            case GENRES:
                return Uri.withAppendedPath(uri, "" + db.insert("genres", null, values));
            case GENRE_MEMBERS:
                ContentValues member = new ContentValues(values);
                member.put("genre_id", Long.parseLong(uri.getPathSegments().get(3)));
                return Uri.withAppendedPath(uri, "" + db.insert("genre_map", null, member));
            default:
                // Only genre and genre-member inserts are accepted here. The device's media store
                // also takes inserts on other URIs, such as playlists and their members.
                throw new UnsupportedOperationException("Read-only URI " + uri);
        }
    }

    private void checkReadPermission() {
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Permission Denial: reading media requires "
                    + Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    @Override
    public String getType(Uri uri) {
        // Only a single audio item's URI gets a type here, and every other URI gives null. The
        // device's media store also answers directory URIs such as external/audio/media with a
        // cursor directory type.
        if (MATCHER.match(uri) != AUDIO_ID) {
            return null;
        }
        Cursor c = db.rawQuery("SELECT mime_type FROM files WHERE _id = ?", new String[]{uri.getLastPathSegment()});
        String type = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return type;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates always throw here, as do deletes below. The device's media store allows both on
        // its audio URIs to callers with write access.
        throw new UnsupportedOperationException("Read-only URI " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only URI " + uri);
    }
}
