/*
 * Adapts an AppLovin MAX banner view to BannerInstance. cacheImpl runs on the UI thread: it clears
 * the previous MaxAd, creates the MaxAdView once (listeners, full-width layout with a computed
 * pixel height, and the adaptive flag when required), then loads. Callbacks store the delivered
 * MaxAd and forward to the base class lifecycle hooks. Expand and collapse events only record the
 * ad. No retry is scheduled on failure. getBanner hands the view to the host for attachment, and
 * the stored MaxAd backs the ZMediationInfo getters.
 */
package com.velsavan.ad.adapter.applovin.max;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;
import com.google.gson.JsonObject;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.manager.banner.BannerHeightMode;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.ZMediationInfo;
import com.velsavan.ad.model.bo.BannerInstance;
import com.velsavan.ad.model.po.Adunit;

public class ApplovinMaxBannerInstance extends BannerInstance implements MaxAdViewAdListener, MaxAdRevenueListener, ZMediationInfo {

    protected MaxAdView adView;
    protected MaxAd maxAd;

    public ApplovinMaxBannerInstance(Adunit adunit, AdInstanceListener adInstanceListener) {
        super(adunit, adInstanceListener);
    }

    @Override
    public View getBanner() {
        // This is null until cacheImpl's UI-thread task has run.
        return adView;
    }

    @Override
    public float getBannerHeight() {
        // The value is the laid-out height in pixels, so it is 0 before layout. It needs adView to
        // exist.
        return adView.getHeight();
    }


    /**
     * This creates a View, so it is only called from cacheImpl's UI-thread runnable. The layout
     * size and adaptive flag are fixed when the view is first created, and later calls leave them
     * unchanged.
     */
    protected void setupBannerView() {
        if (adView == null) {
            Activity activity = AdManager.getInstance().getActivity();

            adView = new MaxAdView(adunit.id, activity);
            adView.setListener(this);
            adView.setRevenueListener(this);

            int heightDp = getAdSizeBannerHeight();
            // The conversion depends on screen density; for example, 50 dp at density 2.0 gives
            // 100 px.
            int heightPx = AppLovinSdkUtils.dpToPx(AdManager.getInstance().getContext(), heightDp);
            adView.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, heightPx));

            // The banner manager's height mode is read only at creation, so a later mode change
            // does not alter an existing view.
            if( BannerHeightMode.BannerAdaptiveMode.equals(AdManager.getInstance().getBannerManager().getBannerHeightMode())  ){
                adView.setExtraParameter( "adaptive_banner", "true" );
            }

        }
    }

    @Override
    public boolean cacheImpl() {
        // Returning true only means a load was requested. The outcome arrives later through
        // onAdLoaded or onAdLoadFailed.
        runOnUiThread(()->{
            // Clearing maxAd first makes the mediation getters return null while the new load is
            // pending, rather than describing the previous creative.
            maxAd = null;
            setupBannerView();
            adView.loadAd();
        });
        return true;
    }


    @Override
    public void onAdLoaded(MaxAd ad) {
        LogTool.v("tortanix", "onAdLoaded: "+ad.toString());
        maxAd=ad;
        onAdLoadSucceed();
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        LogTool.v("tortanix", "onAdLoadFailed: "+adUnitId+" error: "+error);
        maxAd = null;
        // Unlike the full-screen instances, this does not schedule a retry. Another load happens
        // only when cacheImpl is called again.
        onAdLoadFailed(String.format("ApplovinMaxBanner adLoadFailed: %s: %s",adUnitId,error));
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        LogTool.v("tortanix", "onAdHidden: "+ad.toString());
        maxAd=ad;
        onAdClosed();
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        LogTool.v("tortanix", "onAdDisplayFailed: "+ad.toString()+" error: "+error);
        maxAd=ad;
        onAdOpenFailed(error.getMessage());
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        LogTool.v("tortanix", "onAdDisplayed: "+ad.toString());
        maxAd=ad;
        onAdOpened();
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        LogTool.v("tortanix", "onAdClicked: "+ad.toString());
        maxAd=ad;
        onAdClicked();
    }

    @Override
    public void onAdExpanded(MaxAd ad) {
        LogTool.v("tortanix", "onAdExpanded: "+ad.toString());
        // Expand and collapse reach no base class hook; they only refresh the stored ad.
        maxAd=ad;
    }

    @Override
    public void onAdCollapsed(MaxAd ad) {
        LogTool.v("tortanix", "onAdCollapsed: "+ad.toString());
        maxAd=ad;
    }

    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        LogTool.v("tortanix", "onAdRevenuePaid: "+ad.getRevenue());
        // Storing the ad here makes getRevenue and the other getters describe the impression that
        // was paid.
        maxAd=ad;
        onAdRevenuePaid(ad.getRevenue());
    }



    @Override
    public String getNetworkName() {
        if(maxAd == null) return null;
        return maxAd.getNetworkName();
    }

    @Override
    public String getNetworkPlacementId() {
        if(maxAd == null) return null;
        return maxAd.getNetworkPlacement();
    }

    @Override
    public String getCreativeId() {
        if(maxAd == null) return null;
        return maxAd.getCreativeId();
    }

    @Override
    public String getAdReviewCreativeId() {
        if(maxAd == null) return null;
        return maxAd.getAdReviewCreativeId();
    }

    @Override
    public String getAdFormat() {
        try{
            // The catch turns a null maxAd or a null format into a null result.
            return maxAd.getFormat().getDisplayName();
        } catch (Exception e){
            return null;
        }
    }

    @Override
    public String getWaterfallName() {
        try{
            return maxAd.getWaterfall().getName();
        } catch (Exception e){
            return null;
        }
    }

    @Override
    public double getRevenue() {
        if(maxAd == null) return 0;
        return maxAd.getRevenue();
    }

    @Override
    public String getAdPlatform() {
        return ZMediationInfo.super.getAdPlatform();
    }

    @Override
    public ZMediationInfo getMediationInfo() { return this; }

    @Override
    public String getProvider() { return "max"; }
    @Override
    public JsonObject toJson() {
        return ZMediationInfo.super.toJson();
    }
}
