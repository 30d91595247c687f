/*
 * Reads a remote HTTP resource as a byte stream, one buffer-sized chunk at a time, requesting each
 * chunk with a Range header. read serves bytes from the buffer, and when the buffer is used up or
 * dropped by skip it calls fillBufferWithRetry, which makes up to three fetchRange attempts.
 * fetchRange takes the chunk offset from bufferStart and bufferPos. It records whether the server
 * answered 206, and when it can, the total length that read uses to report end of stream.
 */
package com.evdelin.http;

import com.evdelin.app.BaseApplication;
import com.evdelin.util2.IoUtil;
import com.evdelin.util2.Logger2;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class RangeHttpInputStream extends InputStream {

    private static final String logTag = com.evdelin.util2.Logger2.tagFor(RangeHttpInputStream.class);
    private static final boolean debug = BaseApplication.isDebugBuild();

    /**
     * bufferStart is the absolute offset of buffer[0]; bufferPos is the next index to read, or -1
     * when the buffer holds nothing valid for bufferStart.
     */
    private byte[] buffer;
    private long bufferStart;
    private int bufferPos = -1;
    /**
     * Stays -1 until a 206 response reports the total length, or a response without 206 ends
     * within the buffer.
     */
    private long totalLength = -1;
    /**
     * Starts true so the first request is made; each response then sets it from whether the status
     * was 206, and any later request past offset 0 fails while it is false.
     */
    private boolean rangeSupported = true;
    private String url;

    public RangeHttpInputStream(String url, int bufferSize) {
        this.url = url;
        this.buffer = new byte[bufferSize];
        this.bufferStart = 0;
        this.bufferPos = -1;
        this.totalLength = -1;
    }

    public boolean isRangeSupported() {
        return rangeSupported;
    }

    @Override
    public int read() throws IOException {
        long pos = getPosition();

        // End of stream is known only after a 206 response, or a response without 206 that ends
        // within the buffer. Otherwise totalLength stays -1 and reads keep fetching.
        if (totalLength >= 0 && pos >= totalLength) {
            return -1;
        }

        // bufferPos equals buffer.length once the chunk is used up, which makes the next fetch
        // start at bufferStart + buffer.length.
        if (bufferPos == -1 || bufferPos >= buffer.length) {
            fillBufferWithRetry();

            if (bufferPos == -1) {
                // The buffer still has not been loaded somehow.
                throw new IllegalStateException();
            }
        }

        // The mask gives 0 to 255, so a data byte is never confused with the end-of-stream value
        // -1.
        int result = buffer[bufferPos++] & 0xff;
        return result;
    }

    @Override
    public long skip(long n) throws IOException {
        // A target inside the buffer just moves bufferPos. With a 1024-byte buffer at bufferPos
        // 1000, skip(20) moves to 1020, while skip(100) sets bufferStart to the old bufferStart +
        // 1100 and drops the buffer, so the next read fetches from there.
        if (bufferPos >= 0 && bufferPos + n >= 0 && (bufferPos + n) < buffer.length) {
            bufferPos += (int) n;
        } else {
            bufferStart = getPosition() + n;
            bufferPos = -1;
        }

        return n;
    }

    public long getPosition() {
        return bufferPos > 0 ? bufferStart + bufferPos : bufferStart;
    }

    private void fillBufferWithRetry() throws IOException {
        final int numRetries = 3;
        for (int i = 1; i <= numRetries; i++) {
            if (fetchRange(i, numRetries)) {
                break;
            }
        }
    }

    private boolean fetchRange(int retryCount, int maxRetries) throws IOException {
        HttpURLConnection connection = null;
        InputStream netStream = null;
        // A dropped buffer is refetched at bufferStart, and a used-up one continues with the
        // following chunk.
        long start = bufferPos == -1 ? bufferStart : bufferStart + buffer.length;
        if (start > 0 && !rangeSupported) {
            throw new IOException("Server does not support range requests");
        }
        long end = start + buffer.length - 1;

        try {
            URL urlObj = new URL(url);
            connection = (HttpURLConnection) urlObj.openConnection();

            RangeHeaders.RangeRequest range = new RangeHeaders.RangeRequest(start, end);
            connection.setRequestProperty(range.getHeaderName(),range.toHeaderValue());

            // Timeouts grow with each attempt: 5, 10, then 15 seconds.
            int timeout = 5000 * retryCount;
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);

            if (debug) { Logger2.verbose(logTag, "About to send HTTP request to " + urlObj); }
            if (debug) { Logger2.verbose(logTag, "  Range: " + range.toHeaderValue()); }
            int responseCode = connection.getResponseCode();
            if (debug) { Logger2.verbose(logTag, "Response code: " + responseCode); }

            rangeSupported = (responseCode == HttpURLConnection.HTTP_PARTIAL);
            if (!rangeSupported && start > 0) {
                throw new IOException("Server does not support range requests");
            }

            netStream = connection.getInputStream();

            if (rangeSupported) {
                String contentRangeStr = connection.getHeaderField("Content-Range");

                RangeHeaders.ContentRange contentRange = RangeHeaders.ContentRange.parse(contentRangeStr);
                if (contentRange == null) {
                    throw new IOException("Server did not return Content-Range");
                }
                if (debug) { Logger2.verbose(logTag, "  Content-Range: " + contentRange.toHeaderValue()); }
                if (contentRange.total == null) {
                    throw new IOException("Unknown length");
                }
                totalLength = contentRange.total;

                // "bytes 4096-4999/5000" expects 904 bytes; reading fewer is an error only when
                // the buffer was not filled either.
                long shouldRead = contentRange.end - contentRange.start + 1;
                int didRead = IoUtil.readFully(netStream, buffer);
                if (didRead != shouldRead) {
                    if (debug) {
                        Logger2.error(logTag, "Did not read all returned bytes. expected=" + shouldRead + ", got=" + didRead);
                    }
                    if (didRead < shouldRead && didRead < buffer.length) {
                        throw new IOException("Did not read all returned bytes");
                    }
                }
            } else {
                if (debug) {
                    Logger2.error(logTag, "Server does not support content-range: " + urlObj);
                }
                // Read as much of the stream as fits in the buffer
                int didRead = IoUtil.readFully(netStream, buffer);
                // A read shorter than the buffer means the body ended inside it, so start plus the
                // count becomes the known length; a negative count is treated as zero.
                if (didRead < buffer.length) {
                    totalLength = start + Math.max(didRead, 0);
                }
            }

            // The position is committed only after a successful read, so a failed attempt leaves
            // bufferStart and bufferPos as they were for the retry.
            bufferStart = start;
            bufferPos = 0;

        } catch (IOException e) {
            if (BaseApplication.isDebugBuild()) {
                Logger2.error(logTag, "HTTP request threw exception: " + e.toString());
            }
            // Earlier failures return false so fillBufferWithRetry tries again; the last failure
            // is rethrown to the reader.
            if (retryCount < maxRetries) {
                return false;
            } else {
                throw e;
            }

        } finally {
            // Errors while closing go to BaseApplication.assertFailWith and do not replace the
            // request's own outcome.
            try {
                if (netStream != null) {
                    netStream.close();
                }
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (Exception e) {
                BaseApplication.assertFailWith(e);
            }
        }
        return true;
    }
}
