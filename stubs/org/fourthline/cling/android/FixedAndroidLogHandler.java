/**
 * Stand-in for Cling's Android binding, which jUPnP does not have: a java.util.logging handler that
 * writes each record to Android's log, tagged with the last part of its logger name.
 */
package org.fourthline.cling.android;

import android.util.Log;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class FixedAndroidLogHandler extends Handler {

    public FixedAndroidLogHandler() {
        setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                String message = formatMessage(record);
                Throwable thrown = record.getThrown();
                return thrown == null ? message : message + "\n" + Log.getStackTraceString(thrown);
            }
        });
    }

    @Override
    public void publish(LogRecord record) {
        String name = record.getLoggerName() == null ? "null" : record.getLoggerName();
        String tag = name.substring(name.lastIndexOf('.') + 1);
        if (tag.length() > 23) {
            tag = tag.substring(tag.length() - 23);
        }
        int level = record.getLevel().intValue();
        int priority = level >= Level.SEVERE.intValue() ? Log.ERROR
                : level >= Level.WARNING.intValue() ? Log.WARN
                : level >= Level.INFO.intValue() ? Log.INFO : Log.DEBUG;
        Log.println(priority, tag, getFormatter().format(record));
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
