package com.evdelin.upnp.content;

import com.evdelin.util2.Strings;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The /msp servlet serves a file of this phone by URI, in byte ranges, with validators.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaStreamServletTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Server server;
    private String fileUrl;
    private final byte[] content = new byte[100];

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < content.length; i++) content[i] = (byte) i;
        File file = folder.newFile("Song.mp3");
        Files.write(file.toPath(), content);

        // Mounted the way StreamingServerManager mounts it.
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        handler.setContextPath("/msp");
        handler.addServlet(new ServletHolder(new MediaStreamServlet(RuntimeEnvironment.getApplication())), "/*");
        server.setHandler(handler);
        server.start();
        fileUrl = "http://127.0.0.1:" + connector.getLocalPort() + "/msp/URI/"
                + Strings.base64Encode("file://" + file.getAbsolutePath()) + "/" + Strings.base64Encode("Song");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void servesRequestedRangeWithTheFilesAudioType() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(fileUrl).openConnection();
        connection.setRequestProperty("Range", "bytes=10-19");

        assertEquals(206, connection.getResponseCode());
        assertEquals("bytes 10-19/100", connection.getHeaderField("Content-Range"));
        assertEquals("audio/mpeg", connection.getContentType());
        try (InputStream in = connection.getInputStream()) {
            byte[] expected = new byte[10];
            System.arraycopy(content, 10, expected, 0, 10);
            assertArrayEquals(expected, in.readAllBytes());
        }
    }

    @Test
    public void servesTheWholeFileForASuffixRangeLongerThanTheFile() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(fileUrl).openConnection();
        connection.setRequestProperty("Range", "bytes=-200");

        assertEquals(206, connection.getResponseCode());
        assertEquals("bytes 0-99/100", connection.getHeaderField("Content-Range"));
        try (InputStream in = connection.getInputStream()) {
            assertArrayEquals(content, in.readAllBytes());
        }
    }

    @Test
    public void separatesEachPartsHeadersFromItsBytesInAMultipartReply() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(fileUrl).openConnection();
        connection.setRequestProperty("Range", "bytes=0-1,5-6");

        assertEquals(206, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            String body = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
            assertTrue(body, body.contains("Content-Range: bytes 0-1/100\r\n\r\n\u0000\u0001\r\n"));
            assertTrue(body, body.contains("Content-Range: bytes 5-6/100\r\n\r\n\u0005\u0006\r\n"));
        }
    }

    @Test
    public void answersNotModifiedForTheSameEntityTagAndNotFoundForUnknownPaths() throws Exception {
        HttpURLConnection first = (HttpURLConnection) new URL(fileUrl).openConnection();
        assertEquals(200, first.getResponseCode());
        String eTag = first.getHeaderField("ETag");
        first.getInputStream().close();

        HttpURLConnection again = (HttpURLConnection) new URL(fileUrl).openConnection();
        again.setRequestProperty("If-None-Match", eTag);
        assertEquals(304, again.getResponseCode());

        HttpURLConnection missing = (HttpURLConnection) new URL(fileUrl.replace("/URI/", "/NONE/")).openConnection();
        assertEquals(404, missing.getResponseCode());
    }
}
