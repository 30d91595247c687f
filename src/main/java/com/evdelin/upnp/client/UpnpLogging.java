package com.evdelin.upnp.client;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.fourthline.cling.android.FixedAndroidLogHandler;
import org.seamless.util.logging.LoggingUtil;

import com.evdelin.app.BaseApplication;
import com.evdelin.util2.AndroidUtils;

public class UpnpLogging {
    /**
     * Creates and returns a log handler that writes all jUPnP library logs to a file.
     */
    public static FileLogHandler createFileLogger(Context context, String logFileName, Level level) throws IOException {
        File externalLogsDir = AndroidUtils.getExternalDir(context, "logs");
        File logFile = new File(externalLogsDir, logFileName);

        FileLogHandler fileLogHandler = new FileLogHandler(logFile.getAbsolutePath());
        // If opening fails, the IOException is thrown before the handler is installed, so logging
        // stays as it was.
        fileLogHandler.open();
        LoggingUtil.resetRootHandler(fileLogHandler);

        Logger clingLog = Logger.getLogger("org.jupnp");
        // Child loggers without their own level inherit this one, so this covers all of jUPnP.
        clingLog.setLevel(level);

        return fileLogHandler;
    }

    /**
     * Closes the logger and reset logging to the default configuration.
     * @param logger The log handler to close.
     * @see #createFileLogger(android.content.Context, String, java.util.logging.Level)
     */
    public static void closeFileLogger(FileLogHandler logger) throws IOException {
        // Records logged between this close and the handler switch are dropped by writeRecord.
        logger.closeFile();
        configureDefaultLogging();
    }


    public static void configureDefaultLogging() {
        LoggingUtil.resetRootHandler(new FixedAndroidLogHandler());
        // Debug builds log INFO and above; release builds log only WARNING and above.
        if (BaseApplication.isDebugBuild()) {
            Logger.getLogger("org.jupnp").setLevel(Level.INFO);
        } else {
            Logger.getLogger("org.jupnp").setLevel(Level.WARNING);
        }
    }
}
