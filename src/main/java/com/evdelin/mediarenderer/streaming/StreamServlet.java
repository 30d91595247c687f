/*
 * Serves transcoded streams over HTTP. buildStreamUri encodes a track's source URI and the wanted
 * output type into a query string. GET and HEAD requests to that URI are decoded by serveStream,
 * which validates the parameters, writes the response headers and, for GET only, streams the
 * converted body from an FfmpegStreamSource. Bad parameters get 400, security exceptions get 403,
 * and other exceptions are rethrown as IOException.
 */
package com.evdelin.mediarenderer.streaming;

import android.content.Context;
import android.net.Uri;

import com.evdelin.accounts.RendererManager;
import com.evdelin.app.BaseApplication;
import com.evdelin.browse.BrowseSource;
import com.evdelin.fake.MediaStoreProvider;
import com.evdelin.http.UriEntry;
import com.evdelin.http.UriUtils;
import com.evdelin.media.model.Track;
import com.evdelin.mediarenderer.playback2.DeviceCapsProfile;
import com.evdelin.upnp.content.HttpHeaderLogger;
import com.evdelin.upnp.content.HttpServerLocks;
import com.evdelin.upnp.content.MediaStreamServlet;
import com.evdelin.util2.Holders;
import com.evdelin.util2.Logger2;
import com.evdelin.util2.Strings;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;
import javax.servlet.ServletException;

import org.eclipse.jetty.io.EofException;

public class StreamServlet extends HttpHeaderLogger {

    /**
     * This field is mutable, but absolutePathPrefix is computed once at class load, so later
     * changes to pathPrefix do not reach it.
     */
    public static String pathPrefix = "t";
	public static String absolutePathPrefix = "/" + pathPrefix;

	/**
	 * Replaced in init; anything logged before init uses this placeholder.
	 */
	private String logTag = "TAG";

	private final AtomicLong requestCounter = new AtomicLong(0);// numbers requests for debug logging

	private final Context context;

	public StreamServlet(Context context) {
		this.context = context;
	}

    public static Uri buildStreamUri(Track track, DeviceCapsProfile capsProfile, String contentType, boolean rangeEnabled) {
		String authority;
		if (capsProfile.isRequiresHttp()) {
			authority = MediaStoreProvider.remoteBaseUrl();
			if (authority == null) {
				authority = "127.0.0.1:0";
			}
		} else {
			authority = MediaStoreProvider.localBaseUrl();
		}

		Uri uri = track.getUriEntry().getUri();
		String b64OriginalUri = Strings.base64Encode(uri.toString());
		String b64ContentType = Strings.base64Encode(contentType);
		// The extension comes from the source path, then from the track container's extension,
		// then falls back to the literal audio. For example, /music/a.flac gives the path
		// t/file.flac.
		String ext = org.apache.commons.io.FilenameUtils.getExtension(uri.getPath());
		if (Strings.isNullOrEmpty(ext)) {
			ext = track.getContainerStatus().getExtension();
		}
		if (Strings.isNullOrEmpty(ext)) {
			ext = "audio";
		}

		String path = String.format("%s/file.%s", StreamServlet.pathPrefix, ext);

		// The source URI and content type are base64-encoded so each survives as a single query
		// value. ict and ien both carry the container ordinal, and ore is 1 or 0. serveStream
		// decodes iu and oct with cleanParam.
		return new Uri.Builder()
				.scheme("http")
				.encodedAuthority(authority)
				.appendEncodedPath(path)
				.appendQueryParameter("iu", b64OriginalUri)
				.appendQueryParameter("ict", "" + track.getContainerStatus().ordinal())
				.appendQueryParameter("ien", "" + track.getContainerStatus().ordinal())
				.appendQueryParameter("oct", b64ContentType)
				.appendQueryParameter("ore", rangeEnabled ? "1" : "0")
				.build();
	}

	@Override
	public void init() throws ServletException {
		logTag = Logger2.tagFor(StreamServlet.class);
	}

	// Handles HEAD requests
	@Override
	protected void doHead(HttpServletRequest soapRequest, HttpServletResponse response)
			throws ServletException, IOException {
		try {
			// Ids start at 0 and stay distinct across concurrent requests, because getAndIncrement
			// is atomic.
			final long requestId = requestCounter.getAndIncrement();
			if (BaseApplication.isDebugBuild()) {
				Logger2.verbose(logTag, "======= NEW HEAD REQUEST: requestId=" + requestId);
				logRequestHeaders(logTag, soapRequest, requestId);
			}

			serveStream(soapRequest, response, false, requestId);

            if (BaseApplication.isDebugBuild()) {
                Logger2.verbose(logTag, "======= Returning from servlet HEAD request with code: " + response.getStatus() + ", "
                                        + " requestId=" + requestId);
                logResponseHeaders(logTag, response, requestId);
            }
		} catch (SecurityException se) {
			Logger2.error(logTag, "Security exception: " + se);
			response.sendError(403);
		} catch (Exception e) {
			Logger2.error(logTag, "Exception in doHead: " + e);
			// Only the message is kept; the original exception is not attached as a cause.
			throw new IOException(e.getMessage());
		} catch (Throwable t) {
			Logger2.error(logTag, "************ Exception in doHead: " + t);
			throw t;
		}
	}

	// Handles GET requests
	@Override
	protected void doGet(HttpServletRequest soapRequest, HttpServletResponse response)
			throws ServletException, IOException {
		try {
			final long requestId = requestCounter.getAndIncrement();
			if (BaseApplication.isDebugBuild()) {
				Logger2.verbose(logTag, "======= NEW GET REQUEST: requestId=" + requestId);
				logRequestHeaders(logTag, soapRequest, requestId);
			}

			// Fired only for GET and before any parameter checks, so it also runs for requests
			// later rejected with 400.
			HttpServerLocks.fire().trigger();

			serveStream(soapRequest, response, true, requestId);

            if (BaseApplication.isDebugBuild()) {
                Logger2.verbose(logTag, "======= Returning from servlet GET request with code: " + response.getStatus() + ", "
                                        + " requestId=" + requestId);
                logResponseHeaders(logTag, response, requestId);
            }
		} catch (SecurityException se) {
			Logger2.error(logTag, "Security exception: " + se);
			response.sendError(403);
		} catch (EofException e) {
			Logger2.warn(logTag, "Exception in doGet: " + e);
			// Rethrown unwrapped and logged only as a warning, unlike other exceptions, which are
			// wrapped in IOException.
			throw e;
		} catch (Exception e) {
			Logger2.error(logTag, "Exception in doGet: " + e);
			throw new IOException(e.getMessage());
		} catch (Throwable t) {
			Logger2.error(logTag, "Exception in doGet: " + t);
			throw t;
		}
	}

	private void serveStream(HttpServletRequest soapRequest, HttpServletResponse response, boolean isGet, long requestId)
			throws Exception {

		String queryString = soapRequest.getQueryString();
		// A request without a query string leaves params null and gets 400.
		Hashtable<String, String[]> params = null;
		if (queryString != null) {
			params = HttpUtils.parseQueryString(queryString);
		}
		if (params == null) {
			response.sendError(400); //bad query string
			return;
		}

		// iu is base64-decoded and then parsed; a missing value, or one that parses to null, gets
		// 400.
		String input_uri = cleanParam(params, "iu");
		Uri iu = UriUtils.parseUri(input_uri);
		if (iu == null) {
			response.sendError(400);
			return;
		}
		if (iu.toString().startsWith("http://localhost:0/msp")) {
			// Resolve provider-internal URIs before streaming
			BaseApplication.assertFail();
			BrowseSource browseSource = RendererManager.getRendererByDescriptor(MediaStoreProvider.providerId);
			UriEntry uriRef = new UriEntry(iu, false);
			browseSource.resolveUri(uriRef, new Holders.ObjectHolder());
			iu = uriRef.getUri();
		}

		String oct = cleanParam(params, "oct");
		if (oct == null) {
			response.sendError(400);
			return;
		}

		// ore is read raw rather than base64-decoded, and only the exact value 1 enables range
		// support.
		String ore = firstParam(params, "ore");
		if (ore == null) {
			response.sendError(400);
			return;
		}

		final StreamSource streamSource;
        streamSource = new FfmpegStreamSource(context, iu, oct, "1".equals(ore));

        // All headers are added before getResponseCode and before any body bytes, so HEAD and GET
        // carry the same header set.
        streamSource.addHeaders(soapRequest, response);
		addDlnaHeaders(response);
		addHeader(response, "Content-Type", oct);

		// ocl is optional and base64-decoded; an empty or absent value sends no Content-Length.
		String ocl = cleanParam(params, "ocl");
		if (!Strings.isNullOrEmpty(ocl)) {
			addHeader(response, "Content-Length", ocl);
		}

		int responseCode = streamSource.getResponseCode();
		Logger2.warn(logTag, "srcResponseCode=" + responseCode);

        if (!isGet) {
            // Requesting headers only
            return;
        }

		OutputStream ostream = response.getOutputStream();
		// Flushing commits the headers before writeBody starts, and writeBody may block for the
		// whole conversion.
		response.flushBuffer();
		streamSource.writeBody(soapRequest, response, ostream);
		ostream.close();
	}

	private String firstParam(Hashtable<String, String[]> params,
			String paramName) {
		// Returns null for null params, an absent name or an empty value array. Otherwise it
		// returns only the first value.
		if (params == null) {
			return null;
		}
		String[] array = params.get(paramName);
		if (array == null || array.length < 1) {
			return null;
		}
		try {
			return array[0];
		} catch (Exception e) {
			return null;
		}
	}

	private void addDlnaHeaders(HttpServletResponse response) {
		// Adds the DLNA content-features header with the DLNA_FLAGS_IMAGE value and marks the
		// transfer mode as Streaming.
		String contentFeatures = MediaStreamServlet.CONTENT_FEATURES_HEADER;
		String dlnaFlags = MediaStreamServlet.DLNA_FLAGS_IMAGE;
        addHeader(response, contentFeatures, dlnaFlags);
        addHeader(response, "transferMode.dlna.org", "Streaming");
	}

	private void addHeader(HttpServletResponse response, String name, String value) {
		Logger2.warn(logTag, "Response header=" + name + ": " + value);
		response.addHeader(name, value);
	}

	private String cleanParam(Hashtable<String, String[]> params,
			String paramName) {
		String raw = firstParam(params, paramName);
		if (raw == null) {
			return null;
		}
		// Each base64-carried parameter passes through here; absent parameters stay null and are
		// not decoded.
		return Strings.base64Decode(raw);
	}
}
