/*
 * Reads typed column values from a Cursor with a fallback default, and counts the rows matching a
 * content query. Each reader returns the default for a negative column index or a SQL NULL. Any
 * other unexpected type is reported through BaseApplication.assertFail before the default is
 * returned. queryCount asks the provider for a single count column and returns -1 when no cursor
 * or no row comes back.
 */
package com.evdelin.provider;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.evdelin.FindHdException;
import com.evdelin.app.BaseApplication;
import com.evdelin.util2.Logger2;

public class CursorUtils {

  private static final String logTag = "b";
  private static final boolean debugEnabled = BaseApplication.isDebugBuild();


  public static String getStringOrDefault(Cursor cursor, int cursorFieldPosition, String defaultValue) {
    String returnValue = readString(cursor, cursorFieldPosition, defaultValue);
    return returnValue != null ? returnValue : defaultValue;
  }


  public static String readString(Cursor cursor, int cursorFieldPosition, String defaultValue) {
    // A negative position is how Cursor.getColumnIndex reports a missing column, so callers can
    // pass its result straight in.
    if (cursorFieldPosition < 0) {
      return defaultValue;
    }

    int fieldType = cursor.getType(cursorFieldPosition);
    switch (fieldType) {
      case Cursor.FIELD_TYPE_STRING:
        return cursor.getString(cursorFieldPosition);
      case Cursor.FIELD_TYPE_NULL:
        return defaultValue;
      default:
        if (BaseApplication.isDebugBuild()) {
          Logger2.error(logTag, "FieldType=" + fieldType);
        }
        BaseApplication.assertFail();
        return defaultValue;
    }
  }


  public static Integer getIntegerOrDefault(Cursor cursor, int cursorFieldPosition, Integer defaultValue) {
    if (cursorFieldPosition < 0) {
      return defaultValue;
    }

    int fieldType = cursor.getType(cursorFieldPosition);
    switch (fieldType) {
      case Cursor.FIELD_TYPE_INTEGER:
        return cursor.getInt(cursorFieldPosition);
      case Cursor.FIELD_TYPE_NULL:
        return defaultValue;
      default:
        BaseApplication.assertFail();
        return defaultValue;
    }
  }


  public static long getLongOrDefault(Cursor cursor, int cursorFieldPosition, long defaultValue) {
    if (cursorFieldPosition < 0) {
      return defaultValue;
    }

    int fieldType = cursor.getType(cursorFieldPosition);
    switch (fieldType) {
      case Cursor.FIELD_TYPE_INTEGER:
        return cursor.getLong(cursorFieldPosition);
      case Cursor.FIELD_TYPE_NULL:
        return defaultValue;
      default:
        BaseApplication.assertFail();
        return defaultValue;
    }
  }


  public static int queryCount(ContentResolver resolver, Uri uri, String[] projection, String selection, String[] selectionArgs)
      throws FindHdException {
    String fieldToCount = null;
    try {
      if (projection != null && projection.length == 1) {
        String pr0 = projection[0];
        // A single DISTINCT projection is counted distinctly; for example, {"DISTINCT artist"}
        // becomes "count(DISTINCT artist) AS count".
        if (pr0.startsWith("DISTINCT")) {
          fieldToCount = "count(" + pr0 + ") AS count";
        }
      }

      // Any other projection, including null or several columns, counts every matching row with
      // count(*).
      fieldToCount = fieldToCount != null ? fieldToCount : "count(*) AS count";
      Cursor c = resolver.query(uri, new String[]{fieldToCount}, selection, selectionArgs, null);

      if (c == null) {
        BaseApplication.assertFail();
        return -1;
      }
      // The cursor is closed on an empty result too, before -1 is returned.
      if (!c.moveToFirst()) {
        c.close();
        BaseApplication.assertFail();
        return -1;
      }

      int count = c.getInt(0);
      c.close();

      return count;
    } catch (SecurityException e) {
      throw new FindHdException(e);
    }
  }
}
