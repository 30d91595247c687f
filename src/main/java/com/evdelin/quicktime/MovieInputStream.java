/*
 * DataInputStream subtype adding no behaviour; reads big-endian values from the wrapped stream.
 */
package com.evdelin.quicktime;

import java.io.DataInputStream;
import java.io.InputStream;

public class MovieInputStream extends DataInputStream {
    public MovieInputStream(InputStream in) {
        super(in);
    }
}
