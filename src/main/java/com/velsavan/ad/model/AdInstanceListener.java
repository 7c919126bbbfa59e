/*
 * Callback contract for per-instance events: the load result, opening or failing to open, click,
 * reward and close. Every call receives the instance, so one listener can serve many instances.
 */
package com.velsavan.ad.model;

import com.velsavan.ad.model.bo.AdError;
import com.velsavan.ad.model.bo.AdInstance;

/**
 * Told of each event of the ad instances it owns.
 */
public interface AdInstanceListener {
    void onAdLoadSucceed(AdInstance instance);

    void onAdLoadFailed(AdInstance instance, AdError error);

    void onAdOpened(AdInstance instance);

    void onAdOpenFailed(AdInstance instance, String reason);

    void onAdClicked(AdInstance instance);

    void onAdRewarded(AdInstance instance);

    void onAdClosed(AdInstance instance);
}
