/*
 * Parses M3U playlist text into entries, each holding URL lines together with an optional EXTINF
 * duration and title. The text counts as extended only when its first line is an EXTM3U header,
 * and EXTINF lines are read only then. Other lines starting with # are skipped. Any exception is
 * printed and makes the whole result null.
 */
package com.evdelin.media;

import com.evdelin.util2.NumberParser;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlaylistParser {
    /**
     * urls holds several lines when URL lines follow one another with no EXTINF between them.
     */
    public static class PlaylistEntry {
        public final int durationSeconds;
        public final String title;
        public final List<String> urls;

        public PlaylistEntry(int durationSeconds, String title, List<String> urls) {
            this.durationSeconds = durationSeconds;
            this.title = title;
            this.urls = urls;
        }
    }

    public final boolean isExtended;
    public final List<PlaylistEntry> entries;

    public PlaylistParser(boolean isExtended, List<PlaylistEntry> entries) {
        this.isExtended = isExtended;
        this.entries = entries;
    }

    public static PlaylistParser parse(String s) {
        try {
            List<PlaylistEntry> entries = new ArrayList<PlaylistEntry>();
            final BufferedReader reader = new BufferedReader(new StringReader(s));
            String line;
            Pattern extPrefix = Pattern.compile("^\\s*#\\s*EXTM3U\\s*$", Pattern.CASE_INSENSITIVE);
            Pattern infoMatch = Pattern.compile("^\\s*#\\s*EXTINF\\s*:\\s*([0-9-]+)\\s*,(.*)",
                    Pattern.CASE_INSENSITIVE);
            Pattern commentMatch = Pattern.compile("^\\s*#");
            boolean isExtended = false;
            int lineCount = 1;
            int lastDurationSeconds = -1;
            String lastTitle = null;
            List<String> lastUrls = null;
            while ((line = reader.readLine()) != null) {
                line = line.trim();

                Matcher infoMatcher;
                // lineCount is 1 only on the first line, so an EXTM3U header anywhere else is
                // skipped as a comment.
                if ((lineCount == 1) && extPrefix.matcher(line).matches()) {
                    isExtended = true;

                    // Extended Info
                } else if ((isExtended) && (infoMatcher = infoMatch.matcher(line)).find()
                        && infoMatcher.groupCount() >= 2) {
                    // Each EXTINF first closes the previous entry if it collected URLs. An EXTINF
                    // with no URLs after it is overwritten by the next one. Example:
                    // "#EXTINF:120,Song" followed by "a.mp3" gives a 120-second entry titled
                    // "Song".
                    if (lastUrls != null) {
                        entries.add(new PlaylistEntry(lastDurationSeconds, lastTitle, lastUrls));
                        lastUrls = null;
                    }
                    // The pattern admits digits and dashes, so "-1" reaches the parser. The -1
                    // argument is the fallback for text that does not parse.
                    lastDurationSeconds = NumberParser.parseIntOr(infoMatcher.group(1), -1);
                    lastTitle = infoMatcher.group(2);

                    // Add the reference
                } else if (!line.isEmpty() && !commentMatch.matcher(line).find()) {
                    // In a plain M3U, the duration stays -1 and the title null, so all URLs
                    // collect into one trailing entry.
                    if (lastUrls == null) {
                        lastUrls = new ArrayList();
                    }
                    lastUrls.add(line);
                }
                lineCount++;
            }

            // partial
            if (lastUrls != null) {
                entries.add(new PlaylistEntry(lastDurationSeconds, lastTitle, lastUrls));
            }

            return new PlaylistParser(isExtended, entries);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

}
