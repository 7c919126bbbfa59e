/*
 * The interstitial variant of AdPlacementManager. It keeps its local settings in the private
 * zad_local_setting preferences and reports interstitial as its ad type.
 */
package com.velsavan.ad.manager;

import android.app.Application;
import android.content.Context;

/**
 * The interstitials of the ad config's "interstitial" placements.
 */
public class AdInterstitialManager extends AdPlacementManager {
    public AdInterstitialManager(Application application) {
        super(application.getSharedPreferences("zad_local_setting", Context.MODE_PRIVATE));
    }

    @Override
    public String getAdType() {
        return "interstitial";
    }
}
