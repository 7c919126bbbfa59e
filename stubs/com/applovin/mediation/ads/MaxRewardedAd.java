// Stand-in for AppLovin's MAX mediation SDK, which can't be had here: a MAX rewarded ad, one per ad
// unit (see MaxFullscreenAd for what load and show do). After displayed and the revenue it reports
// the video started; on the close, the video completed and the reward, then hidden.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd extends MaxFullscreenAd {
    private static final Map<String, MaxRewardedAd> instances = new HashMap<>();

    private final String adUnitId;
    private volatile MaxRewardedAdListener rewardedListener;

    private MaxRewardedAd(String adUnitId, Activity activity) {
        super(adUnitId, MaxAdFormat.REWARDED, activity);
        this.adUnitId = adUnitId;
    }

    /** The ad of the ad unit, made on the first call; a later call gives it the new activity. */
    public static synchronized MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        MaxRewardedAd ad = instances.get(adUnitId);
        if (ad == null) {
            ad = new MaxRewardedAd(adUnitId, activity);
            instances.put(adUnitId, ad);
        } else {
            ad.setContext(activity);
        }
        return ad;
    }

    public void setListener(MaxRewardedAdListener listener) {
        rewardedListener = listener;
        listen(listener);
    }

    @Override
    void afterDisplayed(MaxAd ad) {
        MaxRewardedAdListener l = rewardedListener;
        if (l != null) l.onRewardedVideoStarted(ad);
    }

    @Override
    void beforeHidden(MaxAd ad) {
        MaxRewardedAdListener l = rewardedListener;
        if (l == null) return;
        l.onRewardedVideoCompleted(ad);
        l.onUserRewarded(ad, new MaxReward(adUnitId));
    }
}
