/*
 * Adapts the MBridge SDK to the common partner contract. It names the partner, reports a fixed SDK
 * version string, starts SDK initialization from the stored app id and key, and passes consent
 * choices on to the SDK. It also builds interstitial and rewarded-video ad instances.
 * Initialization is asynchronous, so its outcome reaches the caller only through the
 * OnInitializeListener. Ad units are accepted only when their partner field equals
 * getPartnerName().
 */
package com.velsavan.ad.adapter.mintegral;

import android.content.Context;

import com.mbridge.msdk.MBridgeSDK;
import com.mbridge.msdk.out.MBridgeSDKFactory;
import com.mbridge.msdk.out.SDKInitStatusListener;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.po.AdPartner;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;
import com.velsavan.ad.partner.PartnerInstance;
import com.velsavan.core.ZenApp;

import java.util.Map;

public class PartnerInstanceMIntegral extends PartnerInstance {
    @Override
    public String getPartnerName() {
        return "mintegral";
    }

    @Override
    public String getSDKVersion() {
        return "MAL_16.5.11";
    }

    @Override
    public boolean initialize(Context context, AdPartner partner, final OnInitializeListener listener) {
        // The SDK configuration map needs both appId and appKey. If either is null, initialization
        // is refused synchronously and the listener is never called.
        if(partner == null || partner.appId == null || partner.appKey == null){
            LogTool.e("tortanix", "MIntegralPartner, invalid mintegral partner config.");
            return false;
        }
        MBridgeSDK sdk = MBridgeSDKFactory.getMBridgeSDK();
        Map<String, String> sdkParams = sdk.getMBConfigurationMap(partner.appId, partner.appKey);
        // The SDK is given the application from ZenApp, not the passed context, so the context
        // argument plays no part here.
        sdk.init(sdkParams, ZenApp.INSTANCE.getApplication(), new SDKInitStatusListener() {
            @Override
            public void onInitSuccess() {
                if(listener != null){
                    listener.onInitialized(true);
                }
            }

            @Override
            public void onInitFail(String error) {
                LogTool.e("tortanix", "Failed to init Mintegral: " + error);
                if(listener != null){
                    listener.onInitialized(false);
                }
            }
        });

        // True only means initialization was started; success or failure arrives later through
        // onInitSuccess or onInitFail.
        return true;
    }

    @Override
    public void setUserConsentAccepted(String consentType) {
        if(consentType == null){
            return;
        }
        // Only the "gdpr" and "ccpa" types are acted on and any other type is ignored. gdpr records
        // consent with the SDK; ccpa turns do-not-track off.
        if(consentType.equals("gdpr")){
            MBridgeSDK sdk = MBridgeSDKFactory.getMBridgeSDK();
            sdk.setConsentStatus(ZenApp.INSTANCE.getApplication(), 1);
        }
        if(consentType.equals("ccpa")){
            MBridgeSDK sdk = MBridgeSDKFactory.getMBridgeSDK();
            sdk.setDoNotTrackStatus(false);
        }
    }

    @Override
    public int getPriority() {
        return 3;
    }

    @Override
    public AdInstance createInterstitial(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup) {
        // adunit.partner must be non-null here. A unit belonging to any other partner gets null
        // instead of an instance.
        if(!adunit.partner.equals(getPartnerName())){
            return null;
        }

        return new MIntegralInterInstance(adunit, listener, adunitGroup);
    }

    @Override
    public AdInstance createRewardedVideo(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup) {
        // Uses the same partner check as createInterstitial, so a foreign unit yields null.
        if(!adunit.partner.equals(getPartnerName())){
            return null;
        }
        return new MIntegralRVInstance(adunit, listener, adunitGroup);
    }
}
