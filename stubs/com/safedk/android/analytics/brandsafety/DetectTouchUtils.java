// Stand-in for SafeDK's instrumentation (com.safedk.*), which a post-processing tool adds to a
// release build and which is not served as a package: a plain no-op call.
package com.safedk.android.analytics.brandsafety;

import android.view.MotionEvent;

public class DetectTouchUtils {
    public static void activityOnTouch(String sdk, MotionEvent event) {
    }
}
