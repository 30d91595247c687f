/*
 * Routes all logging through one synchronized method. That method builds a message from its parts,
 * copies error-level lines with a timestamp into the application's recent-log list, and writes to
 * the Android log. The level helpers only pick the level and an optional throwable. verbose also
 * drops chatty MediaPlayer callback lines.
 */
package com.evdelin.util2;

import android.util.Log;

import com.evdelin.app.BaseApplication;

import java.util.Date;

public class Logger2 {

  private static final int ZERO = "".length();

  public static String tagOf(String tag) {
    // The supplied name is ignored, so every tag produced here is the same constant.
    return "a";
  }

  public static String tagFor(Class klass) {
    return tagOf(klass.getSimpleName());
  }

  public static void verbose(String tag, Object... messages) {
    // Drop noisy MediaPlayer callback messages.
    if (tag.equals("MediaPlayer") && messages.length > 0) {
      String item1 = messages[0].toString();
      // Only the first message part is tested, and the pattern must match from its start.
      if (item1.matches("^(callback application|back from callback|message received).*$")) {
        return;
      }
    }
    log(tag, Log.VERBOSE, null, messages);
  }

  public static void debug(String tag, Object... messages) {
    log(tag, Log.DEBUG, null, messages);
  }

  public static void info(String tag, Object... messages) {
    log(tag, Log.INFO, null, messages);
  }

  public static void warn(String tag, Object... messages) {
    log(tag, Log.WARN, null, messages);
  }

  public static void warnWithThrowable(String tag, Throwable t, Object... messages) {
    log(tag, Log.WARN, t, messages);
  }

  public static void error(String tag, Object... messages) {
    log(tag, Log.ERROR, null, messages);
  }

  public static void errorWithThrowable(String tag, Throwable t, Object... messages) {
    log(tag, Log.ERROR, t, messages);
  }

  public static synchronized void log(String tag, int level, Throwable t, Object... messages) {
    try {
      String msg;
      if (t == null && messages.length == 0) {
        // Called with the message only; it was passed in as the tag.
        msg = tag;
        tag = "NO-TAG";
      }
      else if (t == null && messages.length == 1) {
        // A single part with no throwable is logged through toString() directly, skipping the
        // builder.
        msg = messages[0].toString();
      }
      else {
        StringBuilder sb = new StringBuilder();
        // Parts are concatenated with no separator, e.g. ("sku=", 5) becomes "sku=5". Any stack
        // trace follows on a new line.
        if (messages != null) {
          for (Object message : messages) {
            sb.append(message);
          }
        }
        if (t != null) {
          sb.append("\n");
          sb.append(Log.getStackTraceString(t));
        }
        msg = sb.toString();
      }

      if (level == Log.ERROR) {
        // Only ERROR-level lines enter the application's recent-log list, each prefixed with the
        // current date and the tag.
        BaseApplication.getRecentLogs().add(new Date().toString() + ":" + tag + ": " + msg);
      }

      Log.println(level, tag, msg);
    }
    catch (Exception e) {
      // Logging must never throw.
    }
  }

}
