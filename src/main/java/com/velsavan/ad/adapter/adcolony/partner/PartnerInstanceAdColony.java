/*
 * Registers AdColony as an ad partner: it configures the SDK from the partner's app id and zone
 * list, installs the shared reward listener, and builds interstitial or rewarded-video instances
 * for adunits whose partner is adcolony. Initialization completes synchronously, so the listener
 * is told of success right after configure. Both factory methods return null for adunits of other
 * partners or for null arguments.
 */
package com.velsavan.ad.adapter.adcolony.partner;

import android.content.Context;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;
import com.velsavan.ad.adapter.adcolony.interstitial.AdColonyInterInstance;
import com.velsavan.ad.adapter.adcolony.rewardedvideo.AdColonyRVInstance;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.po.AdPartner;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;
import com.velsavan.ad.partner.PartnerInstance;
import com.velsavan.core.ZenApp;

public class PartnerInstanceAdColony extends PartnerInstance {

    @Override
    public String getSDKVersion() {
        return AdColony.getSDKVersion();
    }


    @Override
    public boolean initialize(Context context, AdPartner partner, OnInitializeListener listener) {
        // All three are needed by configure; on failure the listener is not called and false is
        // returned.
        if(partner == null || partner.appId == null || partner.zones == null) {
            LogTool.e("tortanix", "AdColonyPartner initialize failed, invalid params.");
            return false;
        }
        // Sized to the list so toArray fills this array, e.g. two zones give a two-element array
        // passed straight to configure.
        String[] zones = new String[partner.zones.size()];
        AdColony.configure(ZenApp.INSTANCE.getApplication(), partner.appId, partner.zones.toArray(zones));
        // AdColony delivers rewards through one global listener, which AdColonyRVInstance routes
        // to the right instance by zone id.
        AdColony.setRewardListener(AdColonyRVInstance.getRewardListener());
        if(listener != null) {
            listener.onInitialized(true);
        }
        return true;
    }

    @Override
    public void setUserConsentAccepted(String consentType) {
        // Only the gdpr consent type changes app options; any other type is ignored.
        if("gdpr".equals(consentType)) {
            AdColony.setAppOptions(new AdColonyAppOptions().setGDPRConsentString("1").setGDPRRequired(true));
        }
    }

    @Override
    public AdInstance createInterstitial(Adunit adunit, AdInstanceListener adInstanceListener, AdunitGroup adunitGroup) {
        if(adunit == null || adInstanceListener == null) {
            return null;
        }
        if("adcolony".equals(adunit.partner)) {
            return new AdColonyInterInstance(adunit, adInstanceListener, adunitGroup);
        }
        return null;
    }

    @Override
    public AdInstance createRewardedVideo(Adunit adunit, AdInstanceListener adInstanceListener, AdunitGroup adunitGroup) {
        if(adunit == null || adInstanceListener == null) {
            return null;
        }
        if("adcolony".equals(adunit.partner)) {
            return new AdColonyRVInstance(adunit, adInstanceListener, adunitGroup);
        }
        return null;
    }

    @Override
    public String getPartnerName() {
        return "adcolony";
    }

    @Override
    public int getPriority() {
        return 3;
    }
}
