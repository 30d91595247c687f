package com.evdelin.ffmpeg;

import java.util.Locale;

public class MetadataParser {
    public static class StreamTitle {
        private final String mValue;
        public StreamTitle(String value) { mValue = value; }
        public String getValue() { return mValue; }
    }

    /**
     * For example, "StreamTitle='A &amp; B';StreamUrl='';" gives "A & B". "&amp;" is replaced
     * before splitting so its ';' does not cut the pair. Keys ignore case, the last non-empty
     * title wins, and null means none was found.
     */
    public static StreamTitle parseStreamTitle(String input) {
        String[] kvStrings = input.replace("&amp;", "&").split(";");
        String title = null;

        if (kvStrings.length > 0) {
            for (String kvString : kvStrings) {
                // A limit of 2 keeps any '=' inside the value.
                String[] kv = kvString.split("=", 2);
                if (kv.length == 2) {
                    String k = kv[0].trim().toLowerCase(Locale.US);
                    String v = kv[1].trim();
                    // Quotes are stripped only when both ends are quoted and length is over 1.
                    if (v.length() > 1 && v.charAt(0) == '\'' && v.charAt(v.length() - 1) == '\'') {
                        v = v.substring(1, v.length() - 1);
                    }

                    if (v.length() > 0 && k.equals("streamtitle")) {
                        title = v;
                    }
                }
            }
        }

        return title == null ? null : new StreamTitle(title);
    }
}
