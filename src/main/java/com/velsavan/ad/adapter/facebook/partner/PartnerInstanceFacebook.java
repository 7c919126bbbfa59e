/*
 * Sets up the Audience Network SDK for the partner key "facebook" and creates interstitial and
 * rewarded-video instances for matching ad units. initialize sets test mode and data-processing
 * options from AdManager and ZenApp state before it initializes the SDK. It then reports success
 * at once instead of waiting on the SDK. When consent is granted later, setUserConsentAccepted
 * clears the data-processing options that were set at start-up.
 */
package com.velsavan.ad.adapter.facebook.partner;

import android.content.Context;

import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.TestDeviceManager;
import com.velsavan.ad.adapter.facebook.interstitial.FBInterInstance;
import com.velsavan.ad.adapter.facebook.rewardedvideo.FacebookRVInstance;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.po.AdPartner;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;
import com.velsavan.ad.partner.PartnerInstance;
import com.velsavan.core.ZenApp;

public class PartnerInstanceFacebook extends PartnerInstance {
    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public String getSDKVersion() {
        // A fixed literal, not read from the SDK at runtime.
        return "6.16.0";
    }

    @Override
    public String getPartnerName() {
        return "facebook";
    }

    @Override
    public boolean initialize(Context context, AdPartner partner, OnInitializeListener listener) {

        // Test mode is on whenever AdManager reports a non-production build.
        AdSettings.setTestMode(!AdManager.isProduction());

        // Without recorded user consent, the "LDU" option is applied with both extra arguments set
        // to 0; with consent, an empty option list is set instead.
        if (ZenApp.INSTANCE.getUserConsent().getHasGotUserConsent()) {
            AdSettings.setDataProcessingOptions(new String[]{});
        } else {
            AdSettings.setDataProcessingOptions(new String[]{"LDU"}, 0, 0);
        }
        // Mixed audience is set to false only outside production, and that check uses ZenApp's
        // flag rather than AdManager's.
        if (!ZenApp.INSTANCE.isProduction()) {
            AdSettings.setMixedAudience(false);
        }

        AudienceNetworkAds.initialize(context.getApplicationContext());

        AdSettings.addTestDevices(TestDeviceManager.getInstance().getTestDeviceList());

        // Success is reported synchronously and in every case, without waiting for any SDK
        // callback; a null listener is allowed.
        if (listener != null) {
            listener.onInitialized(true);
        }
        return true;
    }

    @Override
    public void setUserConsentAccepted(String type) {
        // The base behavior runs first, and then the options are reset to an empty list whatever
        // the consent type is, including null.
        super.setUserConsentAccepted(type);
        AdSettings.setDataProcessingOptions(new String[]{});
    }

    @Override
    public AdInstance createInterstitial(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup) {
        // A null adunit or listener, or a partner other than "facebook", yields null.
        if (adunit == null
                || listener == null
                || !"facebook".equals(adunit.partner)) {
            return null;
        }
        return new FBInterInstance(adunit, listener, adunitGroup);

    }

    @Override
    public AdInstance createRewardedVideo(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup) {
        // Same guard as createInterstitial, building a rewarded-video instance.
        if (adunit == null
                || listener == null
                || !"facebook".equals(adunit.partner)) {
            return null;
        }
        return new FacebookRVInstance(adunit, listener, adunitGroup);

    }

}
