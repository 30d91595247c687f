/*
 * Supplies the headers, status code and body for one stream. StreamServlet calls addHeaders, then
 * getResponseCode, and calls writeBody only for GET.
 */
package com.evdelin.mediarenderer.streaming;

import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface StreamSource {

    void addHeaders(HttpServletRequest soapRequest, HttpServletResponse response) throws Exception;

    void writeBody(HttpServletRequest soapRequest, HttpServletResponse response, OutputStream ostream) throws Exception;

    int getResponseCode() throws Exception;
}
