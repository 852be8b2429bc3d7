package app.log;

import k.a.b;

public class LogUtil {

    private static boolean sVerboseEnabled = true;
    private static boolean sDebugEnabled = true;
    private static boolean sInfoEnabled = true;
    private static boolean sWarnEnabled = true;


    /**
     * The gates are nested: verbose needs all four flags, warn three, info two, and error only
     * sWarnEnabled. Clearing sWarnEnabled silences every method.
     */
    public static void verbose(b logger, String info) {
        if (sVerboseEnabled && sDebugEnabled && sInfoEnabled && sWarnEnabled) {
            logger.e(info);
        }
    }

    public static void verboseArgs(b logger, String info, Object... args) {
        if (sVerboseEnabled && sDebugEnabled && sInfoEnabled && sWarnEnabled) {
            logger.c(info, args);
        }
    }

    /**
     * Although the method is named error, it is gated on sWarnEnabled alone.
     */
    public static void error(b logger, String info) {
        if (sWarnEnabled) {
            logger.d(info);
        }
    }

    public static void warn(b logger, String info) {
        if (sDebugEnabled && sInfoEnabled && sWarnEnabled) {
            logger.f(info);
        }
    }

    public static void debugArgs(b logger, String info, Object... args) {
        if (sDebugEnabled && sInfoEnabled && sWarnEnabled) {
            logger.b(info, args);
        }
    }

    public static void info(b logger, String info) {
        if (sInfoEnabled && sWarnEnabled) {
            logger.g(info);
        }
    }

    public static void infoArgs(b logger, String info, Object... args) {
        if (sInfoEnabled && sWarnEnabled) {
            logger.h(info, args);
        }
    }

}
