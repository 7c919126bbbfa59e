/*
 * Static front over one ComposedLogger for the whole process, a ThreadedComposeLogger around a
 * LogcatLogger. Loggers can be replaced or added at run time. Every level method turns the tag
 * into a string and formats the message before passing both on.
 */
package com.velsavan.core;

import android.app.Activity;

import com.velsavan.core.logger.ComposedLogger;
import com.velsavan.core.logger.LogcatLogger;
import com.velsavan.core.logger.Logger;
import com.velsavan.core.logger.ThreadedComposeLogger;

import java.io.File;
import java.util.IllegalFormatException;

/**
 * The SDK's log. Messages go to the platform log and, once ZenApp has started, to the log files;
 * a message with arguments is a format string.
 */
public class LogTool {
    private static final String TAG = "tortanix";
    /**
     * Created once when the class loads; setLogger and addLogger change what it writes to, not
     * this reference.
     */
    private static final ComposedLogger logger = new ThreadedComposeLogger(new LogcatLogger());

    public static void setLogger(Logger newLogger) {
        logger.setLogger(newLogger);
    }

    public static void addLogger(Logger newLogger) {
        logger.addLogger(newLogger);
    }

    public static ComposedLogger getLogger() {
        return logger;
    }

    public static void v(String tag, String msg, Object... args) {
        // String.valueOf passes a null tag on as the text "null".
        logger.v(String.valueOf(tag), format(msg, args));
    }

    public static void d(String tag, String msg, Object... args) {
        logger.d(String.valueOf(tag), format(msg, args));
    }

    public static void i(String tag, String msg, Object... args) {
        logger.i(String.valueOf(tag), format(msg, args));
    }

    public static void w(String tag, String msg, Object... args) {
        logger.w(String.valueOf(tag), format(msg, args));
    }

    public static void e(String tag, String msg, Object... args) {
        logger.e(String.valueOf(tag), format(msg, args));
    }

    /**
     * Uses the default TAG and passes no args, so format returns msg unparsed and a literal '%'
     * needs no escaping.
     */
    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void i(String msg) {
        i(TAG, msg);
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    /**
     * Returns true once an upload has started; false without an uploader or with too little log.
     */
    public static boolean uploadLog(LogUploader logUploader, String userId) {
        if (logUploader == null) {
            return false;
        }
        // A null userId is sent as an empty string.
        return logger.uploadLog(logUploader, userId == null ? "" : userId);
    }

    public static File exportLogFile() {
        return logger.exportLogFile();
    }

    public static void shareLog(Activity activity) {
        logger.shareLog(activity);
    }

    private static String format(String msg, Object... args) {
        // A null message is logged as the text "null".
        if (msg == null) {
            return "null";
        }
        if (args == null || args.length == 0) {
            return msg;
        }
        try {
            return String.format(msg, args);
        } catch (IllegalFormatException e) {
            StringBuilder builder = new StringBuilder(msg);
            for (Object arg : args) {
                builder.append(' ').append(arg);
            }
            return builder.toString();
        }
    }
}
