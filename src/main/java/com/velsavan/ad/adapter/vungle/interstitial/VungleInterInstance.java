/*
 * Interstitial instance for Vungle that hands caching, readiness and showing to the shared
 * VunglePartnerInstanceConnector. It passes itself, so the connector can use its ad unit id as the
 * placement id.
 */
package com.velsavan.ad.adapter.vungle.interstitial;

import com.velsavan.ad.adapter.vungle.VunglePartnerInstanceConnector;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.InterInstance;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;

public class VungleInterInstance extends InterInstance {
    public VungleInterInstance(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup) {
        super(adunit, listener, adunitGroup);
    }

    @Override
    public boolean cacheImpl() {
        return VunglePartnerInstanceConnector.getInstance().cache(this);
    }

    @Override
    public boolean isReady() {
        // The base class readiness must hold before the SDK is asked, so the ad counts as ready
        // only when both checks pass.
        if(!super.isReady()){
            return false;
        }
        return VunglePartnerInstanceConnector.getInstance().isReady(this);
    }

    @Override
    public boolean showImpl() {
        return VunglePartnerInstanceConnector.getInstance().show(this);
    }

    @Override
    public void releaseAd() {

    }
}
