// Stand-in for the AdColony SDK, which can't be had here: a filled interstitial, shown once in the
// plain stand-in ad activity. Its creation reports opened, a tap on its text clicked, and its close
// the reward (for a zone the ad catalog marks rewarded) and then closed. It expires when shown,
// destroyed, or an hour after its fill.
package com.adcolony.sdk;

import android.os.SystemClock;

import standin.ads.AdCatalog;
import standin.ads.StandInAdSession;
import standin.ads.StandInAds;

public final class AdColonyInterstitial {
    private static final long LIFETIME_MS = 60 * 60 * 1000L;

    private final String zoneId;
    private final AdCatalog.Entry entry;
    private final AdColonyInterstitialListener listener;
    private final long filledAt = SystemClock.elapsedRealtime();
    private volatile boolean shown;
    private volatile boolean destroyed;

    AdColonyInterstitial(String zoneId, AdCatalog.Entry entry, AdColonyInterstitialListener listener) {
        this.zoneId = zoneId;
        this.entry = entry;
        this.listener = listener;
    }

    public boolean isExpired() {
        return shown || destroyed || SystemClock.elapsedRealtime() - filledAt > LIFETIME_MS;
    }

    public boolean show() {
        if (isExpired()) return false;
        shown = true;
        return StandInAds.show(null, new StandInAdSession("Ad " + entry.network + " " + zoneId) {
            @Override
            protected void onShown() {
                listener.onOpened(AdColonyInterstitial.this);
            }

            @Override
            protected void onClicked() {
                listener.onClicked(AdColonyInterstitial.this);
            }

            @Override
            protected void onClosed() {
                AdColonyRewardListener rewardListener = AdColony.rewardListener();
                if (entry.rewarded && rewardListener != null) {
                    rewardListener.onReward(new AdColonyReward(zoneId));
                }
                listener.onClosed(AdColonyInterstitial.this);
            }
        });
    }

    public void destroy() {
        destroyed = true;
    }
}
