// Stand-in for SafeDK's instrumentation (com.safedk.*), which a post-processing tool adds to a
// release build and which is not served as a package: a plain no-op call.
package com.safedk.android.internal;

import android.app.Application;

public class DexBridge {
    public static void appClassOnCreateBefore(Application application) {
    }
}
