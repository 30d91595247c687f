/*
 * Mutable start and end ints, both zero until set.
 */
package com.evdelin.quicktime;

class IntRange {
    public int start = 0;
    public int end = 0;
}
