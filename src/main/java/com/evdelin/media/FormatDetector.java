/*
 * Maps file names, URL paths and MIME types to audio container formats (FileFormat) and codecs
 * (Codec), and maps integer sample rates and bit depths to enum constants. detect() chains these
 * lookups. It resolves a format from a parsed MimeType and derives a codec from that format. When
 * the format implies no codec, it falls back to the MIME subtype. Each enum caches its values()
 * array, which ties any stored index to declaration order. Lookups that find no match return an
 * UNKNOWN-style constant rather than null, except fromUrl and the extension and MIME-type getters.
 */
package com.evdelin.media;

import com.evdelin.app.BaseApplication;
import com.evdelin.http.MimeType;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/** Utility methods for identifying formats and codecs. */
public class FormatDetector {

    /**
     * Audio file format.
     * Order matters: fromIndex() looks values up by ordinal.
     */
    public enum FileFormat {
        /**
         * These five constants are the only non-playable ones. Ordinals 0 to 4 therefore never
         * name a real container.
         */
        IGNORE(false),
        NA(false),
        UNKNOWN(false),
        OTHER(false),
        ANY(false),

        /**
         * These reserved slots report playable but map to no extension or MIME type. Removing them
         * would shift the ordinal of every later constant, so fromIndex would return different
         * constants for stored indices.
         */
        UNUSED1(true),
        UNUSED2(true),
        UNUSED3(true),

        MP4(true),
        FLAC(true),
        MP3(true),
        WAV(true),
        OGG(true),
        OPUS(true),
        LPCM(true),
        WMA(true),

        AIFF(true),
        DFF(true),
        DSF(true),

        RAW(true),
        M3U(true),
        M3U8(true),
        ADTS(true),
        ;

        /**
         * Cached once, because values() returns a new array on every call. fromIndex reads from
         * this copy.
         */
        public static final FileFormat[] VALUES = FileFormat.values();

        /**
         * Set once by the constructor. It is false only for the five sentinel constants above.
         */
        private boolean playable;

        FileFormat(boolean playable) {
            this.playable = playable;
        }

        public boolean isPlayable() {
            return playable;
        }

        /**
         * Adds OTHER to the playable set. IGNORE, NA, UNKNOWN and ANY still return false.
         */
        public boolean isPlayableOrOther() {
            return playable || (this == OTHER);
        }

        /**
         * Derives the format from the text after the last dot, case-insensitively. A null name, no
         * dot, a trailing dot or an unlisted extension all give UNKNOWN. Example: "Song.FLA"
         * yields the extension "fla" and therefore FLAC.
         */
        public static FileFormat fromFileName(String fileName) {
            if (fileName == null) {
                return FileFormat.UNKNOWN;
            }

            int index = fileName.lastIndexOf(".");
            // Only the last dot in the whole string counts, even when it lies in a directory name.
            // For "dir.v2/file" the extension becomes "v2/file", which matches no case. The index
            // + 1 < length test rejects a name ending in a dot, which would otherwise give an
            // empty extension.
            if ((index >= 0) && (index + 1 < fileName.length())) {
                final Locale ENGLISH = Locale.US;
                // trim() strips trailing spaces, so "a.mp3 " still yields "mp3" and matches MP3.
                String extension = fileName.substring(index + 1, fileName.length())
                        .trim().toLowerCase(ENGLISH);
                switch (extension) {
                    // Both spellings map to MP4, whose canonical extension from getExtension is
                    // "m4a".
                    case "m4a":
                    case "mp4":
                        return MP4;

                    case "m3u":
                        return M3U;

                    case "m3u8":
                        return M3U8;

                    // Here "aac" maps to the ADTS container, whereas fromMimeType sends the "aac"
                    // subtype to RAW.
                    case "adts":
                    case "aac":
                        return ADTS;

                    case "dsf":
                        return FileFormat.DSF;
                    case "dff":
                        return FileFormat.DFF;

                    case "flac":
                    case "fla":
                        return FileFormat.FLAC;
                    case "mp3":
                        return FileFormat.MP3;
                    case "wav":
                        return FileFormat.WAV;
                    case "ogg":
                        return FileFormat.OGG;
                    case "opus":
                        return FileFormat.OPUS;
                }
            }

            return FileFormat.UNKNOWN;
        }

        /**
         * Returns the canonical extension for nine formats and null for all others. This includes
         * DSF, DFF, AIFF and WMA, even though fromFileName or fromMimeType can produce them.
         */
        public String getExtension() {
            switch (this) {
                case MP4: return "m4a";
                case FLAC: return "flac";
                case MP3: return "mp3";
                case WAV: return "wav";
                case OGG: return "ogg";
                case OPUS: return "opus";
                case ADTS: return "adts";
                case M3U: return "m3u";
                case M3U8: return "m3u8";
            }
            return null;
        }

        /**
         * Returns a MIME string for every playable constant except LPCM, RAW and the three UNUSED
         * slots. The two playlist strings differ only in their charset parameter.
         */
        public String getMimeType() {
            switch (this) {
                case M3U: return "audio/x-mpegurl;charset=ISO-8859-1";
                case M3U8: return "audio/x-mpegurl;charset=UTF-8";
                case ADTS: return "audio/adts";

                case MP4: return "audio/m4a";
                case FLAC: return "audio/flac";
                case MP3: return "audio/mpeg";
                case WAV: return "audio/wav";
                case OGG: return "audio/ogg";
                case OPUS: return "audio/opus";

                case WMA: return "audio/x-ms-wma";
                case AIFF: return "audio/x-aiff";
                case DFF: return "audio/x-dff";
                case DSF: return "audio/x-dsf";

                // Every remaining constant is listed, so the switch covers all values. Each of
                // these reaches the null return below.
                case UNKNOWN:
                case IGNORE:
                case NA:
                case ANY:
                case OTHER:
                case UNUSED1:
                case UNUSED2:
                case UNUSED3:
                case LPCM:
                case RAW:
                    break;
            }

            return null;
        }

        /**
         * Null, empty or unparseable strings give UNKNOWN. A parsed type is passed to
         * fromMimeType, which looks only at the subtype and, for playlists, at the parameters.
         */
        public static FileFormat fromMimeString(String mimeString) {
            if ((mimeString == null) || (mimeString.isEmpty())) {
                return FileFormat.UNKNOWN;
            }

            MimeType mimeType = MimeType.parse(mimeString);
            if (mimeType == null) {
                return FileFormat.UNKNOWN;
            }
            return fromMimeType(mimeType);
        }

        /**
         * Matches on the subtype alone, so "audio/flac" and "application/x-flac" both give FLAC.
         * The mimeType must be non-null, and the string switch is case-sensitive against whatever
         * getSubtype returns.
         */
        public static FileFormat fromMimeType(MimeType mimeType) {
            switch (mimeType.getSubtype()) {
                case "mp4":
                case "m4a":
                    return MP4;

                case "flac":
                case "x-flac":
                    return FLAC;

                case "mp3":
                case "mpeg":
                    return MP3;

                case "x-wav":
                case "wav":
                    return WAV;

                case "ogg":
                case "x-ogg":
                    return OGG;

                case "opus":
                case "x-opus":
                    return OPUS;

                case "x-wma":
                case "wma":
                case "x-ms-wma":
                    return WMA;

                case "aiff":
                case "x-aiff":
                    return AIFF;

                // The linear PCM subtypes l8 through l32 all map to the single LPCM format.
                case "l8":
                case "l16":
                case "l24":
                case "l32":
                    return LPCM;

                case "x-dff":
                case "dff":
                    return DFF;

                case "x-dsf":
                case "dsf":
                    return DSF;

                // Bare AAC subtypes map to RAW. Only the DLNA ADTS subtype gives ADTS.
                case "aac":
                case "aacp":
                    return RAW;

                case "vnd.dlna.adts":
                    return ADTS;

                case "x-mpegurl":
                    // contains() looks for the lowercase charset token in the parameters. An
                    // x-mpegurl type with no charset, or with any other charset, breaks out of the
                    // switch and gives UNKNOWN.
                    if (mimeType.getParameters().contains("charset=iso-8859-1")) {
                        return M3U;
                    } else if (mimeType.getParameters().contains("charset=utf-8")) {
                        return M3U8;
                    }
                    break;
            }

            return UNKNOWN;
        }

        public static FileFormat fromUrl(String url) {
            if (url == null) {
                return null;
            }

            try {
                URL urlObj = new URL(url);
                return FormatDetector.FileFormat.fromFileName(urlObj.getPath());

            } catch (MalformedURLException e) {
                BaseApplication.assertFail();
                return null;
            }
        }

        /**
         * Only the two M3U variants count as playlists.
         */
        public boolean isPlaylist() {
            switch (this) {
                case M3U:
                case M3U8: return true;
                default: return false;
            }
        }

        /**
         * Turns a stored ordinal back into a constant. Out-of-range indices go through assertFail
         * and map to UNKNOWN. Example: index 8 is MP4, because eight constants precede it.
         */
        public static FileFormat fromIndex(int index) {
            if ((index < 0) || (index >= VALUES.length)) {
                BaseApplication.assertFail();
                return UNKNOWN;
            }

            return VALUES[index];
        }
    }

    /**
     * Audio codec.
     * Order matters: fromIndex() looks values up by ordinal.
     */
    public enum Codec {
        /**
         * Codec has four sentinels where FileFormat has five. As a result, Codec.UNKNOWN is
         * ordinal 1 while FileFormat.UNKNOWN is 2, so indices from one enum must not be passed to
         * the other's fromIndex.
         */
        IGNORE(false, false),
        UNKNOWN(false, false),
        OTHER(false, false),
        ANY(false, false),

        UNUSED1(true, true),
        UNUSED2(true, true),
        UNUSED3(true, true),

        AAC(true, true),

        FLAC(true, false),
        ALAC(true, false),

        PCM(true, false),
        PCM_FLOAT(true, false),

        MP3(true, true),

        DSD(true, false),

        M3U_ASCII(true, false),
        M3U_UTF8(true, false),
        M3U_HLS(true, false),
        ;

        /**
         * Cached once, because values() returns a new array on every call.
         */
        public static final Codec[] VALUES = Codec.values();

        private boolean playable;
        /**
         * Second constructor flag. It is true only for AAC, MP3 and the three UNUSED slots.
         */
        private boolean lossy;

        Codec(boolean playable, boolean lossy) {
            this.playable = playable;
            this.lossy = lossy;
        }

        public boolean isPlayable() {
            return playable;
        }

        public boolean isLossy() {
            return lossy;
        }

        public boolean isPlayableOrOther() {
            return playable || (this == OTHER);
        }

        /**
         * Gives a codec only for containers that imply one: FLAC, MP3, ADTS as AAC, and DSF or DFF
         * as DSD. Every other format, including MP4 and WAV, and a null format give UNKNOWN.
         */
        public static Codec fromFormat(FileFormat format) {
            if (format == null) {
                return UNKNOWN;
            }

            Codec codec;
            switch (format) {
                case FLAC:
                    codec = FLAC;
                    break;

                case MP3:
                    codec = MP3;
                    break;

                case ADTS:
                    codec = AAC;
                    break;

                case DSF:
                case DFF:
                    codec = DSD;
                    break;

                default:
                    codec = UNKNOWN;
                    break;
            }

            return codec;
        }


        /**
         * Recognises only AAC subtypes; every other subtype gives UNKNOWN. The mimeType must be
         * non-null because its subtype is switched on directly.
         */
        public static Codec fromMimeSubtype(MimeType mimeType) {
            final String subType = mimeType.getSubtype();
            switch (subType) {
                case "aac":
                case "vnd.dlna.adts":
                case "aacp":
                    return Codec.AAC;

                default:
                    return UNKNOWN;
            }
        }

        /**
         * Tries the format first. Only when that codec is neither playable nor OTHER, and the
         * string is non-null, is the string parsed as a MIME type and its subtype used. Example:
         * format WAV gives UNKNOWN, so "audio/aac" is parsed and yields AAC. If parsing fails, the
         * codec stays UNKNOWN.
         */
        public static Codec fromFormatAndExtension(FileFormat fileFormat, String extension) {
            Codec codec = fromFormat(fileFormat);

            if ((!codec.isPlayableOrOther()) && (extension != null)) {
                MimeType mimeType = MimeType.parse(extension);
                if (mimeType != null) {
                    codec = Codec.fromMimeSubtype(mimeType);
                }
            }

            return codec;
        }


        /**
         * Performs the same bounds check as FileFormat.fromIndex, but over Codec's own ordinals.
         */
        public static Codec fromIndex(int index) {
            if ((index < 0) || (index >= VALUES.length)) {
                BaseApplication.assertFail();
                return UNKNOWN;
            }

            return VALUES[index];
        }
    }

    /**
     * Immutable result of detect. Both fields are set once in the constructor.
     */
    public static class FormatCodecPair {
        public final FileFormat format;
        public final Codec codec;

        public FormatCodecPair(FileFormat format, Codec codec) {
            this.format = format;
            this.codec = codec;
        }
    }

    /**
     * Never returns null; a null type gives UNKNOWN for both parts. The codec comes from the
     * format first and from the subtype only when that gives UNKNOWN. Example: "audio/aac" gives
     * format RAW, fromFormat(RAW) is UNKNOWN, and the subtype then yields AAC. By contrast,
     * "audio/mp4" stays MP4 with an UNKNOWN codec.
     */
    public static FormatCodecPair detect(MimeType mimeType) {
        if (mimeType == null) {
            return new FormatCodecPair(FileFormat.UNKNOWN, Codec.UNKNOWN);
        }

        FileFormat format = FormatDetector.FileFormat.fromMimeType(mimeType);
        Codec codec = Codec.fromFormat(format);
        if (codec == Codec.UNKNOWN) {
            codec = Codec.fromMimeSubtype(mimeType);
        }

        return new FormatCodecPair(format, codec);
    }

    /**
     * Sample rate, in hertz.
     * Order matters: VALUES is indexed by ordinal.
     */
    public enum SampleRate {
        /**
         * Six negative sentinels come first. Because validity is derived from hz > 0, only these
         * six report invalid.
         */
        SS_IGNORE(-1),
        SR_UNKNOWN(-2),
        SR_OTHER(-3),
        SR_UNUSED1(-4),
        SR_UNUSED2(-5),
        SR_UNUSED3(-6),

        SR_7350(7350),
        SR_8000(8000),
        SR_8820(8820),
        SR_9600(9600),
        SR_11025(11025),
        SR_12000(12000),
        SR_14700(14700),
        SR_16000(16000),
        SR_22050(22050),
        /**
         * SR_29400 is declared before SR_24000, so ordinals are not in frequency order. Compare
         * getHz() when ordering rates.
         */
        SR_29400(29400),
        SR_24000(24000),
        SR_32000(32000),
        SR_44100(44100),
        SR_48000(48000),
        SR_88200(88200),
        SR_96000(96000),
        SR_176400(176400),
        SR_192000(192000),
        SR_352800(352800),
        SR_384000(384000),
        ;

        /**
         * Cached once, because values() returns a new array on every call.
         */
        public static final SampleRate[] VALUES = SampleRate.values();
        private final int hz;
        private final boolean valid;

        SampleRate(int hz) {
            this.hz = hz;
            // Derived once here: positive rates are valid and the negative sentinels are not.
            this.valid = (hz > 0);
        }

        public int getHz() {
            return hz;
        }

        public boolean isValid() {
            return valid;
        }

        public boolean isValidOrOther() {
            return valid || (this == SR_OTHER);
        }

        /**
         * Null gives SR_UNKNOWN. Otherwise intValue() keeps only the low 32 bits before the
         * lookup. Example: 4294967296 + 44100 wraps to 44100 and matches SR_44100.
         */
        public static SampleRate fromLong(Long sampleRate) {
            if (sampleRate == null) {
                return SR_UNKNOWN;
            } else {
                return SampleRate.fromInteger(sampleRate.intValue());
            }
        }

        /**
         * Matches exact values only. An unlisted rate such as 44000 gives SR_UNKNOWN, not
         * SR_OTHER. Apart from SR_UNKNOWN, no sentinel is ever returned.
         */
        public static SampleRate fromInteger(Integer sampleRate) {
            if (sampleRate == null) {
                return SR_UNKNOWN;
            }

            switch (sampleRate) {
                case 7350:
                    return SR_7350;
                case 8000:
                    return SR_8000;
                case 8820:
                    return SR_8820;
                case 9600:
                    return SR_9600;
                case 11025:
                    return SR_11025;
                case 12000:
                    return SR_12000;
                case 14700:
                    return SR_14700;
                case 16000:
                    return SR_16000;
                case 22050:
                    return SR_22050;
                case 29400:
                    return SR_29400;
                case 24000:
                    return SR_24000;
                case 32000:
                    return SR_32000;
                case 44100:
                    return SR_44100;
                case 48000:
                    return SR_48000;
                case 88200:
                    return SR_88200;
                case 96000:
                    return SR_96000;
                case 176400:
                    return SR_176400;
                case 192000:
                    return SR_192000;
                case 352800:
                    return SR_352800;
                case 384000:
                    return SR_384000;
            }

            return SR_UNKNOWN;
        }
    }

    /**
     * Sample (quantum) size, in bits.
     * Order matters: VALUES is indexed by ordinal.
     */
    public enum BitDepth {
        SS_IGNORE(-1),
        SS_UNKNOWN(-2),
        SS_OTHER(-3),
        SS_UNUSED1(-4),
        SS_UNUSED2(-5),
        SS_UNUSED3(-6),

        SS_8(8),
        SS_16(16),
        SS_24(24),
        SS_32(32),
        SS_40(40),
        SS_48(48),
        SS_56(56),
        SS_64(64),
        SS_128(128),
        ;

        public static final BitDepth[] VALUES = BitDepth.values();
        private final int bits;
        private final boolean valid;

        BitDepth(int bits) {
            this.bits = bits;
            // Positive bit counts are valid; the six negative sentinels are not.
            this.valid = (bits > 0);
        }

        public int getBits() {
            return bits;
        }

        public boolean isValid() {
            return valid;
        }

        public boolean isValidOrOther() {
            return valid || (this == SS_OTHER);
        }

        /**
         * Null gives SS_UNKNOWN. Otherwise the value is truncated with intValue() and matched by
         * fromInteger.
         */
        public static BitDepth fromLong(Long bitDepth) {
            if (bitDepth == null) {
                return SS_UNKNOWN;
            } else {
                return BitDepth.fromInteger(bitDepth.intValue());
            }
        }


        /**
         * Recognises only 8, 16, 24 and 32. SS_40 through SS_128 are declared but never returned
         * here, and any other value gives SS_UNKNOWN.
         */
        public static BitDepth fromInteger(Integer bitDepth) {
            if (bitDepth == null) {
                return SS_UNKNOWN;
            }

            switch (bitDepth) {
                case 8:
                    return SS_8;

                case 16:
                    return SS_16;

                case 24:
                    return SS_24;

                case 32:
                    return SS_32;
            }

            return SS_UNKNOWN;
        }
    }

}
