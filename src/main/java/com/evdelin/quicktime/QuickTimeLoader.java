package com.evdelin.quicktime;

import android.util.Log;

import java.io.InputStream;

/**
 * Reads the QuickTime movie headers from a stream.
 */
@SuppressWarnings({"WeakerAccess", "CheckReturnValue"})
public class QuickTimeLoader {
    public static final String TAG = "d";

    /**
     * Returns the parsed movie, or null when the headers could not be loaded.
     */
    public static MovieInfo load(InputStream in) {
        // Set up initial parse context
        ParseContext context = new ParseContext();
        context.reader = new MovieInputStream(in);
        MovieInfo movie = new MovieInfo();
        // The root context is flagged top level before parsing starts.
        AtomContext atomContext = new AtomContext();
        atomContext.isTopLevel = true;

        // Do the parse
        QuickTimeParser.parse(context.reader, atomContext, movie);

        // A parse that finds no tracks counts as a failed load. The file type is logged to help
        // diagnosis, and callers must handle the null return.
        if (movie.trackCount == 0) {
            String file = QuickTimeParser.describeFileType(movie.fileType);
            String error = "Failed to load the QuickTime movie headers. File type: " + file;
            Log.e(TAG, error);
            return null;
        }
        return movie;
    }
}
