/*
 * Offset and size for one track, both zero by default.
 */
package com.evdelin.quicktime;

class TrackInfo {
    public int offset = 0;
    public int size = 0;
}
