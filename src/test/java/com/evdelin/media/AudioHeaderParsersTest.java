/*
 * Builds minimal FLAC, MP3, WAV and MP4 files byte by byte with Bytes, and feeds each to its
 * parser: FlacMetadataParser, Mp3Parser, WavParser, or MetadataExtractor for MP4. Each test then
 * checks the decoded rate, channels, depth, counts and offsets. For MP4, atom wraps a body in a
 * box whose size counts the 8-byte header. soundEntry writes a sound sample entry, and soundTrack
 * nests it with stts and stsz tables inside trak, mdia, minf and stbl under an audio handler.
 */
package com.evdelin.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.evdelin.audio.mpeg.Mp3Parser;
import com.evdelin.audio.wav.WavParser;
import com.evdelin.media.FormatDetector.Codec;
import com.evdelin.media.FormatDetector.FileFormat;
import com.evdelin.stream.flac.FlacMetadataParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reads FLAC, MP3, WAV and MP4 headers that the tests write. */
@RunWith(RobolectricTestRunner.class)
public class AudioHeaderParsersTest {

    @Test
    public void flacStreamInfo() throws IOException {
        // Header byte 0x80 sets the last-block flag with block type 0 (STREAMINFO), and the body
        // is 34 bytes long. The body holds the minimum and maximum block size (4096 both), then
        // the minimum and maximum frame size (16 and 9000).
        Bytes b = new Bytes().text("fLaC").i8(0x80).i24(34).i16(4096).i16(4096).i24(16).i24(9000);
        // 20 bits rate, 3 bits channels - 1, 5 bits bits per sample - 1, 36 bits sample count
        b.i64(96000L << 44 | 1L << 41 | 23L << 36 | 480000L).zeros(16);
        TrackInfo info = FlacMetadataParser.parse(b.stream(), false);
        assertEquals(96000, info.sampleRate);
        assertEquals(2, info.channels);
        assertEquals(24, info.bitDepth);
        assertEquals(480000L, info.sampleCount);
        assertEquals(5000L, info.durationMs);
        assertEquals(Codec.FLAC, info.codec);
    }

    @Test
    public void mp3FrameXingAndLameTag() throws IOException {
        // Frame size 5 covers the encoding byte 0 and the four characters, after two flag bytes.
        Bytes tag = new Bytes().text("TIT2").i32(5).i16(0).i8(0).text("Song");
        // ID3v2.3 header: version 3.0, no flags. The tag size is 15, below 128, so a plain 32-bit
        // int equals its syncsafe form.
        Bytes b = new Bytes().text("ID3").i8(3).i8(0).i8(0).i32(tag.size()).add(tag);
        // MPEG-1 Layer III, 128 kbit/s, 44100 Hz, mono; the Info tag sits after 17 bytes of side info
        b.i8(0xFF).i8(0xFB).i8(0x90).i8(0xC0).zeros(17).text("Info").i32(0x0F).i32(1000).zeros(108);
        // LAME tag: version, CBR method, bitrate, encoder delay 576 and padding 1000 (12 bits each)
        b.text("LAME3.100").i8(0x01).zeros(10).i8(128).i8(0x24).i8(0x03).i8(0xE8).zeros(400);
        Mp3Parser.Mp3Info info = new Mp3Parser().parse(b.stream());
        assertFalse(info.parseFailed);
        assertEquals(44100, info.sampleRate);
        assertEquals(1, info.numChannels);
        assertEquals(3, info.bitrateMode);
        assertEquals(128, info.bitrate);
        assertEquals(576L, info.numFrontPaddingSamples);
        assertEquals(1000L, info.numEndPaddingSamples);
        // Each MPEG-1 Layer III frame holds 1152 samples. The 1000 frames from the Info tag, less
        // delay and padding, give 1150424.
        assertEquals(1000L * 1152 - 576 - 1000, info.numSamples);
    }

    @Test
    public void mp3SampleCountFromItunesComment() throws IOException {
        // The frame size of 66 is encoding 1 + language 3 + "iTunSMPB" 8 + terminator 1 + 53
        // characters of text. In that text, the second hex field is the delay, the third the
        // padding and the fourth the sample count.
        Bytes comm = new Bytes().text("COMM").i32(66).i16(0).i8(0).text("eng").text("iTunSMPB").i8(0)
                .text(" 00000000 00000840 000001C0 00000000000AC440 00000000");
        Bytes b = new Bytes().text("ID3").i8(3).i8(0).i8(0).i32(comm.size()).add(comm);
        // MPEG-2 Layer III, 22050 Hz, stereo, no Xing header
        b.i8(0xFF).i8(0xF3).i8(0x90).i8(0x00).zeros(600);
        Mp3Parser.Mp3Info info = new Mp3Parser().parse(b.stream());
        assertEquals(22050, info.sampleRate);
        assertEquals(2, info.numChannels);
        assertEquals(0x840L, info.numFrontPaddingSamples);
        assertEquals(0x1C0L, info.numEndPaddingSamples);
        assertEquals(0xAC440L, info.numSamples);
    }

    @Test
    public void wavFmtAndDataChunks() throws IOException {
        // The RIFF size is 4 for "WAVE" + 48 for the fmt chunk + 12 for the LIST chunk + 8 for the
        // data header + 352800 bytes of data.
        Bytes b = new Bytes().text("RIFF").le32(4 + 48 + 12 + 8 + 352800).text("WAVE");
        // WAVE_FORMAT_EXTENSIBLE with the IEEE float sub-format, then a LIST chunk before data
        b.text("fmt ").le32(40).le16(0xFFFE).le16(2).le32(44100).le32(352800).le16(8).le16(32)
                .le16(22).le16(32).le32(3).le16(3).zeros(14);
        // The parser has to step over the LIST chunk and its 4-byte body to find data.
        b.text("LIST").le32(4).text("INFO").text("data").le32(352800).zeros(16);
        TrackInfo info = WavParser.parse(b.stream(), null);
        assertEquals(FileFormat.WAV, info.format);
        assertEquals(Codec.PCM_FLOAT, info.codec);
        assertEquals(2, info.channels);
        assertEquals(44100, info.sampleRate);
        assertEquals(32, info.bitDepth);
        // 352800 bytes at 352800 bytes per second give 1000 ms. The data offset is 12 + 48 + 12 +
        // 8 = 80.
        assertEquals(1000L, info.durationMs);
        assertEquals(80L, info.dataOffset);

        // 4-bit IMA ADPCM, mono, 8000 Hz: one second is 4000 bytes of data, after a chunk of odd size and its pad byte
        Bytes adpcm = new Bytes().text("RIFF").le32(4 + 28 + 12 + 8 + 4000).text("WAVE");
        // Format tag 0x11 is IMA ADPCM, with 1 channel, 8000 Hz, byte rate 4055, block align 256,
        // 4 bits, extension size 2, and 505 samples per block.
        adpcm.text("fmt ").le32(20).le16(0x11).le16(1).le32(8000).le32(4055).le16(256).le16(4).le16(2).le16(505);
        // The id3 chunk has odd size 3, so it takes 4 bytes including its pad byte. Reading only 3
        // would misalign the data header.
        adpcm.text("id3 ").le32(3).zeros(4).text("data").le32(4000).zeros(16);
        info = WavParser.parse(adpcm.stream(), null);
        assertEquals(4, info.bitDepth);
        // 4000 bytes at 4 bits per mono sample hold 8000 samples, one second at 8000 Hz.
        assertEquals(1000L, info.durationMs);
        // The offset is 12 + (8 + 20) + (8 + 3 + 1) + 8 = 60.
        assertEquals(60L, info.dataOffset);
    }

    @Test
    public void mp4AacTrack() throws Exception {
        // The ES descriptor has tag 3, length 25 and ES id 1. Inside it, the decoder config has
        // tag 4 and length 17, object type 0x40, stream type byte 0x15, buffer size 0, max bitrate
        // 160000 and average bitrate 128000. Then come decoder-specific info (tag 5, 2 bytes) and
        // the SL config (tag 6, value 2).
        Bytes esds = new Bytes().i32(0).i8(3).i8(25).i16(1).i8(0)
                .i8(4).i8(17).i8(0x40).i8(0x15).i24(0).i32(160000).i32(128000)
                .i8(5).i8(2).i8(0x12).i8(0x10).i8(6).i8(1).i8(2);
        Bytes entry = soundEntry("mp4a", 2, 16, 44100).add(atom("esds", esds));
        // The stts table has 2 entries: 3 samples of 1024, then 1 of 500. The stsz table has
        // sample size 0 and 4 sizes listed, whose smallest is 120 and largest 350.
        Bytes audio = soundTrack(entry,
                new Bytes().i32(0).i32(2).i32(3).i32(1024).i32(1).i32(500),
                new Bytes().i32(0).i32(0).i32(4).i32(300).i32(280).i32(350).i32(120));
        // A video track before it, whose tables must not be taken
        Bytes video = atom("trak", atom("mdia", atom("hdlr", new Bytes().i32(0).i32(0).text("vide").zeros(13))
                .add(atom("minf", atom("stbl", atom("stts", new Bytes().i32(0).i32(1).i32(9).i32(9)))))));
        // The mvhd body is 100 zero bytes, and mdat follows moov.
        Bytes file = atom("ftyp", new Bytes().text("M4A ").i32(0).text("isom"))
                .add(atom("moov", atom("mvhd", new Bytes().zeros(100)).add(video).add(audio)))
                .add(atom("mdat", new Bytes().zeros(32)));

        TrackInfo info = new MetadataExtractor().extractFromStream(file.stream(), FileFormat.MP4, new TrackInfo());
        assertEquals(Codec.AAC, info.codec);
        assertEquals(44100, info.sampleRate);
        assertEquals(2, info.channels);
        assertEquals(3 * 1024 + 500, info.sampleCount);
        assertEquals(120, info.minFrameSize);
        assertEquals(350, info.maxFrameSize);
        // The bitrate of 128 comes from the 128000 average bitrate in the decoder config.
        assertEquals(128, info.bitrate);
    }

    @Test
    public void mp4SampleEntryWithZeroPadding() throws Exception {
        // Eight zero bytes after the codec atom, which end the entry's atom list
        Bytes entry = soundEntry("mp4a", 2, 16, 44100).add(atom("esds", new Bytes().i32(0))).zeros(8);
        Bytes file = atom("ftyp", new Bytes().text("M4A ").i32(0))
                .add(atom("moov", soundTrack(entry, new Bytes().i32(0).i32(1).i32(10).i32(1024),
                        new Bytes().i32(0).i32(0).i32(2).i32(300).i32(200))))
                .add(atom("mdat", new Bytes().zeros(32)));

        TrackInfo info = new MetadataExtractor().extractFromStream(file.stream(), FileFormat.MP4, new TrackInfo());
        assertEquals(Codec.AAC, info.codec);
        // One stts entry gives 10 samples of 1024, and the two stsz sizes give a minimum of 200
        // and a maximum of 300.
        assertEquals(10 * 1024, info.sampleCount);
        assertEquals(200, info.minFrameSize);
        assertEquals(300, info.maxFrameSize);
    }

    @Test
    public void mp4AlacTrackAfterMediaData() throws Exception {
        // The magic cookie holds rates above 65535 that the sample entry cannot
        Bytes cookie = new Bytes().i32(0).i32(4096).i8(0).i8(24).i8(40).i8(10).i8(14).i8(2)
                .i16(255).i32(0).i32(2000000).i32(96000);
        Bytes entry = soundEntry("alac", 2, 24, 0).add(atom("alac", cookie));
        // mdat comes before moov here, so the parser must skip the media data to reach the track
        // tables. The sample entry's rate is 0, so 96000 can only come from the cookie.
        Bytes file = atom("ftyp", new Bytes().text("M4A ").i32(0))
                .add(atom("mdat", new Bytes().zeros(64)))
                .add(atom("moov", soundTrack(entry, new Bytes().i32(0).i32(1).i32(10).i32(4096),
                        new Bytes().i32(0).i32(0).i32(0))));

        TrackInfo info = new MetadataExtractor().extractFromStream(file.stream(), FileFormat.MP4, new TrackInfo());
        assertEquals(Codec.ALAC, info.codec);
        assertEquals(96000, info.sampleRate);
        assertEquals(24, info.bitDepth);
        assertEquals(2, info.channels);
    }

    /**
     * The layout is: format, 6 reserved bytes, data reference index 1, version, revision, vendor,
     * channels, sample size, compression id, packet size, then the rate in 16.16 fixed point.
     * 44100 << 16 overflows into a negative int, but writeInt still writes the same 32 bits. Rates
     * above 65535 do not fit this field.
     */
    private static Bytes soundEntry(String format, int channels, int bits, int rate) throws IOException {
        return new Bytes().text(format).zeros(6).i16(1).i16(0).i16(0).i32(0)
                .i16(channels).i16(bits).i16(0).i16(0).i32(rate << 16);
    }

    private static Bytes soundTrack(Bytes entry, Bytes stts, Bytes stsz) throws IOException {
        // After version and flags and an entry count of 1, the entry's box size is entry.size() +
        // 4. The entry starts with its format type, so the 4-byte size field is added.
        Bytes stsd = new Bytes().i32(0).i32(1).i32(entry.size() + 4).add(entry);
        Bytes stbl = atom("stbl", atom("stsd", stsd).add(atom("stts", stts)).add(atom("stsz", stsz)));
        // The handler type is followed by 13 zero bytes: 12 reserved bytes and an empty name's
        // terminator.
        Bytes hdlr = atom("hdlr", new Bytes().i32(0).i32(0).text("soun").zeros(13));
        return atom("trak", atom("mdia", hdlr.add(atom("minf", stbl))));
    }

    private static Bytes atom(String type, Bytes body) throws IOException {
        return new Bytes().i32(body.size() + 8).text(type).add(body);
    }

    /** Big-endian unless named le. */
    private static class Bytes {
        /**
         * DataOutputStream passes each write straight to buffer, so size() and stream() always see
         * everything written so far.
         */
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(buffer);

        Bytes i8(int v) throws IOException { out.writeByte(v); return this; }
        Bytes i16(int v) throws IOException { out.writeShort(v); return this; }
        /**
         * The top byte is written first, then the low 16 bits. Bits above 24 are dropped.
         */
        Bytes i24(int v) throws IOException { out.writeByte(v >> 16); out.writeShort(v); return this; }
        Bytes i32(int v) throws IOException { out.writeInt(v); return this; }
        Bytes i64(long v) throws IOException { out.writeLong(v); return this; }
        Bytes le16(int v) throws IOException { out.writeShort(Short.reverseBytes((short) v)); return this; }
        Bytes le32(int v) throws IOException { out.writeInt(Integer.reverseBytes(v)); return this; }
        Bytes zeros(int n) throws IOException { out.write(new byte[n]); return this; }
        /**
         * ISO-8859-1 writes one byte per character, so a box type always adds exactly 4 bytes to
         * the sizes.
         */
        Bytes text(String s) throws IOException { out.write(s.getBytes(StandardCharsets.ISO_8859_1)); return this; }
        Bytes add(Bytes b) throws IOException { out.write(b.buffer.toByteArray()); return this; }
        int size() { return buffer.size(); }
        ByteArrayInputStream stream() { return new ByteArrayInputStream(buffer.toByteArray()); }
    }
}
