/*
 * Reads technical audio properties such as codec, sample rate, bit depth and channel count from a
 * local file or an HTTP URL into a TrackInfo. extractFromUri opens the stream, and
 * extractFromStream dispatches on the FileFormat to one per-format extractor. Each extractor fills
 * the caller's TrackInfo from a format-specific parser and returns it, or returns null when
 * parsing fails. extractFromUri then sets approximate on a successful result and closes the stream
 * whatever the outcome.
 */
package com.evdelin.media;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.evdelin.app.BaseApplication;
import com.evdelin.http.RangeHttpInputStream;
import com.evdelin.media.FormatDetector.Codec;
import com.evdelin.media.FormatDetector.FileFormat;
import com.evdelin.stream.flac.FlacMetadataParser;
import com.evdelin.audio.mpeg.Mp3Parser;
import com.evdelin.audio.wav.WavParser;
import com.evdelin.quicktime.MovieInfo;
import com.evdelin.quicktime.QuickTimeLoader;
import com.evdelin.util2.Logger2;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class MetadataExtractor {
    private static final String TAG = "b";
    private final static boolean debugEnabled = BaseApplication.isDebugBuild();

    public static class MetadataException extends Exception {
    }

    /**
     * Lists the four formats that extractFromStream has a parser for; every other format yields
     * null there.
     */
    public boolean isSupportedFormat(FileFormat format) {
        return format == FileFormat.FLAC || format == FileFormat.WAV
                || format == FileFormat.MP4 || format == FileFormat.MP3;
    }

    /** May block on network I/O; don't call on the UI thread. */
    public TrackInfo extractFromUri(Uri uri, FileFormat format)
            throws IOException, MetadataException {
        InputStream stream;
        String scheme = uri.getScheme();
        // The uri must have a scheme, because equals() is called on it directly.
        if (scheme.equals("file")) {
            stream = new FileInputStream(uri.getPath());
        } else if (scheme.equals("content")) {
            return null; // Content URIs are not handled.
        } else {
            // For remote URIs, the offset passed to RangeHttpInputStream is 1 KiB for most formats
            // and 10 KiB for MP3 and MP4. The default label shares the FLAC branch, so any
            // unlisted format also gets 1 KiB. The format must be non-null, because switching on a
            // null enum throws.
            int startOffset;
            switch (format) {
                case FLAC:
                case WAV:
                case OGG:
                default:
                    startOffset = 1024 * 1;
                    break;
                case MP3:
                case MP4:
                    startOffset = 1024 * 10;
                    break;
            }
            stream = new RangeHttpInputStream(uri.toString(), startOffset);
        }

        // This fresh TrackInfo is filled in place by the extractor and comes back as the result
        // when parsing succeeds.
        TrackInfo metadata = new TrackInfo();
        TrackInfo result;
        try {
            result = extractFromStream(stream, format, metadata);
            if (result != null) {
                if (stream instanceof RangeHttpInputStream) {
                    // For HTTP streams, approximate copies the stream's range-support flag; for
                    // file streams it is always true.
                    result.approximate = ((RangeHttpInputStream) stream).isRangeSupported();
                } else {
                    result.approximate = true;
                }
            }
        } finally {
            // Closing in finally releases the file or connection even when an extractor throws. A
            // close failure is only logged, so it never replaces the result or the original
            // exception.
            try {
                stream.close();
            } catch (Exception e) {
                Logger2.warn(TAG, "Failed to close InputStream: " + e.toString());
            }
        }

        return result;
    }

    public TrackInfo extractFromStream(InputStream sourceStream,
                                       FileFormat format,
                                       TrackInfo metadata)
            throws IOException, MetadataException {

        TrackInfo result = null;
        // UNKNOWN, OGG, OTHER and every format without a case leave the result null.
        switch (format) {
            case MP3:
                result = extractMp3(sourceStream, metadata);
                break;

            case MP4:
                result = extractMp4(sourceStream, metadata);
                break;

            case WAV:
                result = extractWav(sourceStream, metadata);
                break;

            case FLAC:
                result = extractFlac(sourceStream, metadata);
                break;

            case UNKNOWN:
            case OGG:
            case OTHER:
                break;
        }

        return result;
    }

    public TrackInfo extractMp4(InputStream inputStream,
                                 TrackInfo metadata)
            throws IOException {
        // A missing MovieInfo, or a trackCount other than 1, aborts with null before metadata is
        // touched.
        MovieInfo movieInfo = QuickTimeLoader.load(inputStream);

        if ((movieInfo == null) || (movieInfo.trackCount != 1)) {
            Log.e(TAG, "failed to extract metadata");
            return null;
        }

        // Logged only on debug builds. debugEnabled is read once, when the class loads.
        if (debugEnabled) {
            String str =
                    "MP4 Metadata:\n"
                    + "codecdata_len:       " + movieInfo.chunkCount + "\n"
                    + "format_read:         " + movieInfo.trackCount + "\n"
                    + "formatStr:           " + movieInfo.compressor + "\n"
                    + "mdat_len:            " + movieInfo.frameCount + "\n"
                    + "num_channels:        " + movieInfo.timescale + "\n"
                    + "num_time_to_samples: " + movieInfo.sampleCount + "\n"
                    + "sample_byte_size:    " + Arrays.toString(movieInfo.chunkOffsets) + "\n"
                    + "sample_rate:         " + movieInfo.height + "\n"
                    + "sample_size:         " + movieInfo.width + "\n"
                    + "sample_count:        " + movieInfo.movieDuration + "\n"
                    + "bitrate:             " + movieInfo.selectedTrack + "\n";

            Logger2.verbose(TAG, str);
        }

        // A null or empty compressor returns null, leaving metadata unfilled.
        if (TextUtils.isEmpty(movieInfo.compressor)) {
            return null;
        }

        metadata.format = FormatDetector.FileFormat.MP4;

        // ALAC and AAC read the sample rate and channel count from the same MovieInfo fields. Only
        // AAC also sets the sample count, the frame-size bounds, a fixed 16-bit depth and the
        // bitrate. Any other compressor still returns the metadata, with codec OTHER.
        if (TextUtils.equals(movieInfo.compressor, "alac")) {
            metadata.codec = Codec.ALAC;
            metadata.sampleRate = movieInfo.height;
            metadata.bitDepth = movieInfo.width;
            metadata.channels = movieInfo.timescale;

        } else if (TextUtils.equals(movieInfo.compressor, "mp4a")) {
            metadata.codec = Codec.AAC;
            metadata.sampleRate = movieInfo.height;
            metadata.channels = movieInfo.timescale;
            metadata.sampleCount = movieInfo.movieDuration;
            metadata.minFrameSize = (int) movieInfo.creationTime;
            metadata.maxFrameSize = (int) movieInfo.modificationTime;
            metadata.bitDepth = FormatDetector.BitDepth.SS_16.getBits();
            // The value is divided by 1000 only when it exceeds 1000; otherwise bitrate keeps its
            // previous value. Example: 256000 becomes 256.
            if (movieInfo.selectedTrack > 1000) {
                metadata.bitrate = movieInfo.selectedTrack / 1000;
            }

        } else {
            metadata.codec = Codec.OTHER;
        }

        return metadata;
    }

    public TrackInfo extractMp3(InputStream inputStream, TrackInfo metadata)
            throws IOException, MetadataException {

        // A null result or a set parseFailed flag returns null and leaves metadata unchanged.
        Mp3Parser.Mp3Info mp3Info = new Mp3Parser().parse(inputStream);

        if ((mp3Info == null) || (mp3Info.parseFailed)) {
            return null;
        }

        metadata.format = FileFormat.MP3;
        metadata.codec = Codec.MP3;
        metadata.sampleRate = mp3Info.sampleRate;
        // layer and bitrate are copied only when bitrateMode is 3; otherwise they keep their
        // earlier values.
        if (mp3Info.bitrateMode == 3) {
            metadata.layer = mp3Info.bitrateMode;
            metadata.bitrate = mp3Info.bitrate;
        }
        metadata.channels = mp3Info.numChannels;
        metadata.sampleCount = mp3Info.numSamples;
        metadata.minFrameSize = (int) mp3Info.numFrontPaddingSamples;
        metadata.maxFrameSize = (int) mp3Info.numEndPaddingSamples;

        metadata.lossless = false;
        // lossless is cleared and a fixed 16-bit depth is reported for every MP3.
        metadata.bitDepth = FormatDetector.BitDepth.SS_16.getBits();

        // A negative rate is logged only on debug builds, and the metadata is still returned.
        if ((metadata.sampleRate < 0) && (debugEnabled)) {
            Logger2.error(TAG, "Failed to get sample rate for MP3");
        }

        return metadata;
    }

    public TrackInfo extractWav(InputStream sourceStream, TrackInfo metadata)
            throws IOException {
        // WavParser builds its own TrackInfo, and only the fields below are copied into the
        // caller's object. Other fields, such as totalSize, keep the caller's values.
        TrackInfo trackInfo = WavParser.parse(sourceStream, null);
        if (trackInfo == null) {
            return null;
        }

        metadata.format = trackInfo.format;
        metadata.codec = trackInfo.codec;
        metadata.bitDepth = trackInfo.bitDepth;
        metadata.sampleRate = trackInfo.sampleRate;
        metadata.channels = trackInfo.channels;
        metadata.dataOffset = trackInfo.dataOffset;
        metadata.durationMs = trackInfo.durationMs;

        return metadata;
    }

    public TrackInfo extractFlac(InputStream inputStream, TrackInfo metadata)
            throws IOException {
        // Uses the same field-by-field copy as extractWav, here from FlacMetadataParser's result.
        TrackInfo flacInfo = FlacMetadataParser.parse(inputStream, false);

        if (flacInfo == null) {
            return null;
        }

        metadata.format = flacInfo.format;
        metadata.codec = flacInfo.codec;
        metadata.bitDepth = flacInfo.bitDepth;
        metadata.sampleRate = flacInfo.sampleRate;
        metadata.channels = flacInfo.channels;
        metadata.dataOffset = flacInfo.dataOffset;
        metadata.durationMs = flacInfo.durationMs;

        return metadata;
    }
}
