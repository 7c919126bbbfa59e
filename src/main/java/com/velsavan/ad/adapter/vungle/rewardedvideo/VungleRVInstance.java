/*
 * Rewarded-video ad instance for Vungle that hands caching, readiness checks and showing to the
 * VunglePartnerInstanceConnector singleton, passing itself as the argument each time.
 */
package com.velsavan.ad.adapter.vungle.rewardedvideo;

import com.velsavan.ad.adapter.vungle.VunglePartnerInstanceConnector;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.RVInstance;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;

public class VungleRVInstance extends RVInstance {
    public VungleRVInstance(Adunit adunit, AdInstanceListener adInstanceListener, AdunitGroup adunitGroup) {
        super(adunit, adInstanceListener, adunitGroup);
    }

    @Override
    public boolean cacheImpl() {
        return VunglePartnerInstanceConnector.getInstance().cache(this);
    }

    @Override
    public boolean isReady() {
        // The base-class check runs first, and the connector is asked only when it passes.
        return super.isReady() && VunglePartnerInstanceConnector.getInstance().isReady(this);
    }

    @Override
    public boolean showImpl() {
        return VunglePartnerInstanceConnector.getInstance().show(this);
    }


    /**
     * Empty, so releasing this instance does no Vungle-side cleanup.
     */
    @Override
    public void releaseAd() {

    }
}
