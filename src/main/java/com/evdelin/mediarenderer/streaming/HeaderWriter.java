package com.evdelin.mediarenderer.streaming;

import com.evdelin.util2.Logger2;

import javax.a.b.e_2;

public class HeaderWriter {

	private final static String logTag = Logger2.tagFor(HeaderWriter.class);

	public static void addHeader(e_2 response, String name, String value) {
		Logger2.warn(logTag, "Response header=" + name + ": " + value);
		response.a(name, value);
	}

}
