package com.velsavan.ad.partner;

import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;

/**
 * Makes the ad instances of ad units; null for a unit it can't serve.
 */
public interface InstanceCreator {
    AdInstance createInterstitial(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup);

    AdInstance createRewardedVideo(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup);

    AdInstance createAppOpen(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup);

    AdInstance createBanner(Adunit adunit, AdInstanceListener listener);
}
