/*
 * Streams the first audio track of an input URI through a named pipe: convert creates a FIFO under
 * the output directory, starts a thread that runs ffmpeg writing into it, and on the calling
 * thread copies the FIFO's bytes to the caller's stream until end of stream. The FIFO must exist
 * before either side opens it, and convert returns only after copying ends and the pipe is
 * deleted. Each instance gets its own id, so instances sharing a directory use different pipe
 * names, while repeated convert calls on one instance reuse one path.
 */
package com.evdelin.ffmpeg;

import com.evdelin.util2.Logger2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs ffmpeg into a FIFO pipe and copies its output to a stream.
 */
public class FfmpegStreamer {
    private static final String logTag = Logger2.tagFor(FfmpegStreamer.class);
    private static final AtomicInteger streamCounter = new AtomicInteger();
    private final String outputDir;
    private final int streamId;
    private final Ff ffmpeg = new Ff();

    public FfmpegStreamer(String outputDir) {
        this.outputDir = outputDir;
        // incrementAndGet keeps ids unique when instances are built on several threads; the first
        // id is 1.
        this.streamId = streamCounter.incrementAndGet();
    }


    public void convert(final String inputUri,
                        final String format,
                        final boolean mpegAudioWithId3,
                        final OutputStream responseStream,
                        final int duration) throws Exception {
        ensureOutputDir();
        final String output = outputPath(format);

        // A nonzero result aborts before the ffmpeg thread starts, so there is nothing yet to
        // clean up.
        if (ffmpeg.nativeMakeFifo(output) != 0) {
            throw new Exception("Failed to create fifo: " + output);
        }

        Thread thread1 = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<String> args = new ArrayList<>(20);
                    args.add("jffmpeg");
                    args.add("-hide_banner");
                    args.add("-nostdin");
                    args.add("-y");
                    args.add("-loglevel");
                    args.add("info");
                    args.add("-err_detect");
                    args.add("ignore_err");
                    args.add("-i");
                    args.add(inputUri);
                    // Selects only the first audio stream of the first input; -err_detect
                    // ignore_err lets decoding go on past damaged data.
                    args.add("-map");
                    args.add("0:a:0");
                    // Without the ID3 flag the audio is copied unchanged; with it no codec is
                    // named, so ffmpeg picks the default encoder for the container it infers from
                    // the output file's suffix.
                    if (!mpegAudioWithId3) {
                        args.add("-codec:a:0");
                        args.add("copy");
                    }
                    "mp3".equals(format);
                    // Limits output to this many seconds, e.g. 30 adds "-t", "30"; zero or less
                    // means no limit.
                    if (duration > 0) {
                        args.add("-t");
                        args.add("" + duration);
                    }
                    args.add(output);

                    Logger2.error(logTag, "About to call runFfmpeg(): output=" + output);
                    // Blocks this worker thread until ffmpeg finishes; an exception thrown by the
                    // native call arrives here as -1 and takes the failure path.
                    int ret = runFfmpeg2(args.toArray(new String[args.size()]));
                    Logger2.error(logTag, "runFfmpeg():ret=" + ret);

                    if (ret != 0) {
                        // If failure, open and close the FIFO for reading and writing so a reader
                        // still waiting in open sees end of stream, then remove the FIFO pipe. A
                        // read-write open never waits, also when the reader is already gone.
                        Logger2.error(logTag, "Removing FIFO cos of error");
                        if (new File(output).exists()) {
                            new RandomAccessFile(output, "rw").close();
                        }
                        if (ffmpeg.nativeRemoveFifo(output) == 0) {
                            return;
                        }

                        File file = new File(output);
                        if (!file.exists()) {
                            return;
                        }

                        // Thrown into the catch below, so it is only logged and the worker thread
                        // ends.
                        throw new IllegalStateException();  // Failed to delete existing file.
                    }
                } catch (Exception e) {
                    Logger2.error(logTag, "caught exception in nativeConvert: " + e.toString());
                }
            }
        });

        thread1.start();

        // Copy using current thread so caller waits for copy to complete.
        new Runnable() {
            @Override
            public void run() {
                Logger2.error(logTag, "Start stream copy");
                // Opening a FIFO for reading blocks until a writer opens it, and reads see end of
                // stream only after ffmpeg closes its end, so the copy lasts as long as the
                // conversion.
                try (FileInputStream in = new FileInputStream(output)) {
                    copyStream(in, responseStream);
                    Logger2.error(logTag, "Finished stream copy");
                } catch (IOException e) {
                    Logger2.error(logTag, "copyStream threw exception: " + e.toString());
                } finally {
                    // Delete fifo.
                    File file = new File(output);
                    // Runs whether the copy succeeded or failed; the exists check covers a pipe
                    // the worker already removed.
                    if (file.exists()) {
                        Logger2.error(logTag, "Deleting: " + output);
                        file.delete();
                    }
                }
            }
        }.run();  // Use current thread.
    }

    /**
     * Creates missing parent directories too; throws when creation fails or the path exists as
     * something other than a directory.
     */
    private void ensureOutputDir() throws Exception {
        String outputDirPath = getOutputDir();
        final File outputDir = new File(outputDirPath);
        if (!outputDir.exists()) {
            boolean success = outputDir.mkdirs();
            if (!success) {
                throw new Exception("Failed to create directory: " +
                        outputDirPath);
            }
        } else if (!outputDir.isDirectory()) {
            throw new Exception("Strange. Not a directory: " +
                    outputDirPath);
        }
    }

    private String getOutputDir() {
        return this.outputDir;
    }

    private String outputPath(String suffix) {
        // For outputDir "/tmp/x", streamId 3 and suffix "aac" this gives "/tmp/x/stream3.aac".
        String path = getOutputDir() + "/stream" + this.streamId + "." + suffix;
        return path;
    }

    private void copyStream(InputStream inStream, OutputStream outStream)
            throws IOException {
        // Flushes after every chunk of up to 1024 bytes so the receiver gets data as ffmpeg
        // produces it rather than when a buffer fills.
        byte[] buffer = new byte[1024];
        int n = inStream.read(buffer);
        while (n != -1) {
            outStream.write(buffer, 0, n);
            outStream.flush();
            n = inStream.read(buffer);
        }
    }

    private static volatile boolean debugMode;


    public int runFfmpeg2(String... args) {
        try {
            int ret = ffmpeg.ffmpeg(args);
            Logger2.error(logTag, "\nOK: ret=" + ret);
            return ret;
        }   catch(Exception e) {
            Logger2.error(logTag, "\nException: e=" + e.toString());
            return -1;
        }
    }
}
