package com.velsavan.crosspromote;

import com.velsavan.core.LogTool;

/**
 * The cross-promotion's log, written through the SDK's log.
 */
public class ZenLog {
    public static void debug(String tag, String message) {
        LogTool.d(tag, message);
    }

    public static void warn(String tag, String message) {
        LogTool.w(tag, message);
    }
}
