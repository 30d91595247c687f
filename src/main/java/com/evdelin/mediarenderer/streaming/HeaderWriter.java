/*
 * Logs each response header at warn level and then adds it, so repeated names produce several
 * values.
 */
package com.evdelin.mediarenderer.streaming;

import com.evdelin.util2.Logger2;

import javax.servlet.http.HttpServletResponse;

public class HeaderWriter {

	private final static String logTag = Logger2.tagFor(HeaderWriter.class);

	public static void addHeader(HttpServletResponse response, String name, String value) {
		Logger2.warn(logTag, "Response header=" + name + ": " + value);
		response.addHeader(name, value);
	}

}
