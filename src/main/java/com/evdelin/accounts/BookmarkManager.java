/*
 * Keeps per-track playback bookmarks in a "bm-pos" preferences file, gated by a bookmarking
 * setting. Each AudioEntry carries its bookmark in memory: getIndex is the type (-1 not yet read,
 * 0 none, 1 present) and getDurationMs is the position, where -1 also means not yet read. Queries
 * call loadBookmark to fill both fields from storage once. markBookmarked creates a bookmark,
 * saveBookmarkPosition only moves an existing one, and clearBookmark deletes it; stored values
 * pass through sanitizers that assert and clamp bad input to 0.
 */
package com.evdelin.accounts;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

import com.evdelin.app.BaseApplication;
import com.evdelin.app.radio.R;
import com.evdelin.media.model.AudioEntry;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.PrefStore;

public class BookmarkManager {
  private static final String LOG_TAG = Logger2.tagFor(BookmarkManager.class);

  /**
   * This is a tri-state cache of the setting: -1 unread, 0 off, 1 on. resetEnabledCache forces the
   * next isEnabled call to reread the preference.
   */
  private static int cachedEnabled = -1;

  public static synchronized boolean isEnabled(Context context) {
    if (cachedEnabled <= -1) {
      final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
      cachedEnabled = mPrefs.getBoolean(context.getString(R.string.pref_key_playing_now_bookmarking_enabled), false) ? 1 : 0;
    }
    return cachedEnabled == 1;
  }

  public static synchronized void resetEnabledCache() {
    cachedEnabled = -1;
  }

  /**
   * Returns true if bookmarking is disabled; otherwise whether the bookmark type and position of the entry are set.
   * Callers can make use of this for precondition asserts.
   */
  public static synchronized boolean hasValidPosition(final Context ctx, AudioEntry node) {
    if (!isEnabled(ctx)) {
      return true;
    }
    boolean hasPos = node.getIndex() != -1 && node.getDurationMs() != -1;
    return hasPos;
  }

  public static synchronized long getBookmarkPosition(final Context ctx, AudioEntry audio) {
    // If the feature is disabled or there is no bookmark, return -1.
    if (!isEnabled(ctx)) {
      return -1;
    }

    // hasSavedBookmark loads the entry, so after this check the duration field holds the stored
    // position rather than -1.
    if (!hasSavedBookmark(ctx, audio)) {
      return -1;
    }

    // Asserts that obtained position is sane
    long position = audio.getDurationMs();
    position = sanitizePosition(position, audio);
    return position;
  }

  public static synchronized void saveBookmarkPosition(final Context ctx, AudioEntry audio, long positionMs) {
    if (!isEnabled(ctx)) {
      return;
    }

    // Only an existing bookmark is moved here; an entry without one is left alone, and
    // markBookmarked is the way to create one.
    if (!hasBookmark(ctx, audio)) {
      return;
    }

    if (positionMs < 0) {
      BaseApplication.assertFail();
      return;
    }

    updateBookmark(ctx, audio, positionMs);
  }

  public static synchronized boolean hasBookmark(final Context ctx, AudioEntry audio) {
    if (!isEnabled(ctx)) {
      return false;
    }
    loadBookmark(ctx, audio);
    boolean hasBm = audio.getIndex() == 1;
    return hasBm;
  }

  public static synchronized boolean hasSavedBookmark(final Context ctx, AudioEntry audio) {
    return hasBookmark(ctx, audio);
  }

  /**
   * Marks the bookmark as present with the given position.
   */
  public static synchronized void markBookmarked(final Context ctx, AudioEntry audio, long pos) {
    if (!isEnabled(ctx)) {
      return;
    }
    storeBookmark(ctx, audio, 1, pos);
  }

  public static synchronized void clearBookmark(final Context ctx, AudioEntry audio) {
    if (!isEnabled(ctx)) {
      return;
    }
    removeBookmark(ctx, audio);
  }

  public static boolean supportsBookmark(AudioEntry audio) {
    // getDeviceId() must not be null.
    return !audio.getDeviceId().isSpecial();
  }

  // ------------------------------------------------------------------------------------------------------------------------
  // Storage


  static synchronized void loadBookmark(final Context ctx, AudioEntry audio) {
    // If bookmark has been read already, return
    int type = audio.getIndex();
    long pos = audio.getDurationMs();
    // Both fields have already been read, including the 0/0 left by removeBookmark, so storage is
    // not touched again.
    if (type != -1 && pos != -1) {
      return;
    }

    // At this point at least one field is -1. The assert fires when exactly one of them is, and
    // then both are reread.
    if (type != pos) {
      BaseApplication.assertFail(); // Illegal state
    }

    // A missing key yields type 0 and position 0, which means no bookmark.
    type = getPrefs(ctx).getInt(typeKey(audio), 0);
    type = sanitizeType(type, audio);
    audio.setIndex(type);

    pos = getPrefs(ctx).getLong(positionKey(audio), 0);
    pos = sanitizePosition(pos, audio);
    audio.setDurationMs(pos);
  }

  private static void updateBookmark(final Context ctx, final AudioEntry audio, long pos) {
    // This runs after hasBookmark has loaded the entry, so -1 means that step was skipped. The
    // stored type is kept and only the position is replaced.
    if (audio.getIndex() == -1) {
      BaseApplication.assertFail(); // Illegal state
      return;
    }
    if (audio.getIndex() == 0) {
      return; // No bookmark present. Ignored silently.
    }
    storeBookmark(ctx, audio, audio.getIndex(), pos);
  }

  /**
   * Sanitizes the given type and position, sets them on the entry and writes them to storage.
   */
  private static void storeBookmark(final Context ctx, final AudioEntry audio, int type, long positionMs) {
    positionMs = sanitizePosition(positionMs, audio);
    type = sanitizeType(type, audio);
    audio.setIndex(type);
    audio.setDurationMs(positionMs);
    // apply writes in the background, but the in-memory preferences and the entry fields already
    // hold the new values.
    getPrefs(ctx).edit().putInt(typeKey(audio), type).putLong(positionKey(audio), positionMs).apply();
  }

  private static void removeBookmark(final Context ctx, final AudioEntry audio) {
    // Setting 0 rather than -1 marks the entry as read with no bookmark, so loadBookmark will not
    // go back to the removed keys.
    audio.setIndex(0);
    audio.setDurationMs(0);
    getPrefs(ctx).edit().remove(typeKey(audio)).remove(positionKey(audio)).apply();
  }

  /**
   * @return sanitized bookmark value
   */
  private static int sanitizeType(int type, final AudioEntry audio) {
    // Only 0 and 1 are valid types. For example, a stored 2 asserts and becomes 0, which drops the
    // bookmark.
    if (type <= -1 || type > 1) {
      BaseApplication.assertFail();
      type = 0;
    }
    return type;
  }

  /**
   * @return sanitized bookmark position
   */
  private static long sanitizePosition(long position, final AudioEntry audio) {
    // A negative position such as -5 asserts and becomes 0.
    if (position <= -1) {
      BaseApplication.assertFail();
      position = 0;
    }
    return position;
  }


  /**
   * The type and position keys share the entry's unique id and differ only by prefix, so
   * removeBookmark deletes both together.
   */
  private static String typeKey(final AudioEntry audio) {
    return "s:" + audio.getUniqueId();
  }

  private static String positionKey(final AudioEntry audio) {
    return "p:" + audio.getUniqueId();
  }

  private static SharedPreferences getPrefs(Context ctx) {
    return PrefStore.getPrefs(ctx, "bm-pos");
  }
}
