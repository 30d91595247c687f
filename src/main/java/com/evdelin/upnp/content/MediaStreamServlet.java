package com.evdelin.upnp.content;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Audio.Albums;
import android.provider.MediaStore.Audio.Media;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.evdelin.app.BaseApplication;
import com.evdelin.http.UriUtils;
import com.evdelin.media.FormatDetector.FileFormat;
import com.evdelin.upnp.content.MediaResources.MediaResource;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.Strings;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;

import org.eclipse.jetty.io.EofException;

public class MediaStreamServlet extends HttpHeaderLogger {
  private static final String TAG = Logger2.tagFor(MediaStreamServlet.class);
  private final Context context;
  private long requestCounter = 1L;

  public MediaStreamServlet(Context context) {
    super();
    this.context = context;
  }

  private synchronized long nextRequestId() {
    return this.requestCounter++;
  }

  @Override
  public void init() throws javax.servlet.ServletException {
  }

  // HEAD request
  @Override
  protected void doHead(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) throws javax.servlet.ServletException, IOException {
    try {
      final long requestId = nextRequestId();
      if (BaseApplication.isDebugBuild()) {
        Logger2.verbose(TAG, "======= NEW HEAD REQUEST: requestId=" + requestId);
        logRequestHeaders(TAG, request, requestId);
      }

      handleRequest(request, response, false);

      if (BaseApplication.isDebugBuild()) {
        Logger2.verbose(TAG, "======= Returning from servlet HEAD request with code: " + response.getStatus() + ", "
            + " requestId=" + requestId);
        logResponseHeaders(TAG, response, requestId);
      }
    } catch (SecurityException e) {
      Logger2.error(TAG, "Security exception: " + e);
      response.sendError(403);
    } catch (Throwable t) {
      Logger2.error(TAG, "Exception in doHead: " + t);
      throw t;
    }
  }


  // GET request
  @Override
  protected void doGet(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) throws javax.servlet.ServletException, IOException {
    try {
      final long requestId = nextRequestId();
      if (BaseApplication.isDebugBuild()) {
        Logger2.verbose(TAG, "======= NEW GET REQUEST: requestId=" + requestId);
        logRequestHeaders(TAG, request, requestId);
      }

      // Notify before serving a new GET request; HEAD requests do not do this.
      HttpServerLocks.fire().trigger();

      handleRequest(request, response, true);

      if (BaseApplication.isDebugBuild()) {
        Logger2.verbose(TAG, "======= Returning from servlet GET request with code: " + response.getStatus() + ", "
            + " requestId=" + requestId);
        logResponseHeaders(TAG, response, requestId);
      }
    } catch (SecurityException e) {
      Logger2.error(TAG, "Security exception: " + e);
      response.sendError(403);
    } catch (EofException e) {
      Logger2.warn(TAG, "Exception in doGet: " + e);
      throw e;
    } catch (Throwable t) {
      Logger2.error(TAG, "Exception in doGet: " + t);
      throw t;
    }
  }

  // OPTIONS request
  @Override
  protected void doOptions(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) throws javax.servlet.ServletException, IOException {
    try {
      final long requestId = nextRequestId();
      if (BaseApplication.isDebugBuild()) {
        Logger2.verbose(TAG, "======= NEW OPTIONS REQUEST: requestId=" + requestId);
        logRequestHeaders(TAG, request, requestId);
      }

      addCorsHeaders(response);

      if (BaseApplication.isDebugBuild()) {
        Logger2.verbose(TAG, "======= Returning from servlet OPTIONS request with code: " + response.getStatus() + ", "
            + " requestId=" + requestId);
        logResponseHeaders(TAG, response, requestId);
      }
    } catch (SecurityException e) {
      Logger2.error(TAG, "Security exception: " + e);
      response.sendError(403);
    } catch (Throwable t) {
      Logger2.error(TAG, "Exception in doOptions: " + t);
      throw t;
    }
  }

  private void addCorsHeaders(javax.servlet.http.HttpServletResponse response) {
    response.setHeader("Access-Control-Allow-Origin", "*");
    response.setHeader("Access-Control-Allow-Methods", "GET");
    response.setHeader("Access-Control-Allow-Headers", "Range");
    response.setHeader("Access-Control-Expose-Headers", "Content-Range");
  }

  public static String CONTENT_FEATURES_HEADER = "contentFeatures.dlna.org";

  // DLNA content features sent with streamed media.
  public static String CONTENT_FEATURES_STREAMING = "DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000";

  public static String DLNA_FLAGS_IMAGE = "DLNA.ORG_FLAGS=0D300000000000000000000000000000";

  private void addDlnaHeaders(javax.servlet.http.HttpServletResponse response) {
    response.setHeader(CONTENT_FEATURES_HEADER, CONTENT_FEATURES_STREAMING);
    response.setHeader("transferMode.dlna.org", "Streaming");
  }

  private void handleRequest(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response, boolean writeData) throws IOException {
    MediaResource resource = resolveSourcePath(request.getPathInfo());
    if (resource == null) {
      Logger2.error(TAG, "HttpServletResponse.SC_NOT_FOUND (1): " + request.getPathInfo());
      response.sendError(404);
    } else {
      try {
        sendResource(request, response, writeData, resource);
      } finally {
        resource.close();
      }
    }
  }

  private void sendResource(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response, boolean writeData, MediaResource resource)
      throws IOException {
    String contentType = resource.getName();
    if ("audio/unknown".equals(contentType)) {
      contentType = null;
    }
    if (!resource.supportsRange()) {
      Logger2.error(TAG, "Datasource does not exist:" + resource.getPath());
      response.sendError(404);
      return;
    }

    if (contentType == null) {
      String ext = org.apache.commons.io.FilenameUtils.getExtension(resource.getPath());
      if (ext != null) {
        contentType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
      }
      if (contentType == null) {
        FileFormat fileFormat = FileFormat.fromFileName(resource.getPath());
        if (fileFormat != null) {
          contentType = fileFormat.getMimeType();
        }
      }
    }
    if (contentType == null) {
      Logger2.error(TAG, "Unknown mime type. DataSource=" + resource.getPath());
      contentType = "application/octet-stream";
    }

    final long contentLength = resource.getContentLength();
    final long lastModified = resource.getLastModified();
    final String eTag = "\"" + Base64.encodeToString(resource.getPath().getBytes(), Base64.NO_WRAP) + "_" + contentLength + "_" + lastModified + "\"";
    final long expires = System.currentTimeMillis() + (1000 * 60 * 60 * 24 * 7); // Expire one week in the future

    // Validate request headers for caching
    // ---------------------------------------------------

    // If-None-Match header should contain "*" or ETag. If so, then return 304.
    String ifNoneMatch = request.getHeader("If-None-Match");
    if (ifNoneMatch != null && etagMatches(ifNoneMatch, eTag)) {
      response.setStatus(304);
      response.setHeader("ETag", eTag);
      response.setDateHeader("Expires", expires);
      return;
    }

    // If-Modified-Since header should be greater than LastModified. If so, then return 304.
    // This header is ignored if any If-None-Match header is specified.
    long ifModifiedSince = request.getDateHeader("If-Modified-Since");
    if (ifNoneMatch == null && ifModifiedSince != -1 && ifModifiedSince + 1000 > lastModified) {
      response.setStatus(304);
      response.setHeader("ETag", eTag);
      response.setDateHeader("Expires", expires);
      return;
    }

    // If-Match header should contain "*" or ETag. If not, then return 412.
    String ifMatch = request.getHeader("If-Match");
    if (ifMatch != null && !etagMatches(ifMatch, eTag)) {
      Logger2.error(TAG, "HttpServletResponse.SC_PRECONDITION_FAILED (1): " + request.getPathInfo());
      response.sendError(412);
      return;
    }

    // If-Unmodified-Since header should be greater than LastModified. If not, then return 412.
    long ifUnmodifiedSince = request.getDateHeader("If-Unmodified-Since");
    if (ifUnmodifiedSince != -1 && ifUnmodifiedSince + 1000 <= lastModified) {
      Logger2.error(TAG, "HttpServletResponse.SC_PRECONDITION_FAILED (2): " + request.getPathInfo());
      response.sendError(412);
      return;
    }

    // Validate and process range
    // -------------------------------------------------------------

    // Prepare some variables. The full Range represents the complete file.
    ByteRange full;
    long length = contentLength;
    if (length > 0) {
      full = new ByteRange(0, length - 1, length);
    } else {
      length = contentLength;
      full = new ByteRange(0, -1, -1);
    }
    List<ByteRange> ranges = new ArrayList<ByteRange>();

    // Validate and process Range and If-Range headers.
    String range;
    if (length > 0) {
      range = request.getHeader("Range");
    } else {
      range = null;
    }
    if (range != null) {
      // Range header should match format "bytes=n-n,n-n,n-n...". If not, then return 416.
      if (!range.matches("^bytes=\\d*-\\d*(,\\d*-\\d*)*$")) {
        Logger2.error(TAG, "HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE (1): " + request.getPathInfo() + ", range=" + range);

        response.setHeader("Content-Range", "bytes */" + length); // Required in 416.
        response.sendError(416);
        return;
      }

      // If-Range header should either match ETag or be greater then LastModified. If not,
      // then return full file.
      String ifRange = request.getHeader("If-Range");
      if (ifRange != null && !ifRange.equals(eTag)) {
        try {
          long ifRangeTime = request.getDateHeader("If-Range"); // Throws IAE if invalid.
          if (ifRangeTime != -1 && ifRangeTime + 1000 < lastModified) {
            ranges.add(full);
          }
        } catch (IllegalArgumentException ignore) {
          ranges.add(full);
        }
      }

      // If any valid If-Range header, then process each part of byte range.
      if (ranges.isEmpty()) {
        for (String part : range.substring(6).split(",")) {
          // Assuming a file with length of 100, the following examples returns bytes at:
          // 50-80 (50 to 80), 40- (40 to length=100), -20 (length-20=80 to length=100).
          long start = parseRangeBound(part, 0, part.indexOf("-"));
          long end = parseRangeBound(part, part.indexOf("-") + 1, part.length());

          if (start == -1) {
            start = Math.max(0, length - end);
            end = length - 1;
          } else if (end == -1 || end > length - 1) {
            end = length - 1;
          }

          // Check if Range is syntactically valid. If not, then return 416.
          if (start > end) {
            Logger2.error(TAG, "HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE (2): " + request.getPathInfo() + ", range=" + range
                + ", length=" + length);
            response.setHeader("Content-Range", "bytes */" + length); // Required in 416.
            response.sendError(416);
            return;
          }

          // Add range.
          ranges.add(new ByteRange(start, end, length));
        }
      }
    }

    // Prepare and initialize response
    // --------------------------------------------------------

    String disposition = "inline";
    boolean doGzip = false;

    // Alleen voor text types
    if (contentType.startsWith("text")) {
      // If content type is text, then determine whether GZIP content encoding is supported by
      // the browser and expand content type with the one and right character encoding.
      String acceptEncoding = request.getHeader("Accept-Encoding");
      doGzip = acceptEncoding != null && acceptsMimeType(acceptEncoding, "gzip");
      contentType += ";charset=UTF-8";
    }

    // Else, unless it is an image, expect for a dialog box.
    else if (!contentType.startsWith("image")) {
      String accept = request.getHeader("Accept");
      disposition = accept != null && acceptsMimeType(accept, contentType) ? "inline" : "attachment";
    }

    // Initialize response.
    response.reset();

    // CORS - Access-Control headers are sent with every response.
    addCorsHeaders(response);

    // DLNA
    if (request.getPathInfo().startsWith("/MEDIA/")) {
      addDlnaHeaders(response);
    }

    response.setBufferSize(10240);

    response.setHeader("Content-Disposition", disposition + ";filename=\"" + resource.getDisplayName() + "\"");
    if (contentLength > 0) {
      response.setHeader("Accept-Ranges", "bytes");
    }
    response.setHeader("ETag", eTag);
    response.setDateHeader("Last-Modified", lastModified);
    response.setDateHeader("Expires", expires);
    OutputStream output = null;

    // Send requested file (part(s)) to client
    // ------------------------------------------------

    try {
      resource.open();
      output = response.getOutputStream();

      // Check if range has been requested.
      if (!ranges.isEmpty() && ranges.get(0) != full) {
        // Return a 206 (Partial Content) containing a range of the resource.

        // Single part range.
        if (ranges.size() == 1) {
          ByteRange r = ranges.get(0);
          response.setContentType(contentType);
          response.setHeader("Content-Length", String.valueOf(r.length));
          response.setHeader("Content-Range", "bytes " + r.start + "-" + r.end + "/" + r.total);
          response.setStatus(206); // Partial Content.

          // Copy single part range.
          if (writeData) {
            resource.copy2(output, r.start, r.length);
          }
        }

        // Multi part range.
        else {
          response.setContentType("multipart/byteranges; boundary=MULTIPART_BYTERANGES");
          response.setStatus(206); // Partial Content.

          // Copy multi part range.
          if (writeData) {
            ServletOutputStream dos = (ServletOutputStream) output;
            for (ByteRange r : ranges) {
              // Add multipart boundary and header fields for every range.
              dos.println();
              dos.println("--MULTIPART_BYTERANGES");
              dos.println("Content-Type: " + contentType);
              dos.println("Content-Range: bytes " + r.start + "-" + r.end + "/" + r.total);
              dos.println();

              resource.copy2(output, r.start, r.length);
            }

            // End with multipart boundary.
            dos.println();
            dos.println("--MULTIPART_BYTERANGES--");
          }
        }
      }

      // Return a 200 (OK) containing the whole resource.
      else {
        response.setContentType(contentType);
        if (doGzip) {
          response.setHeader("Content-Encoding", "gzip");
          if (writeData) {
            output = new GZIPOutputStream(output, 10240);
          }
        } else {
          if (full.length > 0) {
            response.setHeader("Content-Length", String.valueOf(full.length));
          }
        }
        if (writeData) {
          resource.copy2(output, full.start, full.length);
        }
      }
    } finally {
      if (output != null) {
        closeQuietly(output);
      }
    }
  }

  private boolean acceptsMimeType(String acceptHeader, String mimeType) {
    // The Accept header uses values such as text/html application/xml
    // These are delimited by ',' characters, and sometimes ';'.
    // mimeType that passed here has no ';', hence we do not match that part

    // Split into parts
    String[] parts = acceptHeader.split("\\s*([,;])\\s*");

    // Sort the parts
    Arrays.sort(parts);

    // A match exists if any of these is true
    // 1. The header contains the MIME type
    // 2. The header contains the MIME type, but using the wildcard character *
    // 3. The header contains a global wildcard of */*
    return Arrays.binarySearch(parts, mimeType) > -1
        || Arrays.binarySearch(parts, mimeType.replaceAll("/.*$", "/*")) > -1
        || Arrays.binarySearch(parts, "*/*") > -1;
  }

  private boolean etagMatches(String ifNoneMatch, String etag) {
    String[] parts = ifNoneMatch.split("\\s*,\\s*");
    Arrays.sort(parts);
    return Arrays.binarySearch(parts, etag) > -1 || Arrays.binarySearch(parts, "*") > -1;
  }

  // Servlet Helper Methods
  // ----------------------------------------------------------------------------------------------

  private long parseRangeBound(String range, int start, int end) {
    String bound = range.substring(start, end);
    return (bound.length() > 0) ? Long.parseLong(bound) : -1;
  }

  private void closeQuietly(Closeable c) {
    if (c != null)
      try {
        c.close();
      } catch (IOException ignore) {
      }
  }

  protected class ByteRange {
    long start;
    long end;
    long length;
    long total;

    public ByteRange(long start, long end, long total) {
      this.start = start;
      this.end = end;
      this.length = end - start + 1;
      this.total = total;
    }
  }

  private MediaResource resolveSourcePath(String path) {
    if (path == null || path.length() < 1) {
      Logger2.error(TAG, "  urlPath too short");
      return null;
    }

    String parts[] = path.substring(1).split("/");
    if (parts.length != 3 && parts.length != 4) {
      Logger2.error(TAG, "  parts.length != 3, got " + parts.length);
      return null;
    }

    // "URI" paths carry an encoded uri, all others name a MediaStore entity.
    if ("URI".equals(parts[0])) {
      return resolveUriSource(path, parts);
    } else {
      return resolveMediaStoreSource(path, parts);
    }
  }

  private MediaResource resolveUriSource(String path, String[] parts) {
    Uri datasource = UriUtils.parseUri(Strings.base64Decode(parts[1]));
    if (datasource == null) {
      return null;
    }

    if ("file".equals(datasource.getScheme())) {
      return new MediaResources.FileResource(datasource.getPath(), null);
    } else if ("content".equals(datasource.getScheme())) {
      return new MediaResources.ContentUriResource(context, datasource, null);
    }
    return null;
  }

  private MediaResource resolveMediaStoreSource(String path, String[] parts) {
    String mediaId;
    String mediaType = parts[0];

    try {
      mediaId = Long.valueOf(parts[1]).toString();
    } catch (NumberFormatException e) {
      Logger2.error(TAG, "  NumberFormatException");
      return null;
    }

    String fileURI;
    String attributeName = parts[2];
    String mimeType = null;

    Uri ctntURI = null;
    switch (mediaType) {
      case "ALBUM":
        ctntURI = Albums.EXTERNAL_CONTENT_URI;
        break;
      case "MEDIA":
        ctntURI = Media.EXTERNAL_CONTENT_URI;
        break;
    }

    if (ctntURI == null) {
      Logger2.error(TAG, "  unknown entity type");
      return null;
    }

    Cursor cursor = BaseApplication.getAppContext().getContentResolver()
        .query(ctntURI, null, "_id=?", new String[]{mediaId}, null);
    if (cursor == null) {
      Logger2.error(TAG, "  null cursor");
      return null;
    }

    // Return if the query found no item
    if (cursor.getCount() < 1) {
      Logger2.error(TAG, "  query did not return one item: " + path);
      cursor.close();
      return null;
    }

    fileURI = queryStringColumn(cursor, attributeName);
    if (fileURI == null) {
      cursor.close();
      return null;
    }

    switch (mediaType) {
      case "MEDIA":
        if (attributeName.equals(Media.DATA)) {
          mimeType = queryStringColumn(cursor, Media.MIME_TYPE);
        }
        break;

      case "ALBUM":
        if (attributeName.equals(Albums.ALBUM_ART)) {
          mimeType = "image/jpeg";
        }
        break;
    }
    cursor.close();
    return new MediaResources.FileResource(fileURI, mimeType);
  }

  private String queryStringColumn(Cursor cursor, String column) {
    cursor.moveToFirst();
    final int columnIndex = cursor.getColumnIndex(column);
    if (columnIndex < 0) {
      Logger2.error(TAG, "  unknown attribute");
      return null;
    }
    if (cursor.getType(columnIndex) != Cursor.FIELD_TYPE_STRING) {
      Logger2.error(TAG, "  attribute is not a string");
      return null;
    }
    String filesystemPath = cursor.getString(columnIndex);
    if (TextUtils.isEmpty(filesystemPath)) {
      Logger2.error(TAG, "  attribute is empty: " + column);
      return null;
    }

    return filesystemPath;
  }
}
