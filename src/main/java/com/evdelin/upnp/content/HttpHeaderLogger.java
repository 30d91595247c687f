/*
 * Writes every header name and value of a servlet request or response to the verbose log. Each
 * listing sits between start and end marker lines that carry the given length. These are protected
 * helpers for servlet subclasses.
 */
package com.evdelin.upnp.content;

import com.evdelin.util2.Logger2;

import java.util.Collection;
import java.util.Enumeration;

public class HttpHeaderLogger extends javax.servlet.http.HttpServlet {

    /**
     * Repeated headers log one line per value, because getHeaders returns every value stored under
     * a name. fileLength and the HTTP method appear only in the start marker.
     */
    protected void logRequestHeaders(String tag, javax.servlet.http.HttpServletRequest request, long fileLength) {
        Logger2.verbose(tag, "  --- START REQUEST HEADERS --- " + fileLength + ", METHOD=" + request.getMethod());
        Enumeration<String> names = request.getHeaderNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            Enumeration<String> entries = request.getHeaders(name);
            while (entries.hasMoreElements()) {
                String value = entries.nextElement();
                Logger2.verbose(tag, "  " + name + ": " + value);
            }
        }
        Logger2.verbose(tag, "  --- END REQUEST HEADERS ---");
    }


    /**
     * The servlet API returns response headers as Collections rather than Enumerations, hence the
     * for-each loops. Only headers already set when this is called are listed.
     */
    protected void logResponseHeaders(String tag, javax.servlet.http.HttpServletResponse response, long fileLength) {
        Logger2.verbose(tag, "  --- START RESPONSE HEADERS --- " + fileLength);
        Collection<String> names = response.getHeaderNames();
        for (String name : names) {
            Collection<String> entries = response.getHeaders(name);
            for (String entry : entries) {
                Logger2.verbose(tag, "  " + name + ": " + entry);
            }
        }
        Logger2.verbose(tag, "  --- END RESPONSE HEADERS ---");
    }

}
