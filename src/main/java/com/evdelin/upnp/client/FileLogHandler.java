/*
 * Java logging handler that writes each record to a file as one "level:tag:message" line instead
 * of to the Android log. open() must be called before any record is kept. Until then, and after
 * closeFile(), writeRecord drops records silently. publish shortens the logger name into a tag of
 * at most 23 characters, formats the record with the handler's formatter and passes it on.
 */
package com.evdelin.upnp.client;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.LogRecord;

import org.fourthline.cling.android.FixedAndroidLogHandler;

/**
 * A variation of {@link org.fourthline.cling.android.FixedAndroidLogHandler} that
 * writes logs to a file.
 */
public class FileLogHandler extends FixedAndroidLogHandler {
    private OutputStream output;
    private String filePath;

    public FileLogHandler(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public void open() throws FileNotFoundException {
        // FileOutputStream is opened without append, so any existing file at filePath is
        // truncated. Buffered bytes reach the file when the buffer fills or on close.
        this.output = new BufferedOutputStream(new FileOutputStream(filePath));
    }

    public void closeFile() throws IOException {
        if (this.output != null) {
            this.output.close();;
        }
        this.output = null;
    }

    @Override
    public void publish(LogRecord record) {
        try {
            String name = record.getLoggerName();
            if (name == null) {
                name = "null";
            } else {
                int nameLength = name.length();
                // A name over 23 characters becomes the part after the last dot if that fits,
                // otherwise its last 23 characters. For example,
                // "org.jupnp.protocol.sync.SendingSubscribe" (40 characters) becomes
                // "SendingSubscribe" (16). With no dot, lastIndexOf is -1, so the tail rule
                // applies.
                if (nameLength > 23) {
                    final int lastIndexOf = name.lastIndexOf(".");
                    if (nameLength - lastIndexOf - 1 <= 23) {
                        name = name.substring(lastIndexOf + 1);
                    } else {
                        name = name.substring(name.length() - 23);
                    }
                }
            }
            String formattedLog = getFormatter().format(record);
            writeRecord(record.getLevel().intValue(), name, formattedLog);

        } catch (RuntimeException e) {
            android.util.Log.e("AndroidHandler", "Error logging message.", e);
        }
    }

    public void writeRecord(int level, String tag, String message) {
        if (output == null) return;

        String log = level + ":" + tag + ":" + message + "\n";
        try {
            // getBytes uses the platform default charset. A failed write loses only that record
            // and logging carries on.
            output.write(log.getBytes());
        } catch (IOException e) {
            // do nothing
        }
    }
}
