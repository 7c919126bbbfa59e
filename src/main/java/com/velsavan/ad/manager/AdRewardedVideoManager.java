package com.velsavan.ad.manager;

import android.app.Application;
import android.content.Context;

/**
 * The rewarded videos of the ad config's "rewardedVideo" placements.
 */
public class AdRewardedVideoManager extends AdPlacementManager {
    public AdRewardedVideoManager(Application application) {
        super(application.getSharedPreferences("zad_local_setting", Context.MODE_PRIVATE));
    }

    @Override
    public String getAdType() {
        return "rewardedVideo";
    }
}
