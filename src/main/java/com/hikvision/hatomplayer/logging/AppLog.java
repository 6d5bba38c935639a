/*
 * Static gate in front of a Logger. A message reaches logcat only when logging is enabled, which
 * is off by default, and its priority is at least level. The default level of 10 is above every
 * android.util.Log priority, so nothing is written until setLevel lowers it, for example to
 * Log.ERROR (6) for errors only.
 */
package com.hikvision.hatomplayer.logging;

import android.util.Log;

public final class AppLog {

    private static String tag = "HPlayerLog";
    private static Logger logger = new LogcatLogger();

    private static boolean enabled = false;
    private static int level = 10;

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void setLevel(int level) {
        AppLog.level = level;
    }

    public static void debug(String msg) {
        if (!isLoggable(Log.DEBUG)) {
            return;
        }

        logger.log(Log.DEBUG, tag, msg, null);
    }

    public static void info(String msg) {
        if (!isLoggable(Log.INFO)) {
            return;
        }

        logger.log(Log.INFO, tag, msg, null);
    }

    public static void error(String msg) {
        if (!isLoggable(Log.ERROR)) {
            return;
        }

        logger.log(Log.ERROR, tag, msg, null);
    }

    private static boolean isLoggable(int logLevel) {
        return logger != null && enabled && logLevel >= level;
    }
}
