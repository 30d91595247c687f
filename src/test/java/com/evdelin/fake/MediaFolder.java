package com.evdelin.fake;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.android.providers.media.MediaProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import static org.robolectric.Shadows.shadowOf;

/**
 * Builds a small music folder of FLAC files for the phone's media store stand-in, registers the
 * stand-in with Robolectric and grants (or not) the storage permission.
 */
public class MediaFolder {
    public final File root;

    public MediaFolder(File root) {
        this.root = root;
    }

    /** A FLAC file of the given length (its STREAMINFO header: 44100 Hz, 16-bit stereo). */
    public File flac(String path, int seconds) throws IOException {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        ByteBuffer b = ByteBuffer.allocate(4 + 4 + 34 + 16);
        b.put("fLaC".getBytes(StandardCharsets.US_ASCII)).put(new byte[]{(byte) 0x80, 0, 0, 34});
        b.putShort((short) 4096).putShort((short) 4096).put(new byte[6]);
        b.putLong((44100L << 44) | (1L << 41) | (15L << 36) | (44100L * seconds)).put(new byte[16]);
        write(f, b.array());
        return f;
    }

    public File text(String path, String content) throws IOException {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        write(f, content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static void write(File f, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
    }

    /**
     * Files the song of this title under a genre, as its tags would: the media store takes genres by
     * insert as well.
     */
    public static void genre(String name, String title) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri genre = resolver.insert(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, values("name", name));
        Cursor song = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.TITLE + "=?", new String[]{title}, null);
        song.moveToFirst();
        resolver.insert(MediaStore.Audio.Genres.Members.getContentUri("external", Long.parseLong(genre.getLastPathSegment())),
                values("audio_id", song.getLong(0)));
        song.close();
    }

    private static ContentValues values(String key, Object value) {
        ContentValues v = new ContentValues();
        v.put(key, String.valueOf(value));
        return v;
    }

    /** Registers the media store stand-in over this folder, as the phone would have it. */
    public void register(boolean grantStorage) {
        System.setProperty(MediaProvider.MEDIA_DIR_PROPERTY, root.getAbsolutePath());
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        if (grantStorage) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }
}
