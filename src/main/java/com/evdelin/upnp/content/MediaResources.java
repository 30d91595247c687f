/*
 * Wraps a media source behind one interface an HTTP server can stream: length, last-modified time,
 * range support, open/close, and copy2 of a byte range into an OutputStream. FileResource reads a
 * local path through a RandomAccessFile. ContentUriResource reads an Android content URI through a
 * ParcelFileDescriptor, falling back to an InputStream when no descriptor is returned. Callers
 * open() before copy2 and close() afterwards. copy2 moves data in 10240-byte chunks, and on its
 * partial path trims the last chunk so no more than the requested length is written.
 */
package com.evdelin.upnp.content;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.evdelin.app.BaseApplication;
import com.evdelin.provider.UriMetadata;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.Strings;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public class MediaResources {


    // ------------
    // Static/final
    // ------------

    private static String LOG_TAG = "MSDS";
    /**
     * Gates every debug and error log call in this class; while false, all of them are skipped.
     */
    private static boolean DEBUG = false;


    static String getLogTag() {
        return LOG_TAG;
    }

    // --------------------------------
    // Class type definitions and enums
    // --------------------------------

    static public abstract class MediaResource {

        public abstract String getName();

        /**
         * Takes the last path segment through FilenameUtils.getName. If that is null or empty, for
         * example for a path ending in a slash such as "/music/", the whole path is returned
         * instead.
         */
        public String getDisplayName() {
            String fileName = org.apache.commons.io.FilenameUtils.getName(getPath());
            if (Strings.isNullOrEmpty(fileName)) {
                fileName = getPath();
            }
            return fileName;
        }

        public abstract String getPath();

        public abstract boolean supportsRange();

        public abstract long getContentLength();

        public abstract long getLastModified();

        public abstract void open() throws IOException;

        public abstract void close();

        public abstract void copy2(OutputStream out, long start, long inputLength) throws IOException;

        /**
         * Swallows the IOException from close, so a close() implementation can release several
         * handles in a row without aborting.
         */
        protected void closeQuietly(Closeable closeable) {
            try {
                if (closeable != null) {
                    closeable.close();
                }
            } catch (IOException ignored) {
            }
        }

    }

    static public class FileResource extends MediaResource {

        private String path;
        private String name;
        private File file;
        private RandomAccessFile randomAccessFile;

        public FileResource(String path, String name) {
            this.path = path;
            this.name = name;

            // Add beginning slash for file lookup
            file = new File("/", path);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public boolean supportsRange() {
            // Range requests are offered only when the file exists at the slash-rooted path. For a
            // missing file, java.io.File reports length and lastModified as 0.
            return file.exists();
        }

        @Override
        public long getContentLength() {
            return file.length();
        }

        @Override
        public long getLastModified() {
            return file.lastModified();
        }

        @Override
        public void open() throws IOException {
            // Opens read-only. Until this runs, copy2 throws IllegalStateException.
            randomAccessFile = new RandomAccessFile(path, "r");
        }

        @Override
        public void close() {
            closeQuietly(randomAccessFile);
            // Clearing the handle makes a later copy2 throw IllegalStateException until open()
            // runs again.
            randomAccessFile = null;
        }

        @Override
        public void copy2(OutputStream out, long start, long inputLength) throws IOException {
            if (randomAccessFile == null) {
                throw new IllegalStateException();
            }
            byte[] buffer = new byte[10240];
            int readLength;
            // A partial copy runs only when inputLength is known (not -1) and differs from the
            // file size. Otherwise the whole file is streamed from the current file pointer.
            if (randomAccessFile.length() != inputLength && inputLength != -1) {
                randomAccessFile.seek(start);
                while ((readLength = randomAccessFile.read(buffer)) > 0) {
                    inputLength -= readLength;
                    if (inputLength <= 0) {
                        // inputLength goes negative by the overshoot, so adding it trims the last
                        // chunk. For example, asking for 15000 bytes: the first 10240-byte read
                        // leaves 4760, the second leaves -5480, and 10240 + (-5480) = 4760 bytes
                        // are written. If the file ends first, read returns -1 and the loop simply
                        // stops.
                        out.write(buffer, 0, readLength + (int) inputLength);
                        break;
                    } else {
                        out.write(buffer, 0, readLength);
                    }
                }
            } else {
                while ((readLength = randomAccessFile.read(buffer)) > 0) {
                    out.write(buffer, 0, readLength);
                }
            }
        }
    }

    static public class ContentUriResource extends MediaResource {

        private final Context context;
        private final Uri uri;
        private final String name;

        /**
         * open() fills at most one of these two. pfd is tried first, and inputStream only when no
         * descriptor comes back.
         */
        ParcelFileDescriptor pfd;
        InputStream inputStream;
        private UriMetadata.FileInfo contentInfo;

        public ContentUriResource(Context context, Uri contentUri, String name) {
            this.context = context;
            this.uri = contentUri;
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getPath() {
            return uri.getPath();
        }

        @Override
        public boolean supportsRange() {
            // Always true, whether or not a descriptor can be opened. copy2 still streams
            // everything when only an InputStream is available.
            return true;
        }

        @Override
        public long getContentLength() {
            // Opens the resource as a side effect. A stream-only URI or a failed open yields -1. A
            // failed metadata query yields whatever size a freshly constructed FileInfo holds.
            try {
                open();
                if (pfd == null) {
                    return -1L;
                }

                return getContentInfo().size;
            } catch (IOException e) {
                return -1L;
            }
        }

        @Override
        public long getLastModified() {
            // No modification time is looked up; every call reports the current time.
            return System.currentTimeMillis();
        }

        @Override
        public void open() throws IOException {
            // Does nothing once either handle is set, so calls after the first successful open
            // reuse the existing handle.
            if (pfd == null && inputStream == null) {
                try {
                    // Try pfd
                    pfd = context.getContentResolver().openFileDescriptor(uri, "r");
                    if (pfd != null) {
                        if (DEBUG) Logger2.debug(LOG_TAG, "Opened contentPfd: " + uri.toString());
                        return;
                    }

                    // Fall back to an input stream
                    inputStream = context.getContentResolver().openInputStream(uri);
                    if (inputStream != null) {
                        if (DEBUG) Logger2.debug(LOG_TAG, "Opened contentInputStream: " + uri.toString());
                        return;
                    }
                } catch (SecurityException e) {
                    if (DEBUG) Logger2.error(LOG_TAG, e.toString());
                    // A SecurityException shows the user a message with code 1009. It is rethrown
                    // as an IOException, so callers handle it like any other open failure.
                    BaseApplication.showMessageWithCode("Expired shared media permission", 1009);
                    throw new IOException("Permissions for shared media have expired");
                }

                // Reached only when both the descriptor and the stream came back null.
                throw new IOException("Cannot open input stream: " + uri.toString());
            }
        }

        @Override
        public void close() {
            closeQuietly(pfd);
            closeQuietly(inputStream);
        }

        @Override
        public void copy2(OutputStream out, long start, long inputLength) throws IOException {
            if (DEBUG) Logger2.debug(LOG_TAG, "copy(): start=" + start + ", length=" + inputLength);

            if (DEBUG) Logger2.debug(LOG_TAG, "  contentPfd=" + pfd +
                    ", contentInputStream=" + inputStream);
            if (pfd == null && inputStream == null) {
                throw new IOException("contentPfd == null && contentInputStream == null");
            }

            // Calls open(), which returns at once because a handle is already set, then reads the
            // size from the cached metadata.
            long contentLength = getContentLength();
            if (DEBUG) Logger2.debug(LOG_TAG, "  inputLength=" + inputLength);

            byte[] buffer = new byte[10240];
            int readLength;
            // Seeking needs a descriptor, a known content size, and a known requested length that
            // differs from it. For a 1,000,000-byte item, inputLength 500,000 takes this branch,
            // while 1,000,000 or -1 streams everything.
            if (pfd != null && contentLength != inputLength && contentLength >= 0 && inputLength != -1) {
                if (DEBUG) Logger2.debug(LOG_TAG, "  writing partial range using contentPfd");
                FileInputStream inputStream = new FileInputStream(pfd.getFileDescriptor());
                FileChannel fileChannel = inputStream.getChannel();
                // Positioning the descriptor's channel moves the file offset that the
                // FileInputStream then reads from.
                fileChannel.position(start);
                while ((readLength = inputStream.read(buffer)) > 0) {
                    inputLength -= readLength;
                    if (inputLength <= 0) {
                        // Same trimming as in FileResource: the negative remainder shortens the
                        // final chunk to the exact requested length.
                        out.write(buffer, 0, readLength + (int) inputLength);
                        break;
                    } else {
                        out.write(buffer, 0, readLength);
                    }
                }
            } else if (pfd != null) {
                if (DEBUG) Logger2.debug(LOG_TAG, "  writing full range using contentPfd");
                FileInputStream inputStream = new FileInputStream(pfd.getFileDescriptor());
                while ((readLength = inputStream.read(buffer)) > 0) {
                    out.write(buffer, 0, readLength);
                }
            } else if (inputStream != null) {
                if (DEBUG) Logger2.debug(LOG_TAG, "  writing full range using contentInputStream");
                // A plain InputStream cannot seek, so start is ignored and the whole content is
                // written.
                while ((readLength = inputStream.read(buffer)) > 0) {
                    out.write(buffer, 0, readLength);
                }
            } else {
                throw new IllegalStateException();
            }

        }

        /**
         * Queries the metadata once and caches it. A failed query caches an empty FileInfo, so
         * later calls do not repeat it. Synchronized so concurrent callers share one query.
         */
        private synchronized UriMetadata.FileInfo getContentInfo() {
            if (contentInfo == null) {
                contentInfo = UriMetadata.queryFileInfo(context, uri);
                if (contentInfo == null) {
                    contentInfo = new UriMetadata.FileInfo();
                    if (DEBUG) Logger2.error(LOG_TAG,
                            "Failed to get contentInfo: " + uri.toString());
                } else {
                    if (DEBUG) Logger2.debug(LOG_TAG,
                            "contentInfo.displayName: " + contentInfo.displayName);
                    if (DEBUG) Logger2.debug(LOG_TAG,
                            "contentInfo.contentLength: " + contentInfo.size);
                    if (DEBUG) Logger2.debug(LOG_TAG,
                            "contentInfo.contentType: " + contentInfo.mimeType);
                }
            }
            return contentInfo;
        }

    }

}
