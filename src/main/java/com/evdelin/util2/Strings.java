package com.evdelin.util2;

import android.util.Base64;

import com.evdelin.app.BaseApplication;

import java.util.List;

@SuppressWarnings({"WeakerAccess", "unused"})
public class Strings {

  /**
   * Join a string array with a separator
   *
   * @param separator separator to apply
   * @param array array of strings to join
   * @return a concatenated string
   */
  public static String joinArray(String separator, String[] array) {
    if (array == null) {
      return null;
    }

    StringBuilder sb = new StringBuilder();
    // An empty sep puts nothing before the first element; null afterwards means "use the real
    // separator". An empty array gives "".
    String sep = "";
    for (String s : array) {
      if (sep != null) {
        sb.append(sep);
        sep = null;
      } else {
        sb.append(separator);
      }
      // A null element is appended as "null".
      sb.append(s);
    }
    return sb.toString();
  }

  /**
   * Join an object array with a separator. [[calls toString()]]
   *
   * @param separator separator to apply
   * @param array array of objects to join
   * @return a concatenated string
   */
  public static String joinObjects(String separator, Object[] array) {
    if (array == null) {
      return null;
    }

    StringBuilder sb = new StringBuilder();
    String sep = "";
    for (Object o : array) {
      if (sep != null) {
        sb.append(sep);
        sep = null;
      } else {
        sb.append(separator);
      }
      if (o != null) {
        sb.append(o.toString());
      } else {
        sb.append("null");
      }
    }
    return sb.toString();
  }

  /**
   * Join a generic list with a separator
   *
   * @param separator separator to apply
   * @param list list of objects to join
   * @param <T> element type
   * @return a concatenated string
   */
  public static <T> String joinList(String separator, List<T> list) {
    if (list == null) {
      return null;
    }
    // Elements are joined via toString, and null elements become "null".
    return joinObjects(separator, list.toArray());
  }

  /**
   * Join an int array with a separator
   *
   * @param separator separator to apply
   * @return a concatenated string
   */
  public static String joinInts(String separator, int[] array) {
    if (array == null) {
      return null;
    }

    StringBuilder sb = new StringBuilder();
    String sep = "";
    for (int n : array) {
      if (sep != null) {
        sb.append(sep);
        sep = null;
      } else {
        sb.append(separator);
      }
      sb.append(n);
    }
    return sb.toString();
  }

  /**
   * Join a string array which can include empty, null, or padded
   * components.  Sanitize and trim these;  separate properly.
   *
   * @param separator separator to apply
   * @param ss array of strings to join
   * @return String of array components, separated by separator. Null
   *     or empty responds with null string.
   */
  public static String joinNonEmpty(String separator, String... ss) {
    if (ss == null) {
      return null;
    }
    // Returns null rather than "" when there are no parts or every part is blank.
    if (ss.length == 0) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    boolean first = true;
    for (String part : ss) {
      if (part == null) {
        continue;
      }
      part = part.trim();
      if (part.isEmpty()) {
        continue;
      }
      if (first) {
        first = false;
      } else {
        sb.append(separator);
      }
      sb.append(part);
    }
    if (sb.length() == 0) {
      return null;
    }
    return sb.toString();
  }

  // A negative n gives 32 digits, and values above 0xFFFF give more than 16. Unlike toBinary8,
  // nothing is truncated.
  public static String toBinary16(int n) {
    // toBinaryString Integer format
    String value = Integer.toBinaryString(n);
    // replace spaces with zeros
    value = String.format("%16s", value).replace(" ", "0");
    return value;
  }

  public static String toBinary8(byte n) {
    // replace spaces with zeros
    String value = String.format("%8s", Integer.toBinaryString(n)).replace(" ", "0");
    if (value.length() > 8) {
      value = value.substring(value.length() - 8, value.length());
    }
    return value;
  }

  public static String ellipsize(String s, int maxSize) {
    // maxSize must exceed 3 to leave room for "...". A truncated result is exactly maxSize long,
    // so ("abcdefgh", 6) gives "abc...".
    BaseApplication.assertCondition(maxSize > 3);
    if (s.length() <= maxSize) {
      return s;
    } else {
      return s.substring(0, maxSize - 3) + "...";
    }
  }

  static final private String hexChars = "0123456789ABCDEF";

  public static String toHex(byte[] bytes) {
    if (bytes == null) {
      return null;
    }
    StringBuilder result = new StringBuilder(bytes.length * 2);
    for (byte b : bytes) {
      // Masking before the shift stops sign extension, so byte -1 yields "FF". Digits are upper
      // case.
      result.append(hexChars.charAt((b & 0xF0) >> 4));
      result.append(hexChars.charAt((b & 0x0F)));
    }
    return result.toString();
  }

  public static long parseHexLong(String hex, long defaultLong) {
    if (hex == null) {
      return defaultLong;
    }
    try {
      // A leading minus is accepted, but a "0x" prefix is not. Values outside the long range
      // return the default.
      return Long.valueOf(hex, 16);
    } catch (Exception e) {
      return defaultLong;
    }
  }

  /**
   * Return a string with non-printable ASCII characters replaced with spaces.
   *
   * @param data byte[] data
   * @param sep  optional separator appended after each character (null for none)
   * @return printable ASCII
   */
  public static String asciiPrintable(byte[] data, String sep) {
    // Collapse into ASCII range
    if (data == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder("");
    for (int i = 0; i < data.length; i++) {
      // Bytes are signed, so 128–255 are negative and are also replaced with a space.
      if (data[i] >= 32 && data[i] <= 126) {
        sb.append((char)data[i]);
      } else {
        sb.append(" ");
      }
      if (sep != null) {
        sb.append(sep);
      }
    }
    return sb.toString();
  }

  public static int compareNullSafe(String s1, String s2) {
    // Null sorts before any string, and two nulls compare equal.
    if ((s1 == null) != (s2 == null)) {
      return (s1 == null) ? -1 : 1;
    }
    if (s1 == null && s2 == null) {
      return 0;
    }
    return s1.compareTo(s2);
  }

  public static boolean isNullOrEmpty(String s) {
    return (s == null || s.isEmpty());
  }

  public static String base64Encode(String s) {
    // Uses the URL-safe alphabet without padding or line breaks, so base64Decode must use the same
    // flags. Both methods use the platform default charset.
    return Base64.encodeToString(s.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
  }

  public static String base64Decode(String s) {
    return new String(Base64.decode(s, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE));
  }

  public static String truncate(String str, String suffix, int desiredLength) {
    // A null result is turned into "".
    String result = org.apache.commons.lang3.StringUtils.abbreviate(str, suffix, desiredLength);
    if (result == null) {
      return "";
    } else {
      return result;
    }
  }
}
