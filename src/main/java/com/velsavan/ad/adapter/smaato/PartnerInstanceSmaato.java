/*
 * Adapts the Smaato SDK to the common partner contract. It initializes the SDK under the partner's
 * app id with error-level logging and HTTPS-only traffic, then turns on GPS use. It also creates
 * banner, interstitial and rewarded-video instances for units whose partner is "smaato". No SDK
 * callback is awaited, so success is reported to the listener synchronously.
 */
package com.velsavan.ad.adapter.smaato;

import android.content.Context;

import com.smaato.sdk.core.Config;
import com.smaato.sdk.core.SmaatoSdk;
import com.smaato.sdk.core.log.LogLevel;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.po.AdPartner;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;
import com.velsavan.ad.partner.PartnerInstance;
import com.velsavan.core.ZenApp;

public class PartnerInstanceSmaato extends PartnerInstance {
    @Override
    public String getPartnerName() {
        return "smaato";
    }

    @Override
    public String getSDKVersion() {
        return SmaatoSdk.getVersion();
    }

    @Override
    public boolean getIsReadyToUse() {
        return super.getIsReadyToUse();
    }

    @Override
    public boolean initialize(final Context context, final AdPartner partner, final OnInitializeListener listener) {
        Config config = Config.builder()
                .setLogLevel(LogLevel.ERROR)
                .setHttpsOnly(true)
                .build();
        // partner is not null-checked, so a null partner throws a NullPointerException here before
        // anything is reported.
        SmaatoSdk.init(ZenApp.INSTANCE.getApplication(), config, partner.appId);
        LogTool.i("tortanix", "Smaato init with id: %s", partner.appId);
        SmaatoSdk.setGPSEnabled(true);

        // Success is reported as soon as SmaatoSdk.init returns, whatever the SDK does afterwards;
        // this method has no path that returns false.
        if(listener != null){
            listener.onInitialized(true);
        }
        return true;
    }

    @Override
    public AdInstance createBanner(Adunit adunit, AdInstanceListener listener) {
        // adunit.partner must be non-null; any value other than "smaato" returns null.
        if(adunit.partner.equals("smaato")){
            return new SmaatoBannerInstance(adunit, listener);
        }
        return null;
    }

    @Override
    public AdInstance createInterstitial(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup) {
        if(adunit.partner.equals("smaato")){
            return new SmaatoInterInstance(adunit, listener, adunitGroup);
        }
        return null;
    }

    @Override
    public AdInstance createRewardedVideo(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup) {
        if(adunit.partner.equals("smaato")){
            return new SmaatoRVInstance(adunit, listener, adunitGroup);
        }
        return null;
    }
}
