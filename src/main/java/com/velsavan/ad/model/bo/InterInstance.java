/*
 * Base of each partner's interstitial ads. It reports the type "interstitial" and counts as ready
 * only while loaded and not yet expired. It caches by joining the interstitial manager's queue,
 * and is skipped while that manager is null.
 */
package com.velsavan.ad.model.bo;

import com.velsavan.ad.AdManager;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;

public abstract class InterInstance extends AdInstance {
    public InterInstance(Adunit adunit, AdInstanceListener adInstanceListener, AdunitGroup adunitGroup) {
        super(adunit, adInstanceListener, adunitGroup);
    }

    @Override
    public String getAdType() {
        return "interstitial";
    }

    @Override
    public boolean isReady() {
        return isLoaded && !isExpired();
    }

    @Override
    public void checkAndCacheImpl() {
        if (AdManager.getInstance().getInterstitialManager() != null)
            AdManager.getInstance().getInterstitialManager().addToCacheQueue(this);
    }
}
