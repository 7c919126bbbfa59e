/*
 * Posts the toast to the main thread's looper, so callers on worker threads can use it; the toast
 * shows once the main thread runs the post.
 */
package com.velsavan.core.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class AlertDialogUtil {
    /**
     * Shows a short toast from any thread.
     */
    public static void toastMessage(String message, Context context) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
    }
}
