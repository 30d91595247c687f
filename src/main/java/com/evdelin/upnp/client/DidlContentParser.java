package com.evdelin.upnp.client;

import com.evdelin.app.BaseApplication;
import com.evdelin.util2.Logger2;

import java.io.StringReader;

import org.jupnp.model.types.Datatype;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.xml.sax.InputSource;

/**
 * DIDL parser whose integer, long and boolean reads fall back to a default value instead of
 * failing.
 */
public class DidlContentParser extends DIDLParser {
    private static final String logTag = Logger2.tagFor(DidlContentParser.class);
    private static final boolean debug = BaseApplication.isDebugBuild();


    public DidlContentList parseDocument(String didlDoc) throws Exception {
        // DidlFallbackParser cannot repair this RuntimeException, so empty input fails without any
        // retry.
        if (didlDoc == null || didlDoc.length() == 0)
            throw new RuntimeException("Null or empty XML");

        // A new list is created on each call and returned once parsing finishes.
        DidlContentList didlContent = new DidlContentList();
        createRootHandler(didlContent, this);
        parse(new InputSource(new StringReader(didlDoc)));
        return didlContent;
    }

    /**
     * Return value if parseable, otherwise return default value. Track if error to warn in Debug build.
     *
     * @return Value
     */
    protected Integer a(String value, int defaultValue, String elementName) {
        try {
            // A null value or one outside int range also throws NumberFormatException and gets the
            // default.
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            // Release builds substitute the default silently.
            if (debug) {
                Logger2.warn(logTag, "Invalid Integer value for " + elementName + ", val=" + value);
            }
            return defaultValue;
        }
    }

    /**
     * Return value if parseable, otherwise return default value. Track if error to warn in Debug build.
     *
     * @return Value
     */
    protected Long a(String value, long defaultValue, String elementName) {
        try {
            return Long.valueOf(value);
        } catch (NumberFormatException e) {
            if (debug) {
                Logger2.warn(logTag, "Invalid Long value for " + elementName + ", val=" + value);
            }
            return defaultValue;
        }
    }

    /**
     * Return value if parseable, otherwise return default value. Track if error to warn in Debug build.
     *
     * @return Value
     */
    protected Boolean a(String value, boolean defaultValue, String elementName) {
        try {
            // Any exception from the conversion gives the default, not only number format errors.
            return (Boolean) Datatype.Builtin.BOOLEAN.getDatatype().valueOf(value);
        } catch (Exception e) {
            if (debug) {
                Logger2.warn(logTag, "Invalid BuiltinBoolean value for " + elementName + ", val=" + value);
            }
            return defaultValue;
        }
    }
}
