/*
 * Rewarded-video ad instance that grants its reward at most once per show. show() clears the
 * reward flag, and onAdRewarded sets it, ignoring repeat callbacks. On close, an instance that
 * stayed visible longer than the adunit's autoRewardAfterSeconds is rewarded automatically.
 * Readiness requires a loaded, unexpired ad.
 */
package com.velsavan.ad.model.bo;

import android.app.Activity;

import com.velsavan.ad.AdManager;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;

public abstract class RVInstance extends AdInstance {
    boolean isGivenReward;

    public RVInstance(Adunit adunit, AdInstanceListener adInstanceListener, AdunitGroup adunitGroup) {
        super(adunit, adInstanceListener, adunitGroup);
    }

    @Override
    public String getAdType() {
        return "rewardedVideo";
    }

    @Override
    public boolean isReady() {
        return isLoaded && !isExpired();
    }

    @Override
    public void checkAndCacheImpl() {
        if(AdManager.getInstance().getRewardedVideoManager() != null)
            AdManager.getInstance().getRewardedVideoManager().addToCacheQueue(this);
    }

    @Override
    public boolean isRewarded() {
        return isGivenReward;
    }

    @Override
    public boolean show(String slot, String customParams, Activity activity) {
        isGivenReward = false;
        return super.show(slot, customParams, activity);
    }

    @Override
    public void onAdClosed() {
        // Only a positive autoRewardAfterSeconds enables this. Since onAdRewarded checks the flag,
        // an ad already rewarded is not rewarded again.
        if(adunit.autoRewardAfterSeconds > 0 && getSecondsToLastShow() > adunit.autoRewardAfterSeconds)
            onAdRewarded();

        super.onAdClosed();
    }

    @Override
    public void onAdRewarded() {
        if(isGivenReward) return;
        super.onAdRewarded();
        isGivenReward = true;
    }
}
