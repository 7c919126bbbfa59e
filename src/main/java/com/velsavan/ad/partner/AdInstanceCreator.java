/*
 * Turns an ad type name into a call on one static InstanceCreator. It returns null before
 * setInstanceCreator is called, for a null type, and for any name other than the four handled.
 */
package com.velsavan.ad.partner;

import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;

/**
 * Where the placements get their ad instances: the creator set at start-up (the partner manager).
 */
public class AdInstanceCreator {
    /**
     * Process-wide; each call to setInstanceCreator replaces it for all later creations.
     */
    private static InstanceCreator instanceCreator;

    public static void setInstanceCreator(InstanceCreator creator) {
        instanceCreator = creator;
    }

    public static AdInstance create(String adType, Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup) {
        if (instanceCreator == null || adType == null) {
            return null;
        }
        // The type names must match exactly, so "Banner" or "rewarded" fall to default and yield
        // null.
        switch (adType) {
            case "interstitial":
                return instanceCreator.createInterstitial(adunit, listener, adunitGroup);
            case "rewardedVideo":
                return instanceCreator.createRewardedVideo(adunit, listener, adunitGroup);
            case "appOpen":
                return instanceCreator.createAppOpen(adunit, listener, adunitGroup);
            case "banner":
                // Banners are the only type created without the ad unit group.
                return instanceCreator.createBanner(adunit, listener);
            default:
                return null;
        }
    }
}
