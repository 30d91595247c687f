/*
 * Connects Java code to a native ffmpeg library: native methods run ffmpeg with command-line style
 * arguments and create or remove FIFO pipes, and private static methods take ffmpeg's log output
 * and stream metadata. Log text arrives in fragments that are buffered per thread until a newline
 * completes a line, which is then written through Logger2 at a matching level. Metadata is
 * dispatched through a shared concurrent map of callbacks keyed by URL or by the wildcard, so
 * registration and dispatch may happen on different threads.
 */
package com.evdelin.ffmpeg;

import com.evdelin.app.BaseApplication;
import com.evdelin.feedback.FeedbackReceiver;
import com.evdelin.util2.Logger2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Ff
{
    public static final int LOG_LEVEL_fatal = 8;
    public static final int LOG_LEVEL_error = 16;
    public static final int LOG_LEVEL_warning = 24;
    public static final int LOG_LEVEL_info = 32;
    public static final int LOG_LEVEL_verbose = 40;
    public static final int LOG_LEVEL_debug = 48;
    public static final int LOG_LEVEL_trace = 56;

    public static final String ALL_URLS = "*";

    /**
     * Holds fragments across calls until one contains a newline, one buffer per thread so that
     * concurrent runs do not mix their lines.
     */
    private static final ThreadLocal<String> sLine = new ThreadLocal<String>() {
        @Override
        protected String initialValue() {
            return "";
        }
    };
    private static final String TAG = Logger2.tagFor(Ff.class);
    private static void logCallback(int level, String message) {
        // Every fragment is appended to this thread's buffer first, so "abc" followed by "def\n"
        // logs the single line "abcdef".
        String pending = sLine.get() + message;
        sLine.set(pending);

        if (message.contains("\n")) {
            // Strips only one newline at the very end of the buffered text; newlines inside it
            // stay in the message.
            message = pending.replaceFirst("\n$", "");

            // Report errors returned from the server ("Server returned ...")
            if (level <= LOG_LEVEL_error) {
                String searchString = "Server returned";
                int position = message.indexOf(searchString);
                if (position >= 0) {
                    FeedbackReceiver.error(BaseApplication.getAppContext(), "aa", message.substring(position));
                }
            }

            log(level, "FFMPEG LOG:" + level + ": " + message);
            // Resetting after each emitted line keeps the next line from repeating this one's
            // text.
            sLine.set("");
        }
    }

    /**
     * Picks the first threshold the level does not exceed, so 24 logs as a warning and 30 as info;
     * levels above 48, such as trace, match no branch and are not logged.
     */
    private static void log(int level, String message) {
        if (level <= LOG_LEVEL_error) {
            Logger2.error(TAG, message);
        } else if (level <= LOG_LEVEL_warning) {
            Logger2.warn(TAG, message);
        } else if (level <= LOG_LEVEL_info) {
            Logger2.info(TAG, message);
        } else if (level <= LOG_LEVEL_verbose) {
            Logger2.debug(TAG, message);
        } else if (level <= LOG_LEVEL_debug) {
            Logger2.verbose(TAG, message);
        }

    }

    /**
     * Holds at most one callback per key; adding under an existing key replaces the old callback,
     * and ConcurrentHashMap rejects null keys and null callbacks.
     */
    private static final Map<String, MetadataCallback> mMetadataCallbackMap = new ConcurrentHashMap<>();

    public interface MetadataCallback  {
        void onMetadata(String urlOrWildcard, String tag, String value);
    }

    public static void addMetadataCallback(String urlOrWildcard, MetadataCallback callback) {
        mMetadataCallbackMap.put(urlOrWildcard, callback);
    }

    public static void removeMetadataCallback(String urlOrWildcard) {
        mMetadataCallbackMap.remove(urlOrWildcard);
    }

    public static void removeAllMetadataCallbacks() {
        mMetadataCallbackMap.clear();
    }

    private static void metadataCallback(String url, String tag, String value) {
        if (tag == null || value == null) {
            return;
        }

        log(LOG_LEVEL_info, "METADATA CALLBACK:");
        log(LOG_LEVEL_info, "  url=" + url);
        log(LOG_LEVEL_info, "  type=" + tag);
        log(LOG_LEVEL_info, "  metadata=" + value);

        // A callback registered for the exact URL wins over the wildcard one; a null URL only
        // reaches the wildcard callback and is passed on as an empty string.
        MetadataCallback callback = url != null ? mMetadataCallbackMap.get(url) : null;
        if (callback == null) {
            callback = mMetadataCallbackMap.get(ALL_URLS);
        }
        if (url == null) {
            url = "";
        }
        if (callback != null) {
            callback.onMetadata(url, tag, value);
        }
    }

    ///////////////////////////////////////////////////
    // JNI methods.
    ///////////////////////////////////////////////////

    native int ffmpeg(String... args);

    native void fixupLibraries();

    // Creates a FIFO pipe which can be read and written
    // like a file.
    native int nativeMakeFifo(String fileName);
    native int nativeRemoveFifo(String fileName);
}
