/*
 * Adapts an AppLovin MAX interstitial to InterInstance. The MaxInterstitialAd is built once, with
 * this object as ad and revenue listener, and cacheImpl starts a load. Callbacks store the
 * delivered MaxAd and forward to base class hooks. A failed load reschedules loadAd with
 * exponential backoff. retryAttempt counts consecutive failures, sets the delay, and also makes
 * isLoading report true while a retry is pending; it is reset on success and whenever the ad is
 * created or reused.
 */
package com.velsavan.ad.adapter.applovin.max;

import android.os.Handler;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.google.gson.JsonObject;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.ZMediationInfo;
import com.velsavan.ad.model.bo.InterInstance;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;

import java.util.concurrent.TimeUnit;

/**
 *  interstitial
 */
public class ApplovinMaxInterInstance extends InterInstance implements MaxAdListener, MaxAdRevenueListener, ZMediationInfo {
    /**
     * This is null before the first cacheImpl and after releaseAd; pending retries check it before
     * loading.
     */
    private MaxInterstitialAd interstitialAd;
    /**
     * This counts failures since the last success or the last createMaxInterstitialAd call.
     */
    private int retryAttempt;

    public ApplovinMaxInterInstance(Adunit adunit, AdInstanceListener adInstanceListener, AdunitGroup adunitGroup) {
        super(adunit, adInstanceListener, adunitGroup);
    }


    /**
     * This reuses an existing ad. It also resets retryAttempt, so a new cache cycle starts the
     * backoff at 2 seconds.
     */
    public MaxInterstitialAd createMaxInterstitialAd(){
        if(interstitialAd==null){
            interstitialAd = new MaxInterstitialAd(adunit.id, AdManager.getInstance().getActivity());
            interstitialAd.setListener(this);
            interstitialAd.setRevenueListener(this);
        }
        retryAttempt = 0;
        return interstitialAd;
    }

    @Override
    public boolean isLoading() {
        // A pending backoff retry counts as loading, so callers see a load in progress between a
        // failure and its scheduled retry.
        return super.isLoading()||retryAttempt>0;
    }

    @Override
    public boolean cacheImpl() {
        createMaxInterstitialAd();
        interstitialAd.loadAd();
        return true;
    }

    @Override
    public boolean isReady() {
        // This is false after releaseAd, because the null check runs first.
        if(interstitialAd!=null && interstitialAd.isReady() && super.isReady()) return true;
        return false;
    }

    @Override
    public boolean showImpl() {
        // This requires interstitialAd to exist, which means cacheImpl has run and releaseAd has
        // not run since. A set slot is passed to the SDK.
        if (interstitialAd.isReady()) {
            if(adShowInfo!=null && adShowInfo.slot!=null){
                interstitialAd.showAd(adShowInfo.slot);
            }else{
                interstitialAd.showAd();
            }
            return true;
        }
        return false;
    }

    @Override
    public void releaseAd() {
        if(interstitialAd!=null) {
            // Once the reference is cleared, a retry already posted finds null and does nothing.
            // The next cacheImpl then builds a new ad.
            interstitialAd.destroy();
            interstitialAd = null;
        }
    }




    @Override
    public void onAdLoaded(MaxAd ad) {
        LogTool.i("tortanix","Max ad loaded: "+ad.toString());
        maxAd = ad;
        onAdLoadSucceed();

        // Reset retry attempt
        retryAttempt = 0;
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        // Interstitial ad failed to load
        // Retry with exponentially higher delays, up to a maximum delay (in this case 64 seconds)
        maxAd =null;
        onAdLoadFailed(String.format("ApplovinMaxInterInstance load failed : %s %s",adUnitId,error));
        retryAttempt++;
        // Example: consecutive failures 1 to 6 wait 2, 4, 8, 16, 32 and 64 seconds. From the
        // seventh failure on, the wait stays at 64 seconds.
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));

        // The no-argument Handler posts to the looper of the thread delivering this callback.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(interstitialAd!=null) interstitialAd.loadAd();
            }
        }, delayMillis);
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        maxAd = ad;
        onAdOpened();
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        maxAd = ad;
        onAdClosed();
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        maxAd = ad;
        onAdClicked();
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        maxAd = ad;
        onAdOpenFailed(error.getMessage());
    }


    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        // maxAd is not updated here, so the getters keep the ad from the last load or display
        // callback.
        onAdRevenuePaid(ad.getRevenue());
    }


    /**
     * This field is written by the callbacks and read by the mediation getters. It is cleared on
     * load failure.
     */
    MaxAd maxAd;

    @Override
    public String getNetworkName() {
        if(maxAd == null) return null;
        return maxAd.getNetworkName();
    }

    @Override
    public String getNetworkPlacementId() {
        if(maxAd == null) return null;
        return maxAd.getNetworkPlacement();
    }

    @Override
    public String getCreativeId() {
        if(maxAd == null) return null;
        return maxAd.getCreativeId();
    }

    @Override
    public String getAdReviewCreativeId() {
        if(maxAd == null) return null;
        return maxAd.getAdReviewCreativeId();
    }

    @Override
    public String getAdFormat() {
        try{
            // The catch returns null when maxAd or its format is null.
            return maxAd.getFormat().getDisplayName();
        } catch (Exception e){
            return null;
        }
    }

    @Override
    public String getWaterfallName() {
        try{
            return maxAd.getWaterfall().getName();
        } catch (Exception e){
            return null;
        }
    }

    @Override
    public double getRevenue() {
        if(maxAd == null) return 0;
        return maxAd.getRevenue();
    }

    @Override
    public String getAdPlatform() {
        return ZMediationInfo.super.getAdPlatform();
    }

    @Override
    public ZMediationInfo getMediationInfo() {
        // The instance itself is the mediation record, built from maxAd.
        return this;
    }

    @Override
    public String getProvider() {
        return "max";
    }

    @Override
    public JsonObject toJson() {
        return ZMediationInfo.super.toJson();
    }
}
