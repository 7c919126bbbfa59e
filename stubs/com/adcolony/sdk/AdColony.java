// Stand-in for the AdColony SDK, which can't be had here: keeps the configuration, app options and
// reward listener given to it, and requests interstitials from the ad catalog (standin.ads.AdCatalog):
// on the main looper a zone in the catalog is filled and any other is not filled.
package com.adcolony.sdk;

import android.app.Application;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.ads.AdCatalog;
import standin.ads.StandInAds;

public final class AdColony {
    private static final String SDK_VERSION = "1.0.0-standin";

    private static volatile String appId;
    private static volatile List<String> zoneIds = Collections.emptyList();
    private static volatile AdColonyAppOptions appOptions;
    private static volatile AdColonyRewardListener rewardListener;

    private AdColony() {
    }

    public static String getSDKVersion() {
        return SDK_VERSION;
    }

    /** Returns false, and configures nothing, without an application or an app id. */
    public static boolean configure(Application application, String appId, String... zoneIds) {
        if (application == null || appId == null || appId.isEmpty()) return false;
        StandInAds.rememberContext(application);
        AdColony.appId = appId;
        AdColony.zoneIds = zoneIds == null ? Collections.emptyList()
                : Collections.unmodifiableList(Arrays.asList(zoneIds.clone()));
        return true;
    }

    public static void setRewardListener(AdColonyRewardListener listener) {
        rewardListener = listener;
    }

    public static void setAppOptions(AdColonyAppOptions options) {
        appOptions = options;
    }

    public static AdColonyAppOptions getAppOptions() {
        return appOptions;
    }

    /** Returns false, and reports nothing, before configure or without a listener. */
    public static boolean requestInterstitial(final String zoneId, final AdColonyInterstitialListener listener) {
        if (appId == null || listener == null) return false;
        StandInAds.postToMain(() -> {
            AdCatalog.Entry entry = AdCatalog.find(zoneId);
            if (entry == null) {
                listener.onRequestNotFilled(new AdColonyZone(zoneId));
            } else {
                listener.onRequestFilled(new AdColonyInterstitial(zoneId, entry, listener));
            }
        });
        return true;
    }

    static AdColonyRewardListener rewardListener() {
        return rewardListener;
    }
}
