package com.evdelin.stream;

import com.evdelin.http.RangeHttpInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Wraps an {@link InputStream} and passes all reads to a {@link OutputStream}.
 *
 * This is used by music file parsing routines so we a) know how many bytes have been read and b)
 * receive a copy of them in a cache file.
 */
@SuppressWarnings("FieldCanBeLocal")
public class TeeInputStream {

    private InputStream source = null;
    private OutputStream sink = null;
    private ReadListener listener = null;

    // For metadata parsing only! streamed via audio codec it will not be accurate
    public int bytesRead = 0;

    /**
     * Shared scratch space for the fixed-width integer reads in StreamReader, which use at most 4
     * of the 8 bytes, so one stream must not serve two overlapping reads.
     */
    public byte[] headerBuffer = new byte[8]; // For use by StreamReader

    public TeeInputStream(InputStream source, OutputStream sink, ReadListener listener) {
        this.source = source;
        this.sink = sink;
        this.listener = listener;
    }

    /**
     * Returns the source's count, or -1 at end of stream. The listener and sink see a chunk only
     * when a sink is set and data arrived.
     */
    public int read(byte[] buffer, int offset, int byteCount) throws IOException {
        int bytesJustRead = source.read(buffer, offset, byteCount);

        if (sink != null && bytesJustRead != -1) {
            if (listener != null) {
               listener.onData(buffer, bytesJustRead, bytesRead);
            }

            sink.write(buffer,0, bytesJustRead);
        }

        // This class never updates bytesRead itself, so the listener's total is the count before
        // this chunk.
        return bytesJustRead; // Done by caller: bytesRead += bytesJustRead;
    }

    public long skip(long numBytesToSkip) throws IOException {
        // Only a range-capable source with no cache may skip directly. Otherwise skipped bytes
        // must still reach the cache and listener, so they are read through.
        if (sink == null && source instanceof RangeHttpInputStream) {
            // Sink (cache) is turned off, we can skip
            return source.skip(numBytesToSkip);
        }

        int bytesSkipped = 0;
        int numBytesRemaining = (int) numBytesToSkip;
        while (numBytesRemaining > 0) {
            // Read bytes
            int bytesJustRead = source.read(skipBuffer, 0, Math.min(numBytesRemaining, skipBuffer.length));
            // End of stream or an empty read ends the skip early, returning the short count.
            if (bytesJustRead <= 0) {
                return bytesSkipped;
            }

            if (listener != null) {
                listener.onData(skipBuffer, bytesJustRead, bytesRead);
            }

            if (sink != null) {
                sink.write(skipBuffer,0, bytesJustRead);
            }

            // If consider what we already read
            bytesSkipped += bytesJustRead;
            numBytesRemaining = (int) (numBytesToSkip - bytesSkipped);
        }
        return bytesSkipped;
    }

    /**
     * Skips are read through in chunks of at most 1024 bytes.
     */
    byte[] skipBuffer = new byte[1024];

    public static abstract class ReadListener {
        public abstract void onData(byte[] buffer, int length, long totalRead);
    }

}
