/*
 * Loads and shows an AdColony rewarded video for one adunit zone, using the SDK's interstitial
 * request and forwarding its callbacks to the RVInstance base. Each instance registers itself in a
 * static map keyed by adunit id when constructed. The one shared reward listener looks up each
 * reward's zone id there and calls onAdRewarded on the matching instance. A later instance with
 * the same adunit id replaces the earlier one in the map.
 */
package com.velsavan.ad.adapter.adcolony.rewardedvideo;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;
import com.adcolony.sdk.AdColonyZone;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.RVInstance;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 每个Zone Id对应一个插屏和激励视频，根据Zone ID来区分不同回调结果到不同的listener。
 */
public class AdColonyRVInstance extends RVInstance {

    /**
     * Entries are only added, never removed in this class, so the latest instance for an id stays
     * mapped even after releaseAd.
     */
    private static Map<String, AdColonyRVInstance> rvInterInstanceMap = new ConcurrentHashMap<>();
    private AdColonyInterstitial rewardedVideoAd;
    private static AdColonyRewardListener rewardListener = null;

    /**
     * Created on first call and reused afterwards; rewards for zones with no mapped instance are
     * dropped.
     */
    public static AdColonyRewardListener getRewardListener() {
        if(rewardListener == null) {
            rewardListener = new AdColonyRewardListener() {
                @Override
                public void onReward(AdColonyReward adColonyReward) {
                    if(rvInterInstanceMap.containsKey(adColonyReward.getZoneID())) {
                        AdColonyRVInstance rvInstance = rvInterInstanceMap.get(adColonyReward.getZoneID());
                        if(rvInstance != null) {
                            rvInstance.onAdRewarded();
                        }
                    }
                }
            };
        }
        return rewardListener;
    }

    public AdColonyRVInstance(Adunit adunit, AdInstanceListener adInstanceListener, AdunitGroup adunitGroup) {
        super(adunit, adInstanceListener, adunitGroup);
        rvInterInstanceMap.put(adunit.id, this);
    }

    @Override
    public boolean cacheImpl() {
        // The SDK's return value is discarded and true is always reported; the outcome arrives
        // through onRequestFilled or onRequestNotFilled.
        AdColony.requestInterstitial(adunit.id, new AdColonyInterstitialListener() {
            @Override
            public void onRequestFilled(AdColonyInterstitial ad) {
                rewardedVideoAd = ad;
                onAdLoadSucceed();
            }

            @Override
            public void onRequestNotFilled(AdColonyZone zone) {
                super.onRequestNotFilled(zone);
                onAdLoadFailed("adcolony zone " + zone.getZoneID() + " load failed");
            }

            @Override
            public void onClosed(AdColonyInterstitial ad) {
                super.onClosed(ad);
                onAdClosed();
            }

            @Override
            public void onClicked(AdColonyInterstitial ad) {
                super.onClicked(ad);
                onAdClicked();
            }

            @Override
            public void onOpened(AdColonyInterstitial ad) {
                super.onOpened(ad);
                onAdOpened();
            }
        });
        return true;
    }

    @Override
    public boolean isReady() {
        return rewardedVideoAd != null && !rewardedVideoAd.isExpired() && super.isReady();
    }

    @Override
    public boolean showImpl() {
        return rewardedVideoAd.show();
    }

    @Override
    public void releaseAd() {
        if(rewardedVideoAd != null) {
            rewardedVideoAd.destroy();
            // Cleared so isReady reports false until another fill.
            rewardedVideoAd = null;
        }
    }
}
