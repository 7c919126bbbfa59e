/*
 * Gives the ad module its own logging entry points, each of which forwards unchanged to
 * com.velsavan.core.LogTool. The tag, format string and arguments are passed through as given.
 */
package com.velsavan.ad.common;

/**
 * The ad module's log, written through the SDK's log.
 */
public class LogTool {
    public static void v(String tag, String msg, Object... args) {
        com.velsavan.core.LogTool.v(tag, msg, args);
    }

    public static void d(String tag, String msg, Object... args) {
        com.velsavan.core.LogTool.d(tag, msg, args);
    }

    public static void i(String tag, String msg, Object... args) {
        com.velsavan.core.LogTool.i(tag, msg, args);
    }

    public static void w(String tag, String msg, Object... args) {
        com.velsavan.core.LogTool.w(tag, msg, args);
    }

    public static void e(String tag, String msg, Object... args) {
        com.velsavan.core.LogTool.e(tag, msg, args);
    }

    /**
     * This is the only overload that takes no tag and no arguments.
     */
    public static void i(String msg) {
        com.velsavan.core.LogTool.i(msg);
    }
}
