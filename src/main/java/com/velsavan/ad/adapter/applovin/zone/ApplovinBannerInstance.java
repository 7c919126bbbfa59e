/*
 * Loads AppLovin banner ads for one zone and shows them in a single AppLovinAdView. cacheImpl asks
 * the SDK's ad service for the zone's next ad. When an ad arrives it is stored, rendered into the
 * view if the view already exists, and the base class is told of the success. getBanner builds the
 * view from the ad manager's activity on its first call after a load. showImpl reports the open
 * only once that view exists.
 */
package com.velsavan.ad.adapter.applovin.zone;

import android.view.View;

import com.applovin.adview.AppLovinAdView;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.adapter.applovin.ApplovinErrorUtil;
import com.velsavan.ad.adapter.applovin.partner.PartnerInstanceApplovin;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.BannerInstance;
import com.velsavan.ad.model.po.Adunit;

/**
 * Banner ad for one zone id, taken from adunit.id: the zone's ad, rendered in one view that is
 * made on first use and reused.
 */
public class ApplovinBannerInstance extends BannerInstance {
    private AppLovinAdView adView;
    private AppLovinAd bannerAd;

    public ApplovinBannerInstance(Adunit adunit, AdInstanceListener listener) {
        super(adunit, listener);
    }

    @Override
    public boolean cacheImpl() {
        PartnerInstanceApplovin.getALSdk().getAdService().loadNextAdForZoneId(adunit.id, new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd ad) {
                bannerAd = ad;
                // A later load, made while a view already exists, is rendered into that view,
                // because getBanner renders only at the moment it creates the view.
                if (adView != null) {
                    adView.renderAd(ad);
                }
                onAdLoadSucceed();
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                onAdLoadFailed("[ApppLovin] Banner ad failed to load. Error : " + ApplovinErrorUtil.getErrorMessage(errorCode));
            }
        });
        // True only means the request was started; the load's outcome arrives later through the
        // listener.
        return true;
    }

    @Override
    public View getBanner() {
        if (bannerAd == null) {
            return null;
        }
        if (adView == null) {
            adView = new AppLovinAdView(AdManager.getInstance().getActivity());
            adView.setAdClickListener(ad -> onAdClicked());
            adView.renderAd(bannerAd);
        }
        return adView;
    }

    @Override
    public float getBannerHeight() {
        // This is the view's laid-out height in pixels. It is 0 before the view is made and, as
        // with any Android view, before its first layout.
        return adView == null ? 0 : adView.getHeight();
    }

    @Override
    public boolean showImpl() {
        if (getBanner() == null) {
            return false;
        }
        onAdOpened();
        return true;
    }
}
