/*
 * Input stream, read position, and an 8-byte header buffer.
 */
package com.evdelin.quicktime;

import java.io.DataInputStream;

class AtomReader {
    public int bufferPos = 0;
    public DataInputStream input;
    public byte[] header = new byte[8];
}
