/*
 * Adapts an AppLovin MAX app-open ad to AppOpenInstance. cacheImpl builds the MaxAppOpenAd once,
 * with this object as both ad and revenue listener, and then starts a load. The SDK callbacks
 * store the delivered MaxAd and forward to the base class hooks for load success or failure, open,
 * close, click, open failure and revenue. A failed load schedules another load after an
 * exponential backoff, and this repeats until a load succeeds or releaseAd clears the ad. The
 * stored MaxAd also backs the ZMediationInfo getters, which return null or 0 before any ad has
 * been delivered.
 */
package com.velsavan.ad.adapter.applovin.max;

import android.os.Handler;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAppOpenAd;
import com.google.gson.JsonObject;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.ZMediationInfo;
import com.velsavan.ad.model.bo.AppOpenInstance;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;

import java.util.concurrent.TimeUnit;

public class ApplovinMaxAppOpenInstance extends AppOpenInstance implements MaxAdListener, MaxAdRevenueListener, ZMediationInfo {
    private MaxAppOpenAd appOpenAd;
    private int retryAttempt;

    public ApplovinMaxAppOpenInstance(Adunit adunit, AdInstanceListener adInstanceListener, AdunitGroup adunitGroup) {
        super(adunit, adInstanceListener, adunitGroup);
    }


    /**
     * The ad is bound to the activity AdManager holds at first creation and is reused afterwards.
     * retryAttempt is reset on every call, so each cache cycle restarts the backoff at 2 seconds.
     */
    public MaxAppOpenAd createMaxAppOpenAd(){
        if(appOpenAd==null){
            appOpenAd = new MaxAppOpenAd(adunit.id, AdManager.getInstance().getActivity());
            appOpenAd.setListener(this);
            appOpenAd.setRevenueListener(this);
        }
        retryAttempt = 0;
        return appOpenAd;
    }


    @Override
    public boolean cacheImpl() {
        createMaxAppOpenAd();
        appOpenAd.loadAd();
        return true;
    }

    @Override
    public boolean isReady() {
        // This stays false after releaseAd, because the null check runs before the SDK is asked.
        // All three conditions must hold: the SDK ad exists, the SDK reports it loaded, and the
        // base class agrees.
        if(appOpenAd!=null && appOpenAd.isReady() && super.isReady() ) return true;
        return false;
    }

    @Override
    public boolean showImpl() {
        // This assumes cacheImpl has created appOpenAd and releaseAd has not run since. When a
        // show slot is set, it is passed to the SDK with the show call.
        if (appOpenAd.isReady()) {
            if(adShowInfo!=null && adShowInfo.slot!=null){
                appOpenAd.showAd(adShowInfo.slot);
            } else{
                appOpenAd.showAd();
            }
            return true;
        }
        return false;
    }

    @Override
    public void releaseAd() {
        if(appOpenAd!=null){
            // With the ad destroyed and the reference cleared, any pending retry does nothing and
            // the next cacheImpl builds a new ad.
            appOpenAd.destroy();
            appOpenAd = null;
        }
    }




    @Override
    public void onAdLoaded(MaxAd ad) {
        LogTool.i("tortanix","Max ad loaded: "+ad.toString());
        maxAd = ad;
        onAdLoadSucceed();
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        maxAd =null;
        onAdLoadFailed(String.format("ApplovinMaxInterInstance load failed : %s %s",adUnitId,error));
        // Retry with exponentially growing delay, capped at 64 seconds
        retryAttempt++;
        // Example: retryAttempt 1 gives 2 s, 2 gives 4 s, and 6 or more gives 64 s. Here
        // retryAttempt is reset only in createMaxAppOpenAd, not on a successful load.
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));

        // The no-argument Handler uses the looper of the thread delivering this callback, so the
        // retry runs on that same thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(appOpenAd!=null) appOpenAd.loadAd();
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
        // maxAd is not updated here, so the mediation getters keep describing the ad from the last
        // load or display callback.
        onAdRevenuePaid(ad.getRevenue());
    }


    /**
     * This field is shared by all callbacks and getters. It is cleared on load failure, so the
     * getters return null while no ad is loaded.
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
            // The catch turns a null maxAd or a null format into a null result instead of an
            // exception.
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
        // The instance itself is the mediation record, and its values come from maxAd.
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
