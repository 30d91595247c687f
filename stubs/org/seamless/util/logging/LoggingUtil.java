/**
 * Stand-in for seamless-util (not served), which Cling's logging set-up used: swaps the handlers
 * of java.util.logging's root logger.
 */
package org.seamless.util.logging;

import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class LoggingUtil {

    /**
     * Removes every handler of the root logger and installs the given ones in their place.
     */
    public static void resetRootHandler(Handler... handlers) {
        Logger rootLogger = LogManager.getLogManager().getLogger("");
        for (Handler handler : rootLogger.getHandlers()) {
            rootLogger.removeHandler(handler);
        }
        for (Handler handler : handlers) {
            rootLogger.addHandler(handler);
        }
    }
}
