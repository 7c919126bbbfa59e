// Stand-in for SafeDK's instrumentation (com.safedk.*), which is added to a release build by a
// post-processing tool and not served as a package: its calls are plain no-ops here.
package com.safedk.android.utils;

public class Logger {
    public static void d(String message) {
    }
}
