/*
 * Base of each partner's app-open ads. It reports the type "appOpen" and counts as ready only
 * while loaded and not expired. It caches by joining the app-open manager's queue, and does
 * nothing when that manager is null.
 */
package com.velsavan.ad.model.bo;

import com.velsavan.ad.AdManager;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;

public abstract class AppOpenInstance extends AdInstance {
    public AppOpenInstance(Adunit adunit, AdInstanceListener adInstanceListener, AdunitGroup adunitGroup) {
        super(adunit, adInstanceListener, adunitGroup);
    }

    @Override
    public String getAdType() {
        return "appOpen";
    }

    @Override
    public boolean isReady() {
        return isLoaded && !isExpired();
    }

    @Override
    public void checkAndCacheImpl() {
        if (AdManager.getInstance().getAppOpenManager() != null)
            AdManager.getInstance().getAppOpenManager().addToCacheQueue(this);
    }
}
