package com.velsavan.ad.manager;

import android.app.Application;
import android.content.Context;

/**
 * The app open ads of the ad config's "appOpen" placements.
 */
public class AppOpenManager extends AdPlacementManager {
    public AppOpenManager(Application application) {
        super(application.getSharedPreferences("zad_local_setting", Context.MODE_PRIVATE));
    }

    @Override
    public String getAdType() {
        return "appOpen";
    }
}
