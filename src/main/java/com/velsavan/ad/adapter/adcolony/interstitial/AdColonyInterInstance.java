/*
 * Loads and shows an AdColony interstitial for one adunit zone, forwarding SDK callbacks to the
 * InterInstance lifecycle methods. cacheImpl issues the request, and the filled ad arrives later
 * on the listener and is stored for isReady, showImpl and releaseAd. isReady also requires that
 * stored ad to be unexpired.
 */
package com.velsavan.ad.adapter.adcolony.interstitial;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyZone;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.InterInstance;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;

public class AdColonyInterInstance extends InterInstance {

    private AdColonyInterstitial interstitialAd;

    public AdColonyInterInstance(Adunit adunit, AdInstanceListener adInstanceListener, AdunitGroup adunitGroup) {
        super(adunit, adInstanceListener, adunitGroup);
    }

    @Override
    public boolean cacheImpl() {
        // The adunit id serves as the zone id; the returned value is the SDK's answer to the
        // request, while the fill or no-fill result arrives later through onRequestFilled or
        // onRequestNotFilled.
        return AdColony.requestInterstitial(adunit.id, new AdColonyInterstitialListener() {
            @Override
            public void onRequestFilled(AdColonyInterstitial ad) {
                interstitialAd = ad;
                onAdLoadSucceed();
            }

            @Override
            public void onRequestNotFilled(AdColonyZone zone) {
                super.onRequestNotFilled(zone);
                onAdLoadFailed("Adcolony zone " + zone.getZoneID() + " request not filled.");
            }

            @Override
            public void onOpened(AdColonyInterstitial ad) {
                super.onOpened(ad);
                onAdOpened();
            }

            @Override
            public void onClicked(AdColonyInterstitial ad) {
                super.onClicked(ad);
                onAdClicked();
            }

            @Override
            public void onClosed(AdColonyInterstitial ad) {
                super.onClosed(ad);
                onAdClosed();
            }
        });
    }

    @Override
    public boolean isReady() {
        return interstitialAd != null && !interstitialAd.isExpired() && super.isReady();
    }

    @Override
    public boolean showImpl() {
        if(interstitialAd == null) {
            return false;
        }
        return interstitialAd.show();
    }

    @Override
    public void releaseAd() {
        if(interstitialAd != null) {
            interstitialAd.destroy();
            // Cleared after destroy so isReady returns false until the next fill.
            interstitialAd = null;
        }
    }
}
