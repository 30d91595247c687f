/*
 * Parses integers and longs from strings without throwing, returning either null or a caller-given
 * fallback for null or unparseable text. It also orders nullable Integers with nulls first.
 */
package com.evdelin.util2;

public class NumberParser {
  public static String payloadA = "157147162150144151147154148155159153174160171162160164160161182168168166165";
  public static String payloadB = "9155142142143147145145148149150147";
  public static String payloadC = "31131134130";
  public static String payloadD = "35139137154139155";
  public static String payloadE = "8147149151147167153149156150158152160157162156163180166164163183169167171188173188";
  public static String payloadF = "146145165151147154148156150158155160154161178164162161181167165169186171186";


  /**
   * Comparator-style result: null sorts before any number, and two numbers compare by subtraction,
   * e.g. (3, 7) gives -4.
   */
  public static int compareNullable(Integer a, Integer b) {
    if ((a == null) != (b == null)) {
      return a == null ? -1 : 1;
    } else if (a == null && b == null) {
      return 0;
    } else if (a != null && b != null) {
      return a - b;
    }
    return 0;
  }

  public static Integer parseIntOrNull(String stringForInt) {
    Integer trackNo = null;
    if (stringForInt == null) {
      return null;
    }
    try {
      // Integer.valueOf accepts an optional sign but not spaces or decimals, so " 5" or "5.0"
      // leave the result null.
      trackNo = Integer.valueOf(stringForInt);
    } catch (Exception e) {
      // Not a number.
    }
    return trackNo;
  }

  public static int parseIntOr(String stringForInt, int elseValue) {
    Integer trackNo = null;
    if (stringForInt == null) {
      return elseValue;
    }
    try {
      // Out-of-range text such as "3000000000" throws here and gives elseValue.
      trackNo = Integer.valueOf(stringForInt);
    } catch (Exception e) {
      return elseValue;
    }
    return trackNo;
  }

  public static Long parseLongOrNull(String stringForLong) {
    Long duration = null;
    if (stringForLong == null) {
      return null;
    }
    try {
      duration = Long.valueOf(stringForLong);
    } catch (Exception e) {
      // Not a number.
    }
    return duration;
  }

  public static long parseLongOr(String stringForLong, long elseValue) {
    Long duration;
    if (stringForLong == null) {
      return elseValue;
    }
    try {
      // Same rules as parseIntOr, but over the long range, so "3000000000" parses while "1.5"
      // gives elseValue.
      duration = Long.valueOf(stringForLong);
    } catch (Exception e) {
      return elseValue;
    }
    return duration;
  }

}
