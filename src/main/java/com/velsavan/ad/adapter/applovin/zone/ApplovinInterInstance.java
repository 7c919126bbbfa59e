/*
 * Loads and shows AppLovin zone-based interstitials, using the adunit id as the zone id. The
 * constructor registers the instance in the static id2Instance map and creates a dialog whose
 * display and click listeners find the target instance by the ad's zone id. cacheImpl asks the SDK
 * for the next ad of the zone, showImpl renders the stored ad, and releaseAd drops it. isReady
 * stays false until a load has stored an ad.
 */
package com.velsavan.ad.adapter.applovin.zone;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.adapter.applovin.ApplovinErrorUtil;
import com.velsavan.ad.adapter.applovin.partner.PartnerInstanceApplovin;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.InterInstance;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;

import java.util.HashMap;
import java.util.Map;

public class ApplovinInterInstance extends InterInstance  {

    // Routes SDK callbacks to the instance registered for the ad's zone id.
    private static Map<String ,ApplovinInterInstance> id2Instance = new HashMap<>();
    AppLovinInterstitialAdDialog alInterstitial;
    private AppLovinAd interstitialAd;

    public ApplovinInterInstance(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup) {
        super(adunit, listener, adunitGroup);

        // A later instance with the same adunit id replaces the earlier entry, so zone callbacks
        // then reach the newest instance.
        id2Instance.put(adunit.id,this);
        // The dialog is bound to the activity current at construction time.
        alInterstitial = AppLovinInterstitialAd.create(PartnerInstanceApplovin.getALSdk(), AdManager.getInstance().getActivity());
        alInterstitial.setAdDisplayListener(new AppLovinAdDisplayListener() {
            @Override
            public void adDisplayed(AppLovinAd ad) {
                if(id2Instance.containsKey(ad.getZoneId())){
                    id2Instance.get(ad.getZoneId()).onAdOpened();
                }
            }
            @Override
            public void adHidden(AppLovinAd ad) {
                if(id2Instance.containsKey(ad.getZoneId())){
                    id2Instance.get(ad.getZoneId()).onAdClosed();
                }
            }
        });

        alInterstitial.setAdClickListener(new AppLovinAdClickListener() {
            @Override
            public void adClicked(AppLovinAd ad) {
                if(id2Instance.containsKey(ad.getZoneId())){
                    id2Instance.get(ad.getZoneId()).onAdClicked();
                }
            }
        });
    }

    @Override
    public boolean isReady() {
        return interstitialAd != null && super.isReady();
    }

    @Override
    public boolean cacheImpl() {
        PartnerInstanceApplovin.getALSdk().getAdService().loadNextAdForZoneId(adunit.id, new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd ad) {
                // The ad is stored on this instance, while success is reported to whichever
                // instance is registered for the ad's zone.
                interstitialAd = ad;
                if(id2Instance.containsKey(ad.getZoneId())){
                    id2Instance.get(ad.getZoneId()).onAdLoadSucceed();
                }
            }
            @Override
            public void failedToReceiveAd(int errorCode) {
                // The numeric SDK error code is turned into text by ApplovinErrorUtil before being
                // reported.
                onAdLoadFailed("[ApppLovin] Interstitial ad failed to load. Error : "+ ApplovinErrorUtil.getErrorMessage(errorCode));
            }
        });
        // Returns true right after the request; the load result arrives later through the
        // listener.
        return true;
    }

    @Override
    public boolean showImpl() {
        alInterstitial.showAndRender(interstitialAd);
        return  true;
    }

    @Override
    public void releaseAd() {
        if(interstitialAd != null){
            // Only the reference is dropped, which makes isReady false until the next load.
            interstitialAd = null;
        }
    }
}
