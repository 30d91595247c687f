package com.evdelin.http;

import android.net.Uri;


import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

import standin.upnp.MediaServerStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Reading a media server's file in byte-range windows, and asking for its size and type.
 */
@RunWith(RobolectricTestRunner.class)
public class RangeHttpInputStreamTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MediaServerStandIn server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    @Test
    public void readsTheWholeFileInRangeWindowsAndHeadsItsSizeAndType() throws Exception {
        byte[] content = new byte[100];
        // Seven is coprime with 256, so all 100 bytes differ. A window read from the wrong offset,
        // or read twice, therefore fails the array comparison.
        for (int i = 0; i < content.length; i++) content[i] = (byte) (i * 7);
        File album = new File(folder.getRoot(), "Album");
        album.mkdirs();
        Files.write(new File(album, "Track.mp3").toPath(), content);
        server = MediaServerStandIn.start(folder.getRoot(), "Files");
        // The media server numbers its objects in folder order: root 0, album 1, track 2.
        String url = server.getMediaUrl("2");

        // With 16-byte windows the 100 bytes need several range requests, the last one partial
        // (100 = 6 × 16 + 4).
        RangeHttpInputStream in = new RangeHttpInputStream(url, 16);
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read()) {
            read.write(b);
        }
        assertTrue(in.isRangeSupported());
        assertArrayEquals(content, read.toByteArray());

        // The server reports the exact 100-byte length, and its content type for the .mp3 track.
        NetworkUtils2.ResourceInfo info = NetworkUtils2.headResource(Uri.parse(url), 2, 1000);
        assertEquals(100, info.contentLength);
        assertEquals("audio/mpeg", info.contentType);
    }

    /**
     * A web server without range support: every request gets the whole body with 200. A length
     * of 0 sends the body chunked, without Content-Length.
     */
    private static HttpServer plainServer(byte[] body, long length) throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default. The
        // server binds to loopback only.
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        web.start();
        return web;
    }

    private static String urlOf(HttpServer web) {
        // The "/" context matches any path, so "/file" gets the same body.
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + web.getAddress().getPort() + "/file";
    }

    @Test
    public void endsAtTheEndOfAShortFileFromAServerWithoutRanges() throws Exception {
        byte[] content = "0123456789".getBytes(StandardCharsets.US_ASCII);
        HttpServer web = plainServer(content, content.length);
        try {
            // The 16-byte window is larger than the 10-byte file, so the stream must stop at the
            // body's real end rather than wait for more data.
            RangeHttpInputStream in = new RangeHttpInputStream(urlOf(web), 16);
            ByteArrayOutputStream read = new ByteArrayOutputStream();
            for (int b = in.read(); b != -1; b = in.read()) {
                read.write(b);
            }
            // This server ignores Range headers and always answers 200, so range support is
            // reported as false.
            assertFalse(in.isRangeSupported());
            assertArrayEquals(content, read.toByteArray());
        } finally {
            web.stop(0);
        }
    }

    @Test
    public void fetchesAChunkedBodyWithoutPadding() throws Exception {
        String playlist = "#EXTM3U\nhttp://radio.example/live.mp3\n";
        HttpServer web = plainServer(playlist.getBytes(StandardCharsets.UTF_8), 0);
        try {
            // The text must come back exactly, with no trailing bytes after the chunked body ends.
            assertEquals(playlist, NetworkUtils2.fetchText(Uri.parse(urlOf(web)), 1, 2000, 10000,
                    StandardCharsets.UTF_8));
        } finally {
            web.stop(0);
        }
    }
}
