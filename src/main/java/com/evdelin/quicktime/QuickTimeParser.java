package com.evdelin.quicktime;

import android.util.Log;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Walks the atoms of a QuickTime/MP4 movie front to back and fills the MovieInfo fields of its
 * sound track that MetadataExtractor.extractMp4 reads: trackCount (sound tracks whose format was
 * read), compressor, fileType (ftyp major brand), timescale (channels), height (sample rate),
 * width (sample size), movieDuration (sample count), selectedTrack (bitrate, bps), creationTime
 * and modificationTime (smallest and largest frame size), chunkCount (codec data length),
 * frameCount (mdat length), chunkOffsets (frame byte sizes) and sampleCount (time-to-sample
 * entries). Atom layouts follow ISO/IEC 14496-12 and 14496-1 and the ALAC magic cookie.
 */
public class QuickTimeParser {
    // Atom and handler types, big-endian four-character codes
    private static final int FTYP = 0x66747970; // ftyp
    private static final int MOOV = 0x6d6f6f76; // moov
    private static final int TRAK = 0x7472616b; // trak
    private static final int MDIA = 0x6d646961; // mdia
    private static final int HDLR = 0x68646c72; // hdlr
    private static final int MINF = 0x6d696e66; // minf
    private static final int STBL = 0x7374626c; // stbl
    private static final int STSD = 0x73747364; // stsd
    private static final int STTS = 0x73747473; // stts
    private static final int STSZ = 0x7374737a; // stsz
    private static final int MDAT = 0x6d646174; // mdat
    private static final int SOUN = 0x736f756e; // soun
    private static final int ESDS = 0x65736473; // esds
    private static final int ALAC = 0x616c6163; // alac

    // MPEG-4 descriptor tags (ISO/IEC 14496-1)
    private static final int ES_DESCRIPTOR = 3;
    private static final int DECODER_CONFIG_DESCRIPTOR = 4;
    private static final int DECODER_SPECIFIC_INFO = 5;

    private final MovieInfo movie;
    private boolean soundTrack;
    private boolean movieRead;
    private boolean mdatSeen;

    private QuickTimeParser(MovieInfo movie) {
        this.movie = movie;
    }

    /**
     * Reads until the movie atom and the start of the media data have both been seen, or the
     * stream ends. Returns true when the movie atom was read.
     */
    public static boolean parse(DataInputStream input, AtomContext context, MovieInfo movie) {
        context.movie = movie;
        context.atom.input = input;
        QuickTimeParser parser = new QuickTimeParser(movie);
        try {
            parser.parseAtoms(context, Long.MAX_VALUE);
        } catch (IOException | RuntimeException e) {
            // A short stream or malformed atoms end the parse with what was read so far
            Log.w(QuickTimeLoader.TAG, "QuickTime parse stopped: " + e);
        }
        return parser.movieRead;
    }

    /** The four characters of a type code, such as a file type brand. */
    public static String describeFileType(int type) {
        return new String(new char[] {(char) (type >>> 24 & 0xff), (char) (type >>> 16 & 0xff),
                (char) (type >>> 8 & 0xff), (char) (type & 0xff)});
    }

    /** Returns false when parsing should stop. */
    private boolean parseAtoms(AtomContext context, long length) throws IOException {
        AtomReader atom = context.atom;
        DataInputStream in = atom.input;
        while (length >= 8) {
            try {
                in.readFully(atom.header);
            } catch (EOFException e) {
                if (context.isTopLevel) return false;
                throw e;
            }
            long size = readInt(atom.header, 0) & 0xffffffffL;
            int type = readInt(atom.header, 4);
            long body = size - 8;
            if (size == 1) {
                // 64-bit size follows the type
                size = in.readLong();
                body = size - 16;
            } else if (size == 0) {
                // The atom runs to the end of the file, so nothing follows it
                if (type == MDAT) mdatSeen = true;
                return false;
            }
            if (body < 0) throw new IOException("Bad atom size " + size);

            switch (type) {
                case TRAK:
                    soundTrack = false;
                    // fall through
                case MOOV:
                case MDIA:
                case MINF:
                case STBL:
                    AtomContext child = new AtomContext();
                    child.movie = movie;
                    child.depth = context.depth + 1;
                    child.atom.input = in;
                    if (!parseAtoms(child, body)) return false;
                    if (type == MOOV) {
                        movieRead = true;
                        if (mdatSeen) return false;
                    }
                    break;

                case FTYP:
                    movie.fileType = in.readInt();
                    skip(in, body - 4);
                    break;

                case HDLR:
                    in.readInt(); // version and flags
                    in.readInt(); // component type
                    if (in.readInt() == SOUN) soundTrack = true;
                    skip(in, body - 12);
                    break;

                case STSD:
                    if (soundTrack) readSampleDescription(in, body);
                    else skip(in, body);
                    break;

                case STTS:
                    if (soundTrack) readTimeToSample(in, body);
                    else skip(in, body);
                    break;

                case STSZ:
                    if (soundTrack) readSampleSizes(in, body);
                    else skip(in, body);
                    break;

                case MDAT:
                    movie.frameCount = (int) body;
                    mdatSeen = true;
                    if (movieRead) return false;
                    skip(in, body);
                    break;

                default:
                    skip(in, body);
            }
            length -= size;
        }
        if (length > 0) skip(in, length);
        return true;
    }

    /** The first entry of the sound track's sample description, with its codec atom. */
    private void readSampleDescription(DataInputStream in, long body) throws IOException {
        in.readInt(); // version and flags
        in.readInt(); // entry count
        long entrySize = Math.min(in.readInt() & 0xffffffffL, body - 8);
        int format = in.readInt();
        skip(in, 6); // reserved
        in.readShort(); // data reference index
        int version = in.readShort();
        skip(in, 6); // revision level and vendor
        movie.timescale = in.readUnsignedShort();
        movie.width = in.readUnsignedShort();
        in.readInt(); // compression id and packet size
        movie.height = in.readInt() >>> 16; // 16.16 fixed point
        long read = 36;
        // QuickTime sound description versions 1 and 2 carry more fields before the atoms
        int extra = version == 1 ? 16 : version == 2 ? 36 : 0;
        skip(in, extra);
        read += extra;

        movie.compressor = describeFileType(format);
        movie.trackCount++;

        // Atoms inside the entry: the codec configuration
        while (entrySize - read >= 8) {
            long size = in.readInt() & 0xffffffffL;
            int type = in.readInt();
            if (size < 8 || size > entrySize - read) {
                read += 8;
                break;
            }
            byte[] data = new byte[(int) size - 8];
            in.readFully(data);
            read += size;
            if (type == ESDS) readEsds(data);
            else if (type == ALAC) readAlacCookie(data);
        }
        skip(in, body - 8 - read);
    }

    /** Elementary stream descriptor: the average bitrate and the decoder specific info. */
    private void readEsds(byte[] data) {
        int pos = 4; // version and flags
        while (pos + 2 <= data.length) {
            int tag = data[pos++] & 0xff;
            int length = 0;
            for (int i = 0; i < 4 && pos < data.length; i++) {
                int b = data[pos++] & 0xff;
                length = length << 7 | b & 0x7f;
                if ((b & 0x80) == 0) break;
            }
            if (tag == ES_DESCRIPTOR) {
                int flags = data[pos + 2] & 0xff;
                pos += 3; // ES_ID and flags
                if ((flags & 0x80) != 0) pos += 2; // dependsOn_ES_ID
                if ((flags & 0x40) != 0) pos += 1 + (data[pos] & 0xff); // URL
                if ((flags & 0x20) != 0) pos += 2; // OCR_ES_Id
            } else if (tag == DECODER_CONFIG_DESCRIPTOR) {
                movie.selectedTrack = readInt(data, pos + 9); // avgBitrate
                pos += 13;
            } else {
                if (tag == DECODER_SPECIFIC_INFO) movie.chunkCount = length;
                pos += length;
            }
        }
    }

    /** ALAC specific config after the atom's version and flags. */
    private void readAlacCookie(byte[] data) {
        if (data.length < 28) return;
        movie.chunkCount = data.length - 4;
        movie.width = data[9] & 0xff; // bit depth
        movie.timescale = data[13] & 0xff; // channels
        movie.selectedTrack = readInt(data, 20); // average bitrate
        movie.height = readInt(data, 24); // sample rate
    }

    private void readTimeToSample(DataInputStream in, long body) throws IOException {
        in.readInt(); // version and flags
        int entries = in.readInt();
        long samples = 0;
        for (int i = 0; i < entries; i++) {
            samples += (in.readInt() & 0xffffffffL) * (in.readInt() & 0xffffffffL);
        }
        movie.sampleCount = entries;
        movie.movieDuration = samples;
        skip(in, body - 8 - 8L * entries);
    }

    private void readSampleSizes(DataInputStream in, long body) throws IOException {
        in.readInt(); // version and flags
        int sampleSize = in.readInt();
        int count = in.readInt();
        long read = 12;
        if (sampleSize != 0) {
            // Every frame has the same size
            movie.creationTime = sampleSize;
            movie.modificationTime = sampleSize;
        } else {
            if (count < 0 || 4L * count > body - read) throw new IOException("Bad sample sizes");
            int[] sizes = new int[count];
            int min = Integer.MAX_VALUE;
            int max = 0;
            for (int i = 0; i < count; i++) {
                sizes[i] = in.readInt();
                min = Math.min(min, sizes[i]);
                max = Math.max(max, sizes[i]);
            }
            read += 4L * count;
            movie.chunkOffsets = sizes;
            movie.creationTime = count > 0 ? min : 0;
            movie.modificationTime = max;
        }
        skip(in, body - read);
    }

    private static int readInt(byte[] data, int pos) {
        return (data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16
                | (data[pos + 2] & 0xff) << 8 | data[pos + 3] & 0xff;
    }

    private static void skip(DataInputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            if (skipped <= 0) {
                if (in.read() < 0) throw new EOFException();
                skipped = 1;
            }
            count -= skipped;
        }
    }
}
