/*
 * Streams a media URI through an ffmpeg-based converter straight into an HTTP response, converting
 * to MP3 or ADTS according to the requested MIME type. While a conversion runs, a metadata
 * callback keyed by the input name turns ICY stream-title packets into local broadcasts. The
 * callback is removed in a finally block once the conversion ends. StreamServlet adds the headers
 * first and then calls writeBody.
 */
package com.evdelin.mediarenderer.streaming;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evdelin.accounts.ConfigTokens;
import com.evdelin.ffmpeg.Ff;
import com.evdelin.ffmpeg.FfmpegStreamer;
import com.evdelin.ffmpeg.MetadataParser;
import com.evdelin.util2.Logger2;

import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FfmpegStreamSource implements StreamSource {
	
	private final static String logTag = Logger2.tagFor(FfmpegStreamSource.class);

    private final Uri uri;
    private String mimeType;
    private boolean rangeEnabled;
    private Context context;
    final String outputDir;

    public FfmpegStreamSource(Context context, Uri uri, String mimeType, boolean rangeEnabled) {
        this.context = context;
        this.uri = uri;
        this.mimeType = mimeType;
        this.rangeEnabled = rangeEnabled;
        // Converter working directory under the app's private files directory, e.g.
        // <filesDir>/ffstreams. It is handed to each new FfmpegStreamer.
        outputDir = context.getFilesDir().getAbsolutePath() + "/" + "ffstreams";
    }

    @Override
    public void addHeaders(HttpServletRequest soapRequest, HttpServletResponse response) throws Exception {
        // Uses a fixed audio/mpeg value, independent of mimeType.
        HeaderWriter.addHeader(response, "Content-Type", "audio/mpeg");
    }

    @Override
    public int getResponseCode() throws Exception {
        return 200; // OK
    }

    @Override
    public void writeBody(final HttpServletRequest soapRequest, HttpServletResponse response, OutputStream ostream) throws Exception {

        final String inputName;
        if ("file".equals(uri.getScheme())) {
            // Local file
            inputName = uri.getPath();
        } else {
            inputName = uri.toString();
        }

        final String outputFormat;
        // Only audio/mpeg maps to mp3, and the three AAC MIME types all map to adts. Any other
        // type throws here, before the callback is registered and outside the try, so this method
        // neither logs it nor removes a callback.
        switch (mimeType) {
            case "audio/mpeg":
                outputFormat = "mp3";
                break;
            case "audio/adts":
                outputFormat = "adts";
                break;
            case "audio/vnd.dlna.adts":
                outputFormat = "adts";
                break;
            case "audio/aac":
                outputFormat = "adts";
                break;
            default:
                throw new Exception("Unexpected MimeType: " + mimeType);
        }
        FfmpegStreamer streamer = new FfmpegStreamer(outputDir);
        try {
	        Logger2.verbose(logTag, "About to convert: " + inputName);
	        Ff.addMetadataCallback(inputName, new Ff.MetadataCallback() {
                                   @Override
                                   public void onMetadata(String name, String key, String value) {
                                       // Only ICY metadata packets carry a stream title. Other
                                       // keys, and values that do not parse to a title, are
                                       // ignored.
                                       if (!"icy_metadata_packet".equals(key)) {
                                           return;
                                       }

                                       MetadataParser.StreamTitle title = MetadataParser.parseStreamTitle(value);
                                       if (title == null) {
                                           return;
                                       }
                                       // Broadcast the new stream title locally
                                       final Intent msg = new Intent(ConfigTokens.primaryToken);
                                       msg.putExtra(ConfigTokens.secondaryToken, title.getValue());
                                       android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(msg);
                                   }
                               }
	        	 );
		    // Blocks until conversion ends. Failures are logged and swallowed, so the caller
		    // returns normally even if the body was cut short. The finally block then unregisters
		    // the callback for this input name.
		    streamer.convert(inputName, outputFormat, rangeEnabled, response.getOutputStream(), -1);
		    Logger2.verbose(logTag, "Done: " + inputName);
	    } catch (Exception e) {
			e.printStackTrace();
			Logger2.error(logTag, e.toString());
		} finally {
			//Removing metadata callback for this stream
			Ff.removeMetadataCallback(inputName);	
        }
    }
}
