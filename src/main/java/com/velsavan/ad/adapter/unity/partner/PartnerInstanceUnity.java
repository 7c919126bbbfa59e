/*
 * Checks for a valid app id and device support before initializing Unity Ads. Debug and test mode
 * are switched on whenever AdManager reports a non-production build. The SDK's asynchronous
 * completion or failure is relayed to the OnInitializeListener. The create methods return banner,
 * interstitial or rewarded-video instances only for units whose partner is exactly "unity", and
 * null otherwise.
 */
package com.velsavan.ad.adapter.unity.partner;

import android.content.Context;

import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.adapter.unity.banner.UnityBannerInstance;
import com.velsavan.ad.adapter.unity.interstitial.UnityInterInstance;
import com.velsavan.ad.adapter.unity.rewardedvideo.UnityRVInstance;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.po.AdPartner;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;
import com.velsavan.ad.partner.PartnerInstance;

/**
 * The wrapper partner for Unity.
 * Controls all unity partner operation.
 */
public class PartnerInstanceUnity extends PartnerInstance {
    @Override
    public String getPartnerName() {
        return "unity";
    }

    @Override
    public String getSDKVersion() {
        return UnityAds.getVersion();
    }

    @Override
    public boolean initialize(Context context, AdPartner partner, final OnInitializeListener listener) {
        // A missing config and an unsupported device both return false synchronously, and the
        // listener is never called.
        if (partner == null || partner.appId == null) {
            LogTool.e("tortanix", "UnityPartner invalid partner config.");
            return false;
        }

        if (!UnityAds.isSupported()) {
            LogTool.e("tortanix", "UnityPartner can not initialize. Device is unsupported.");
            return false;
        }

        // Debug logging and the test-mode flag passed to initialize share one condition. A
        // non-production build gets both, and a production build gets neither.
        UnityAds.setDebugMode(!AdManager.isProduction());

        // The application context is read from context, so context must be non-null.
        UnityAds.initialize(context.getApplicationContext(), partner.appId,
                !AdManager.isProduction(), new IUnityAdsInitializationListener() {
                    @Override
                    public void onInitializationComplete() {
                        if (listener != null) {
                            listener.onInitialized(true);
                        }
                    }

                    @Override
                    public void onInitializationFailed(UnityAds.UnityAdsInitializationError unityAdsInitializationError,
                                                       String errorMessage) {
                        LogTool.e("tortanix", "Failed to init with message: " + errorMessage);
                        if (listener != null) {
                            listener.onInitialized(false);
                        }
                    }
                });

        // True means initialization was started, not that it succeeded; the listener carries the
        // real outcome.
        return true;
    }

    @Override
    public int getPriority() {
        return 3;
    }

    @Override
    public AdInstance createBanner(Adunit adunit, AdInstanceListener listener) {
        // Comparing from the literal makes a null adunit.partner return null instead of throwing.
        if("unity".equals(adunit.partner)){
            return new UnityBannerInstance(adunit, listener);
        }
        return null;
    }

    @Override
    public AdInstance createInterstitial(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup) {
        if("unity".equals(adunit.partner)){
            return new UnityInterInstance(adunit, listener, adunitGroup);
        }
        return null;
    }

    @Override
    public AdInstance createRewardedVideo(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup) {
        if("unity".equals(adunit.partner)){
            return new UnityRVInstance(adunit, listener, adunitGroup);
        }
        return null;
    }
}
