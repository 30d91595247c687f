package com.evdelin.upnp.client;

import com.evdelin.app.BaseApplication;
import com.evdelin.util2.Logger2;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jupnp.xml.ParserException;
import org.xml.sax.SAXParseException;

/**
 * Parses DIDL-Lite content, retrying after adding namespace declarations for prefixes
 * that the parser reports as undefined.
 */
public class DidlFallbackParser {
    private static final String TAG = com.evdelin.util2.Logger2.tagFor(DidlFallbackParser.class);
    private static final boolean debug = BaseApplication.isDebugBuild();

    /**
     * Parses a raw metadata string holding DIDL content.
     * <p/>
     * If parsing fails, missing namespace declarations are added to the root element
     * and the string is parsed again.
     *
     * @param rawMetadata The string holding DIDL content.
     * @throws Exception The first parse error, if no repair succeeded
     */
    public static DidlContentList parseWithFallback(String rawMetadata) throws Exception {
        try {
            return parseDidl(rawMetadata);
        } catch (Exception firstAttemptParseException) {
            // Repair starts from the first error, which must name the undefined prefix.
            DidlContentList repairedParse = repairNamespaces(rawMetadata, firstAttemptParseException);
            if (repairedParse != null) {
                return repairedParse;
            } else {
                // The first error is rethrown, not the last repair's error.
                throw firstAttemptParseException;
            }
        }
    }

    private static DidlContentList parseDidl(String rawMetadata) throws Exception {
        // Use parser that adds minor fixes.
        final DidlContentParser parser = new DidlContentParser();
        // A new parser is used for every attempt.
        return parser.parseDocument(rawMetadata);
    }

    /**
     * Repeatedly adds a missing namespace declaration to the DIDL-Lite root element and
     * re-parses, at most five times, so more than one missing namespace can be repaired.
     *
     * @param rawMetadata     Metadata
     * @param parseException  Exception that resulted from trying to parse the input string
     * @return The parsed content, or null if no repair worked
     */
    private static DidlContentList repairNamespaces(String rawMetadata, Exception parseException) {
        Exception lastParseException = parseException;
        String xml = rawMetadata;

        // Each round declares one prefix, so at most five missing prefixes can be repaired. A
        // document missing dc and upnp parses on the second round. The loop stops early once an
        // error cannot be repaired.
        for (int i = 0; i < 5; i++) {
            // Uses the previous attempt's error, so each round picks up the next undefined prefix.
            xml = addMissingNamespace("DIDL-Lite", xml, lastParseException);
            if (xml == null) {
                break;
            }
            try {
                return parseDidl(xml);
            } catch (Exception afterFixParseException) {
                lastParseException = afterFixParseException;
                if (debug) {
                    Logger2.warn(TAG, "Fixing namespace prefix didn't work: " + lastParseException);
                }
            }
        }
        return null;
    }

    /**
     * Adds a namespace declaration to the root element for a prefix that the parse error
     * reports as undefined.
     *
     * @param rootElementName Name of the root element.
     * @param xml   Argument to try and repair, in string form.
     * @param parseException Exception thrown during parsing of xml.
     * @return The string with the added declaration, or null if it could not be repaired.
     */
    protected static String addMissingNamespace(String rootElementName, String xml, Exception parseException) {
        Throwable exception = parseException;

        // Use the cause if it is an XML parse error, else the exception itself if it is one.
        Throwable cause = exception.getCause();
        // The cause is checked before the exception itself. Any other exception type cannot be
        // repaired.
        if (cause instanceof SAXParseException || cause instanceof ParserException) {
            exception = cause;
        } else if (parseException instanceof SAXParseException ||
                parseException instanceof ParserException) {
            exception = parseException;
        } else {
            return null;
        }

        String errorMsg = exception.getMessage();
        if (errorMsg == null) {
            return null;
        }

        Pattern pattern = Pattern.compile("undefined prefix: ([^ ]*)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(errorMsg);
        // This pattern always has exactly one group, so only a failed find() returns null here.
        if (!matcher.find() || matcher.groupCount() != 1) {
            return null;
        }
        String missinggNamespace = matcher.group(1);

        if (debug) {
            Logger2.warn(TAG, "Fixing missing namespace declaration for: " + missinggNamespace);
        }
        // Build XML namespace definition by dummy URN values.
        final String xmlNs =
                String.format(Locale.ROOT, "xmlns:%s=\"urn:%s:%s\"",
                        missinggNamespace, missinggNamespace, missinggNamespace);

        // Insert the xml namespace definition into the root element.
        String fixedXml = xml.replaceFirst("<" + rootElementName, "<" + rootElementName + " " + xmlNs + " ");
        // Unchanged text means the root element was not found. Returning null stops the loop
        // instead of parsing the same text again.
        if (fixedXml.equals(xml)) {
            return null;
        }
        return fixedXml;
    }
}
