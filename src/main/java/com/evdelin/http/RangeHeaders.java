/*
 * Builds and parses HTTP byte-range header values. RangeRequest turns optional start and end
 * offsets into a Range request value, and ContentRange parses and rebuilds the Content-Range value
 * sent with a partial response, with inclusive offsets in both.
 */
package com.evdelin.http;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RangeHeaders {
    /**
     * Value of the Range header of an HTTP request.
     */
    public static class RangeRequest {
        public Long start;
        public Long end;

        public RangeRequest(Long start, Long end) {
            this.start = start;
            this.end = end;
        }

        /**
         * A missing bound is left out on its side of the dash: start 0 and end 1023 give
         * "bytes=0-1023", and start 100 with no end gives "bytes=100-".
         */
        public String toHeaderValue() {
            StringBuilder sb = new StringBuilder();
            sb.append("bytes=");
            if (start != null) {
                sb.append(start);
            }
            sb.append("-");
            if (end != null) {
                sb.append(end);
            }
            return sb.toString();
        }

        public String getHeaderName() {
            return headerKey();
        }

        public static String headerKey() {
            return "Range";
        }
    }

    public static class ContentRange {
        public long start;
        public long end;
        public Long total;

        public ContentRange(long start, long end, Long total) {
            this.start = start;
            this.end = end;
            this.total = total;
        }

        /**
         * Returns null for null text, for text that does not match, or for numbers too large for a
         * long; an asterisk total becomes a null total.
         */
        public static ContentRange parse(String text) {
            if (text == null) {
                return null;
            }

            Pattern pattern = Pattern.compile("\\s*bytes\\s+(\\d+)-(\\d+)/(\\d+|\\*)\\s*");
            Matcher matcher = pattern.matcher(text);
            if (!matcher.matches()) {
                return null;
            }

            try {
                long start = Long.parseLong(matcher.group(1));
                long end = Long.parseLong(matcher.group(2));
                String totalStr = matcher.group(3);
                Long total = totalStr.equals("*") ? null : Long.parseLong(totalStr);
                return new ContentRange(start, end, total);
            } catch (Exception ignored) {
                return null;
            }
        }

        public String toHeaderValue() {
            String result = "bytes " + start + "-" + end + "/";
            if (total == null) {
                result += "*";
            } else {
                result += total;
            }
            return result;
        }
    }
}
