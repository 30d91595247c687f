/*
 * Six public static volatile long values that any thread can read and overwrite, with writes
 * visible to other threads.
 */
package com.evdelin.h.constants;

public abstract class Constants {
    public static volatile long keyOne = 501371240L;
    public static volatile long keyTwo = 226630L;
    public static volatile long keyThree = 3113336L;
    public static volatile long keyFour = 9862092L;
    public static volatile long keyFive = 14214351L;
    public static volatile long keySix = 9158161L;
}
