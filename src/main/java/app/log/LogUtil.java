/*
 * Wraps SLF4J calls behind four static switches that form a cumulative chain: error needs only the
 * warn switch, info adds the info switch, warn and debug add the debug switch, and verbose needs
 * all four. All switches start true and nothing here changes them, so every call reaches the
 * logger, and the logging backend's own level still decides what is printed.
 */
package app.log;

import org.slf4j.Logger;

public class LogUtil {

    private static boolean sVerboseEnabled = true;
    private static boolean sDebugEnabled = true;
    private static boolean sInfoEnabled = true;
    private static boolean sWarnEnabled = true;


    public static void verbose(Logger logger, String info) {
        if (sVerboseEnabled && sDebugEnabled && sInfoEnabled && sWarnEnabled) {
            logger.trace(info);
        }
    }

    /**
     * The args fill the "{}" placeholders in the SLF4J message.
     */
    public static void verboseArgs(Logger logger, String info, Object... args) {
        if (sVerboseEnabled && sDebugEnabled && sInfoEnabled && sWarnEnabled) {
            logger.trace(info, args);
        }
    }

    public static void error(Logger logger, String info) {
        if (sWarnEnabled) {
            logger.error(info);
        }
    }

    public static void warn(Logger logger, String info) {
        if (sDebugEnabled && sInfoEnabled && sWarnEnabled) {
            logger.warn(info);
        }
    }

    public static void debugArgs(Logger logger, String info, Object... args) {
        if (sDebugEnabled && sInfoEnabled && sWarnEnabled) {
            logger.debug(info, args);
        }
    }

    public static void info(Logger logger, String info) {
        if (sInfoEnabled && sWarnEnabled) {
            logger.info(info);
        }
    }

    public static void infoArgs(Logger logger, String info, Object... args) {
        if (sInfoEnabled && sWarnEnabled) {
            logger.info(info, args);
        }
    }

}
