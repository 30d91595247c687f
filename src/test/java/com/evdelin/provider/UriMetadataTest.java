/*
 * Writes one FLAC file into a temporary music folder, grows it past the int range, registers the
 * folder with the media store, finds the file's row id and asks UriMetadata.queryFileInfo for the
 * name, size and MIME type of its content URI. A second query with an id that has no row must
 * return null rather than an empty info.
 */
package com.evdelin.provider;

import android.content.Context;
import android.content.ContentUris;
import android.database.Cursor;
import android.provider.MediaStore;

import com.evdelin.fake.MediaFolder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class UriMetadataTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsNameSizeAndTypeOfAContentUri() throws Exception {
        MediaFolder music = new MediaFolder(tmp.newFolder("Music"));
        File file = music.flac("Alpha/Song.flac", 1);
        try (RandomAccessFile longer = new RandomAccessFile(file, "rw")) {
            // 3L << 30 is 3,221,225,472 bytes, above Integer.MAX_VALUE of 2,147,483,647, so the
            // size check only passes if the size is read as a long.
            longer.setLength(3L << 30); // more bytes than an int holds
        }
        music.register(true);
        Context context = RuntimeEnvironment.getApplication();

        Cursor songs = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, null, null, null);
        // Only one file is registered, so the first row is the song.
        songs.moveToFirst();
        long id = songs.getLong(0);
        songs.close();

        UriMetadata.FileInfo info = UriMetadata.queryFileInfo(context,
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id));
        assertEquals("Song.flac", info.displayName);
        assertEquals(file.length(), info.size);
        assertEquals("audio/flac", info.mimeType);

        // No such row: no info
        assertNull(UriMetadata.queryFileInfo(context,
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 99)));
    }
}
