/*
 * Wraps one AppLovin MAX rewarded ad unit as an RVInstance. cacheImpl creates the MAX ad object if
 * needed and starts a load, and showImpl shows it once the SDK reports it ready. Each SDK callback
 * stores the latest MaxAd and then forwards to the matching base-class hook (load succeeded or
 * failed, opened, clicked, rewarded, closed, revenue). The stored MaxAd also backs the
 * ZMediationInfo getters, which return null or 0.0 until a callback has supplied one. A failed
 * load schedules its own reload with a growing delay, and the pending retry counter makes
 * isLoading report true meanwhile.
 */
package com.velsavan.ad.adapter.applovin.max;

import android.os.Handler;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.ZMediationInfo;
import com.velsavan.ad.model.bo.RVInstance;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;
import com.velsavan.core.LogTool;

import java.util.concurrent.TimeUnit;

public class ApplovinMaxRVInstance extends RVInstance implements MaxRewardedAdListener, MaxAdRevenueListener, ZMediationInfo {
    private MaxRewardedAd rewardedAd;
    private MaxAd maxAd;
    private int retryAttempt;
    public ApplovinMaxRVInstance(final Adunit adunit,
                                 final AdInstanceListener listener,
                                 final AdunitGroup group) {
        super(adunit, listener, group);
    }

    /**
     * Creating the ad resets both fields, so the mediation getters return null until the next
     * callback delivers a MaxAd.
     */
    public MaxRewardedAd createMaxRewardedAd() {
        // The rewarded ad is created once and reused; load state is reset on every call
        if (null == this.rewardedAd) {
            rewardedAd = MaxRewardedAd.getInstance(adunit.id, AdManager.getInstance().getActivity());

            rewardedAd.setListener(this);
            rewardedAd.setRevenueListener(this);
        }
        this.maxAd = null;
        this.retryAttempt = 0;
        return rewardedAd;
    }

    public boolean isLoading() {
        // A non-zero retry counter means a reload is scheduled after a failure, so the instance
        // counts as loading in that gap as well as whenever the base class says so.
        return super.isLoading() || retryAttempt > 0;
    }

    @Override
    public boolean cacheImpl() {
        createMaxRewardedAd();
        rewardedAd.loadAd();
        return true;
    }

    @Override
    public boolean showImpl() {
        // Returns false without showing when no ad object exists or the SDK has nothing ready.
        if (null != rewardedAd && rewardedAd.isReady()) {

            // When the show info carries a slot, it is passed to showAd as the placement.
            if (null != adShowInfo && null != adShowInfo.slot) {
                rewardedAd.showAd(adShowInfo.slot);
            } else {
                rewardedAd.showAd();
            }
            return true;
        }
        return false;
    }

    @Override
    public void releaseAd() {
        // Only drops the reference; the next cacheImpl builds a new one, and any pending retry
        // sees null and skips its reload.
        if (null != this.rewardedAd) rewardedAd = null;
    }

    @Override
    public void onRewardedVideoStarted(MaxAd ad) {
        this.maxAd = ad;

    }

    @Override
    public void onRewardedVideoCompleted(MaxAd ad) {
        this.maxAd = ad;
    }

    @Override
    public void onUserRewarded(MaxAd maxAd, MaxReward maxReward) {
        LogTool.d("tortanix", "max ad onUserRewarded network:%s id:%s.", maxAd.getNetworkName(), maxAd.getAdUnitId());
        this.maxAd = maxAd;
        onAdRewarded();
    }

    @Override
    public void onAdLoaded(MaxAd maxAd) {
        this.maxAd = maxAd;

        onAdLoadSucceed();
        // The retry counter is cleared only after success is reported, so the backoff restarts at
        // its first step after the next failure.
        retryAttempt = 0;
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        this.maxAd = null;

        // The base-class failure hook receives a message that combines the ad unit id with the SDK
        // error.
        this.onAdLoadFailed(String.format("ApplovinMaxRVInstance load failed: %s %s", adUnitId, error));

        // Retry with exponential backoff, capped at 2^6 seconds
        retryAttempt++;
        // Delay is 2^min(6, attempts) seconds: the first failure waits 2 s, the third waits 8 s,
        // and the sixth and every later one wait 64 s.
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));

        // The no-argument Handler posts to the looper of the thread running this callback, and
        // that thread must have one.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (rewardedAd != null)
                    rewardedAd.loadAd();
            }
        }, delayMillis);
    }

    @Override
    public void onAdDisplayed(MaxAd maxAd) {
        LogTool.d("tortanix", "max ad onAdDisplayed network:%s id:%s.", maxAd.getNetworkName(), maxAd.getAdUnitId());
        this.maxAd = maxAd;
        onAdOpened();
    }

    @Override
    public void onAdHidden(MaxAd maxAd) {
        LogTool.d("tortanix", "max ad onAdHidden network:%s id:%s.", maxAd.getNetworkName(), maxAd.getAdUnitId());
        this.maxAd = maxAd;
        onAdClosed();
    }

    @Override
    public void onAdClicked(MaxAd maxAd) {
        LogTool.d("tortanix", "max ad onAdClicked network:%s id:%s.", maxAd.getNetworkName(), maxAd.getAdUnitId());
        this.maxAd = maxAd;
        onAdClicked();
    }

    @Override
    public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
        LogTool.d("tortanix", "max ad onAdDisplayFailed network:%s id:%s. error: %s", maxAd.getNetworkName(), maxAd.getAdUnitId(), maxError);
        this.maxAd = maxAd;
        onAdOpenFailed(maxError.getMessage());
    }

    @Override
    public void onAdRevenuePaid(MaxAd maxAd) {
        LogTool.d("tortanix", "onAdRevenuePaid: " + maxAd.getRevenue());
        this.maxAd = maxAd;

        // The revenue value is passed straight to the base-class revenue hook after the ad is
        // stored for the getters.
        onAdRevenuePaid(maxAd.getRevenue());
    }

    @Override
    public String getNetworkName() {
        return maxAd != null ? maxAd.getNetworkName() : null;
    }

    @Override
    public String getNetworkPlacementId() {
        if (null == maxAd) return null;
        return maxAd.getNetworkPlacement();
    }

    @Override
    public String getCreativeId() {
        if (null == maxAd) return null;
        return maxAd.getCreativeId();
    }

    @Override
    public String getAdReviewCreativeId() {
        if (null == maxAd) return null;
        return maxAd.getAdReviewCreativeId();
    }

    @Override
    public String getAdFormat() {
        // A null maxAd or a null format throws inside the try, and that throw yields null.
        try {
            return maxAd.getFormat().getDisplayName();
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public String getWaterfallName() {
        try {
            return maxAd.getWaterfall().getName();
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    public double getRevenue() {
        // Reports 0.0 until an ad callback has stored a MaxAd.
        return (maxAd != null) ? maxAd.getRevenue() : 0.0;
    }

    @Override
    public ZMediationInfo getMediationInfo() {
        return this;
    }

    @Override
    public String getProvider() {
        return "max";
    }
}
