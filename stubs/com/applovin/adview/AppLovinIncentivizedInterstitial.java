// Stand-in for the AppLovin SDK, which can't be had here: a rewarded zone ad. Preloading loads the
// zone through the ad service (the ad catalog); showing uses the plain stand-in ad activity and
// reports displayed on its creation, clicked when its text is tapped, and on its close the verified
// reward and then hidden. A shown ad is used up.
package com.applovin.adview;

import android.content.Context;
import android.util.Log;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.Collections;

import standin.ads.StandInAdSession;
import standin.ads.StandInAds;

public final class AppLovinIncentivizedInterstitial {
    private final String zoneId;
    private final AppLovinSdk sdk;
    private volatile AppLovinAd preloadedAd;

    private AppLovinIncentivizedInterstitial(String zoneId, AppLovinSdk sdk) {
        this.zoneId = zoneId;
        this.sdk = sdk;
    }

    public static AppLovinIncentivizedInterstitial create(String zoneId, AppLovinSdk sdk) {
        return new AppLovinIncentivizedInterstitial(zoneId, sdk);
    }

    public boolean isAdReadyToDisplay() {
        return preloadedAd != null;
    }

    public void preload(final AppLovinAdLoadListener listener) {
        sdk.getAdService().loadNextAdForZoneId(zoneId, new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd ad) {
                preloadedAd = ad;
                if (listener != null) listener.adReceived(ad);
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                if (listener != null) listener.failedToReceiveAd(errorCode);
            }
        });
    }

    public void show(AppLovinAd ad, Context context, final AppLovinAdRewardListener rewardListener,
                     AppLovinAdVideoPlaybackListener playbackListener,
                     final AppLovinAdDisplayListener displayListener,
                     final AppLovinAdClickListener clickListener) {
        final AppLovinAd shown = ad != null ? ad : preloadedAd;
        if (shown == null) {
            Log.w("StandInAds", "AppLovin incentivized show without a preloaded ad for zone " + zoneId);
            return;
        }
        preloadedAd = null;
        StandInAds.show(context, new StandInAdSession("Ad " + shown.getNetwork() + " " + shown.getZoneId()) {
            @Override
            protected void onShown() {
                if (displayListener != null) displayListener.adDisplayed(shown);
            }

            @Override
            protected void onClicked() {
                if (clickListener != null) clickListener.adClicked(shown);
            }

            @Override
            protected void onClosed() {
                if (rewardListener != null) {
                    rewardListener.userRewardVerified(shown, Collections.singletonMap("zone_id", shown.getZoneId()));
                }
                if (displayListener != null) displayListener.adHidden(shown);
            }
        });
    }
}
