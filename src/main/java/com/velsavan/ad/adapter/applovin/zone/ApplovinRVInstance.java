/*
 * Loads and shows AppLovin zone rewarded videos, with one AppLovinIncentivizedInterstitial per
 * instance and the adunit id as its zone id. Every SDK callback compares the ad's zone id with
 * adunit.id: matching callbacks are forwarded to the base class and others are only logged.
 * cacheImpl preloads and stores the ad, and showImpl passes that ad to the SDK together with
 * reward, display and click listeners. Only a verified reward calls onAdRewarded; quota, rejection
 * and validation outcomes are only logged.
 */
package com.velsavan.ad.adapter.applovin.zone;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.adapter.applovin.ApplovinErrorUtil;
import com.velsavan.ad.adapter.applovin.partner.PartnerInstanceApplovin;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.RVInstance;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;

import java.util.Map;

public class ApplovinRVInstance extends RVInstance{

    AppLovinIncentivizedInterstitial alRewardedVideoAd;
    private AppLovinAd rewardedVideoAd;

    public ApplovinRVInstance(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup) {
        super(adunit, listener, adunitGroup);
        alRewardedVideoAd = AppLovinIncentivizedInterstitial.create(adunit.id,PartnerInstanceApplovin.getALSdk());
    }

    @Override
    public boolean isReady() {
      // Ready needs the SDK to report a displayable ad, a stored ad from this zone, and base-class
      // readiness.
      return  alRewardedVideoAd.isAdReadyToDisplay() && rewardedVideoAd != null && super.isReady() ;
    }

    @Override
    public boolean cacheImpl() {
        alRewardedVideoAd.preload(new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd appLovinAd) {
                // An ad from another zone is logged and dropped, and neither success nor failure
                // is reported for it.
                if(!appLovinAd.getZoneId().equals(adunit.id)){
                    LogTool.w("tortanix","applovin ad zoneId: " +appLovinAd.getZoneId() + " loaded " );
                    return;
                }
                rewardedVideoAd = appLovinAd;
                onAdLoadSucceed();
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                onAdLoadFailed("[ApppLovin] Interstitial ad failed to load. Error : "+ApplovinErrorUtil.getErrorMessage(errorCode));
            }
        });
        // Returns true at once; success or failure comes later through the listener.
        return  true;
    }

    @Override
    public boolean showImpl() {
        // The activity is fetched at show time. The fourth argument is null, so no listener is
        // given for that slot.
        alRewardedVideoAd.show(rewardedVideoAd, AdManager.getInstance().getActivity(), new AppLovinAdRewardListener() {
            @Override
            public void userRewardVerified(AppLovinAd appLovinAd, Map<String, String> response) {
                // The reward is granted only when the verified ad belongs to this adunit's zone.
                if(appLovinAd.getZoneId().equals(adunit.id)){
                    onAdRewarded();
                }else{
                    LogTool.w("tortanix","userRewardVerified:"+appLovinAd.toString());
                }
            }

            @Override
            public void userOverQuota(AppLovinAd appLovinAd, Map<String, String> response) {
                // Over-quota, rejected and failed-validation outcomes never call back into the
                // base class, so no reward is given.
                LogTool.e("tortanix","[Applovin] RV failed userOverQuota" + appLovinAd.getZoneId());
            }

            @Override
            public void userRewardRejected(AppLovinAd appLovinAd, Map<String, String> response) {
                LogTool.e("tortanix","[Applovin] RV failed userRewardRejected" + appLovinAd.getZoneId());
            }

            @Override
            public void validationRequestFailed(AppLovinAd appLovinAd, int errorCode) {
                LogTool.e("tortanix","[Applovin] RV failed validationRequestFailed" + appLovinAd.getZoneId());
            }
        }, null, new AppLovinAdDisplayListener() {
            @Override
            public void adDisplayed(AppLovinAd appLovinAd) {
                if(appLovinAd.getZoneId().equals(adunit.id)){
                    onAdOpened();
                }else{
                    LogTool.w("tortanix","Callback instance: " + appLovinAd.getZoneId() + " is not this instance: " + adunit.id);
                }
            }

            @Override
            public void adHidden(AppLovinAd appLovinAd) {
                if(appLovinAd.getZoneId().equals(adunit.id)){
                    // A close from another zone is ignored here, so this instance's close state
                    // changes only on its own zone's ad.
                    onAdClosed();
                }else{
                    LogTool.w("tortanix","Callback instance: " + appLovinAd.getZoneId() + " is not this instance: " + adunit.id);
                }
            }
        }, new AppLovinAdClickListener() {
            @Override
            public void adClicked(AppLovinAd appLovinAd) {
                if(appLovinAd.getZoneId().equals(adunit.id)){
                    onAdClicked();
                }else{
                    LogTool.w("tortanix","Callback instance: " + appLovinAd.getZoneId() + " is not this instance: " + adunit.id);
                }
            }
        });
        return true;
    }

    @Override
    public void releaseAd() {
        // Only the stored ad reference is cleared; the SDK object created in the constructor is
        // kept for the next preload.
        if(rewardedVideoAd != null)
            rewardedVideoAd = null;
    }
}
