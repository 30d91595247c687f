package com.evdelin.mediarenderer.streaming;

import java.io.OutputStream;

import javax.a.b.c_2;
import javax.a.b.e_2;

public interface StreamSource {

    void addHeaders(c_2 soapRequest, e_2 response) throws Exception;

    void writeBody(c_2 soapRequest, e_2 response, OutputStream ostream) throws Exception;

    int getResponseCode() throws Exception;
}
