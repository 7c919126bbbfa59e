// Stand-in for the Vungle SDK, which can't be had here. Init reports success on the main looper
// (an error without an app id); it keeps the consent statuses given to it. A load takes the
// placement from the ad catalog (standin.ads.AdCatalog) and reports on the main looper, an error
// for a placement not in it. Playing uses the cached ad up and opens the plain stand-in ad
// activity: its creation reports the creative id, start and viewed, a tap on its text a click, and
// its close the reward (for a placement the catalog marks rewarded) and then the ends.
package com.vungle.warren;

import android.content.Context;

import com.vungle.warren.error.VungleException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import standin.ads.AdCatalog;
import standin.ads.StandInAdSession;
import standin.ads.StandInAds;

public final class Vungle {
    public enum Consent {
        OPTED_IN,
        OPTED_OUT
    }

    private static final Map<String, AdCatalog.Entry> cached = new ConcurrentHashMap<>();
    private static final AtomicInteger plays = new AtomicInteger();

    private static volatile boolean initialized;
    private static volatile String appId;
    private static volatile Consent consentStatus;
    private static volatile String consentMessageVersion = "";
    private static volatile Consent ccpaStatus;

    private Vungle() {
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void init(final String appId, Context context, final InitCallback callback) {
        StandInAds.rememberContext(context);
        StandInAds.postToMain(() -> {
            if (appId == null || appId.isEmpty()) {
                if (callback != null) callback.onError(new VungleException("No app id to initialize with"));
                return;
            }
            Vungle.appId = appId;
            initialized = true;
            if (callback != null) callback.onSuccess();
        });
    }

    public static String getConsentMessageVersion() {
        return consentMessageVersion;
    }

    public static void updateConsentStatus(Consent status, String messageVersion) {
        consentStatus = status;
        consentMessageVersion = messageVersion == null ? "" : messageVersion;
    }

    public static Consent getConsentStatus() {
        return consentStatus;
    }

    public static void updateCCPAStatus(Consent status) {
        ccpaStatus = status;
    }

    public static Consent getCCPAStatus() {
        return ccpaStatus;
    }

    public static void loadAd(final String placementId, final LoadAdCallback callback) {
        StandInAds.postToMain(() -> {
            if (!initialized) {
                if (callback != null) callback.onError(placementId, new VungleException("Vungle is not initialized"));
                return;
            }
            AdCatalog.Entry entry = AdCatalog.find(placementId);
            if (entry == null) {
                if (callback != null) callback.onError(placementId, new VungleException("No fill for placement " + placementId));
                return;
            }
            cached.put(placementId, entry);
            if (callback != null) callback.onAdLoad(placementId);
        });
    }

    public static boolean canPlayAd(String placementId) {
        return placementId != null && cached.containsKey(placementId);
    }

    public static void playAd(final String placementId, AdConfig config, final PlayAdCallback callback) {
        final AdCatalog.Entry entry = placementId == null ? null : cached.remove(placementId);
        if (entry == null) {
            reportPlayError(placementId, callback, "No ad cached for placement " + placementId);
            return;
        }
        final String creativeId = "creative-" + placementId + "-" + plays.incrementAndGet();
        boolean started = StandInAds.show(null, new StandInAdSession("Ad " + entry.network + " " + placementId) {
            private boolean clicked;

            @Override
            protected void onShown() {
                if (callback == null) return;
                callback.creativeId(creativeId);
                callback.onAdStart(placementId);
                callback.onAdViewed(placementId);
            }

            @Override
            protected void onClicked() {
                clicked = true;
                if (callback != null) callback.onAdClick(placementId);
            }

            @Override
            protected void onClosed() {
                if (callback == null) return;
                if (entry.rewarded) callback.onAdRewarded(placementId);
                callback.onAdEnd(placementId, true, clicked);
                callback.onAdEnd(placementId);
            }
        });
        if (!started) {
            reportPlayError(placementId, callback, "Can't start the ad activity");
        }
    }

    private static void reportPlayError(final String placementId, final PlayAdCallback callback, final String message) {
        StandInAds.postToMain(() -> {
            if (callback != null) callback.onError(placementId, new VungleException(message));
        });
    }
}
