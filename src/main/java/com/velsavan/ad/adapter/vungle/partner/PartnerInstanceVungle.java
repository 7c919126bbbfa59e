/*
 * Connects the Vungle SDK to the ad framework. initialize starts the SDK, or reports success
 * straight away if it is already running. setUserConsentAccepted forwards opt-in consent to the
 * SDK. The two create methods build Vungle interstitial and rewarded-video instances only for ad
 * units whose partner string equals AD_PARTNER_VUNGLE. Creating an instance does not check whether
 * the SDK has been initialized.
 */
package com.velsavan.ad.adapter.vungle.partner;

import android.content.Context;
import android.os.Build;

import com.vungle.warren.InitCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.adapter.vungle.interstitial.VungleInterInstance;
import com.velsavan.ad.adapter.vungle.rewardedvideo.VungleRVInstance;
import com.velsavan.ad.common.AdConstant;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.po.AdPartner;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;
import com.velsavan.ad.partner.PartnerInstance;
import com.velsavan.core.ZenApp;

public class PartnerInstanceVungle extends PartnerInstance {
    /**
     * Returns true when initialization has started or is already done, so the listener will be
     * called later. Returns false for a missing appId, a device named "x86" or a Throwable from
     * Vungle.init, and in those cases the listener is never called. Callers must therefore treat a
     * false return as the failure signal.
     */
    @Override
    public boolean initialize(Context context, AdPartner partnerConfig, final OnInitializeListener listener) {
        if (partnerConfig == null || partnerConfig.appId == null) {
            LogTool.e(AdConstant.TAG, "Vungle invalid partner config.");
            return false;
        }

        // The device name must equal "x86" exactly; any other device name goes on to Vungle.init.
        if (Build.DEVICE.equals("x86")) {
            LogTool.e(AdConstant.TAG, "Vungle is not suitable to initialize on simulator devices.");
            return false;
        }

        if (Vungle.isInitialized()) {
            LogTool.e(AdConstant.TAG, "Vungle is already initialized.");

            // The callback is posted to the ad worker handler instead of being called inline, so
            // the listener is not invoked from inside initialize, just as on the fresh-init path.
            AdManager.getInstance().getAdWorkerHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onInitialized(true);
                    }
                }
            });

            return true;
        }

        try {
            LogTool.e(AdConstant.TAG, "Vungle init...");
            // The context parameter is unused; the SDK receives the application from
            // ZenApp.INSTANCE.
            Vungle.init(partnerConfig.appId, ZenApp.INSTANCE.getApplication(), new InitCallback() {
                @Override
                public void onSuccess() {
                    LogTool.e(AdConstant.TAG, "Vungle init succeed");
                    if (listener != null) {
                        listener.onInitialized(true);
                    }
                }
                // This failure arrives after initialize has already returned true, so listeners
                // must handle onInitialized(false) even on that path.
                @Override
                public void onError(VungleException exception) {
                    LogTool.e(AdConstant.TAG, "Vungle init failed : " + exception.getLocalizedMessage());
                    if (listener != null) {
                        listener.onInitialized(false);
                    }
                }

                // Auto-cached placements are only logged; no readiness state is updated here.
                @Override
                public void onAutoCacheAdAvailable(String placementId) {
                    LogTool.e(AdConstant.TAG, "Vungle auto cached : " + placementId);
                }
            });
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Only the exact lowercase strings "gdpr" and "ccpa" have any effect; null and any other value
     * are ignored. Consent can only be set to opted in here, never withdrawn. GDPR opt-in is
     * recorded against the SDK's current consent message version.
     */
    @Override
    public void setUserConsentAccepted(String consentType) {
        if (consentType == null) {
            return;
        }

        if (consentType.equals("gdpr")) {
            String consentVersion = Vungle.getConsentMessageVersion();
            Vungle.updateConsentStatus(Vungle.Consent.OPTED_IN, consentVersion);
        }

        if (consentType.equals("ccpa")) {
            Vungle.updateCCPAStatus(Vungle.Consent.OPTED_IN);
        }
    }

    @Override
    public AdInstance createInterstitial(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup) {
        // Returns null instead of throwing when the ad unit or listener is null or the partner
        // does not match. adunitGroup is not checked and may be null.
        if (adunit != null && listener != null && AdConstant.AD_PARTNER_VUNGLE.equals(adunit.partner)) {
            return new VungleInterInstance(adunit, listener, adunitGroup);
        }
        return null;
    }

    @Override
    public AdInstance createRewardedVideo(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup) {
        if (adunit != null && listener != null && AdConstant.AD_PARTNER_VUNGLE.equals(adunit.partner)) {
            return new VungleRVInstance(adunit, listener, adunitGroup);
        }
        return null;
    }

    @Override
    public String getPartnerName() {
        return AdConstant.AD_PARTNER_VUNGLE;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public String getSDKVersion() {
        // The version is a fixed literal, not read from the SDK at runtime.
        return "6.12.1";
    }
}
