/*
 * Looks up a content Uri's display name, size and MIME type. queryFileInfo reads the first row of
 * an unprojected query. It logs and returns null when the cursor is null, when the cursor is
 * empty, or when any exception is thrown.
 */
package com.evdelin.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.evdelin.util2.Logger2;

public class UriMetadata {

  public static class FileInfo {
    public String displayName = null;
    /**
     * -1 marks a size that is unknown.
     */
    public long size = -1;
    public String mimeType;
  }


  public static FileInfo queryFileInfo(Context context, Uri uri) {
    try {
      ContentResolver resolver = context.getContentResolver();
      Cursor cursor = resolver.query(uri, null, null, null, null);
      if (cursor != null) {
        try {
          if (cursor.moveToFirst()) {
            FileInfo result = new FileInfo();
            result.displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));

            // A missing column gives -1 here, which getLongOrDefault turns into the default.
            int sizeNullable = cursor.getColumnIndex(OpenableColumns.SIZE);
            result.size = CursorUtils.getLongOrDefault(
                cursor,
                sizeNullable,
                -1);

            // The MIME type comes from the resolver, not from the cursor.
            result.mimeType = resolver.getType(uri);

            return result;
          } else {
            Logger2.error("CUU", "  cursor.moveToFirst()==false");
          }
        } finally {
          // This close also runs on the early return of a filled result.
          cursor.close();
        }
      } else {
        Logger2.error("CUU", "  cursor==null");
      }
    } catch (Exception e) {
      Logger2.error("CUU", "CUU[61]: " + e.toString());
    }

    return null;
  }
}
