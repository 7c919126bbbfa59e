// Stand-in for the AppLovin SDK, which can't be had here: loads zone ads from the ad catalog
// (standin.ads.AdCatalog) and reports on the main looper; a zone not in the catalog fails with the
// no-fill code 204.
package com.applovin.sdk;

import standin.ads.AdCatalog;
import standin.ads.StandInAds;

public final class AppLovinAdService {
    public static final int NO_FILL = 204;

    AppLovinAdService() {
    }

    public void loadNextAdForZoneId(final String zoneId, final AppLovinAdLoadListener listener) {
        StandInAds.postToMain(() -> {
            if (listener == null) return;
            AdCatalog.Entry entry = AdCatalog.find(zoneId);
            if (entry == null) {
                listener.failedToReceiveAd(NO_FILL);
            } else {
                listener.adReceived(new AppLovinAd(zoneId, entry.network));
            }
        });
    }
}
