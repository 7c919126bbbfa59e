// Stand-in for the Adjust attribution SDK (com.adjust.sdk, v4 API), which can't be had here.
// onCreate starts it and makes a random adid for the process; events, ad revenues and opened
// URLs are kept in memory, in order, and logged; deliverDeferredDeeplink plays the attribution
// service handing over a deferred deep link, which reaches the configured
// OnDeeplinkResponseListener on the main looper (after onCreate, if it has not run yet).
package com.adjust.sdk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Adjust {
    private static final String TAG = "Adjust";
    private static final String SDK_VERSION = "android4-standin-1.0";

    private static AdjustConfig config;
    private static String adid;
    private static boolean resumed;
    private static Uri pendingDeferredDeeplink;
    private static final List<AdjustEvent> trackedEvents = new ArrayList<>();
    private static final List<AdjustAdRevenue> trackedAdRevenues = new ArrayList<>();
    private static final List<Uri> openedUrls = new ArrayList<>();

    private Adjust() {
    }

    public static synchronized void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
        if (adid == null) {
            adid = UUID.randomUUID().toString().replace("-", "");
        }
        Log.i(TAG, "onCreate " + adjustConfig + " adid=" + adid);
        if (pendingDeferredDeeplink != null) {
            Uri deeplink = pendingDeferredDeeplink;
            pendingDeferredDeeplink = null;
            postDeferredDeeplink(deeplink);
        }
    }

    public static synchronized void onResume() {
        resumed = true;
        Log.d(TAG, "onResume");
    }

    public static synchronized void onPause() {
        resumed = false;
        Log.d(TAG, "onPause");
    }

    /** Null until onCreate has run. */
    public static synchronized String getAdid() {
        return adid;
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public static synchronized void trackEvent(AdjustEvent event) {
        trackedEvents.add(event);
        Log.i(TAG, "trackEvent " + event + (config == null ? " (before onCreate)" : ""));
    }

    public static synchronized void trackAdRevenue(AdjustAdRevenue adRevenue) {
        trackedAdRevenues.add(adRevenue);
        Log.i(TAG, "trackAdRevenue " + adRevenue + (config == null ? " (before onCreate)" : ""));
    }

    public static synchronized void appWillOpenUrl(Uri url, Context context) {
        openedUrls.add(url);
        Log.i(TAG, "appWillOpenUrl " + url);
    }

    /** Hands the stand-in a deferred deep link, as the attribution service would. */
    public static synchronized void deliverDeferredDeeplink(Uri deeplink) {
        if (config == null) {
            Log.i(TAG, "deferred deeplink " + deeplink + " kept until onCreate");
            pendingDeferredDeeplink = deeplink;
        } else {
            postDeferredDeeplink(deeplink);
        }
    }

    public static synchronized List<AdjustEvent> getTrackedEvents() {
        return Collections.unmodifiableList(new ArrayList<>(trackedEvents));
    }

    public static synchronized List<AdjustAdRevenue> getTrackedAdRevenues() {
        return Collections.unmodifiableList(new ArrayList<>(trackedAdRevenues));
    }

    public static synchronized List<Uri> getOpenedUrls() {
        return Collections.unmodifiableList(new ArrayList<>(openedUrls));
    }

    private static void postDeferredDeeplink(Uri deeplink) {
        AdjustConfig target = config;
        new Handler(Looper.getMainLooper()).post(() -> {
            OnDeeplinkResponseListener listener = target.getDeeplinkResponseListener();
            Log.i(TAG, "deferred deeplink " + deeplink);
            if (listener != null && listener.launchReceivedDeeplink(deeplink)) {
                openDeeplink(target.getContext(), deeplink);
            }
        });
    }

    private static void openDeeplink(Context context, Uri deeplink) {
        Intent intent = new Intent(Intent.ACTION_VIEW, deeplink);
        intent.setPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no activity opens " + deeplink);
        }
    }
}
