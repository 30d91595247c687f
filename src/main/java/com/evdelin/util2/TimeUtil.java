/*
 * Formats second counts as clock strings, extracts a four-digit year from a date string, and
 * converts minutes to milliseconds.
 */
package com.evdelin.util2;

public class TimeUtil {
  public static String formatDuration(long totalSeconds) {

    StringBuilder sb = new StringBuilder();
    long hours = totalSeconds / 3600L;
    long pastHours = totalSeconds - (hours * 3600L);
    long minutes = pastHours / 60L;

    if (hours > 0) {
      sb.append(hours).append(':');
    }
    // Minutes get a leading zero only when hours are shown, e.g. 3725 gives "1:02:05" while 125
    // gives "2:05".
    if (hours > 0 && minutes < 10L) {
      sb.append('0');
    }
    sb.append(minutes).append(':');
    long seconds = pastHours - (minutes * 60L);
    if (seconds < 10L) {
      sb.append('0');
    }
    sb.append(seconds);
    return sb.toString();
  }

  /**
   * Accepts dates like YYYY-MM-DD or YYYY.
   * This will return the YYYY portion of the input.
   */
  public static String normalizeYear(String input) {
    if (input == null) {
      return null;
    }
    // Only the part before the first hyphen is checked, so "1999-05-01" gives "1999", while "99"
    // or "1999/05" give null.
    String[] parts = input.split("-");
    // A string made only of hyphens splits into no parts.
    if (parts.length < 1) {
      return null;
    }
    String output = parts[0].trim().toLowerCase();
    if (!output.matches("^\\d{4}$")) { // Exactly 4 digits
      return null;
    }
    return output;
  }

  public static long minutesToMillis(long minutes) {
    return minutes * 60L * 1000L;
  }
}
