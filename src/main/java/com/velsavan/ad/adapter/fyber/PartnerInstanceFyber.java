/*
 * Bridges the Fyber Marketplace SDK through InneractiveAdManager to PartnerInstance under the
 * partner key "fyber". initialize starts the SDK with the partner's appId, forwards the
 * asynchronous init status to the listener, and sets log verbosity from AdManager's production
 * flag. Consent calls map the "gdpr" and "ccpa" types to the SDK's own consent setters. The create
 * methods build interstitial and rewarded-video instances for "fyber" ad units.
 */
package com.velsavan.ad.adapter.fyber;

import android.content.Context;
import android.util.Log;

import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.fyber.inneractive.sdk.external.OnFyberMarketplaceInitializedListener;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.po.AdPartner;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;
import com.velsavan.ad.partner.PartnerInstance;

public class PartnerInstanceFyber extends PartnerInstance {
    @Override
    public String getSDKVersion() {
        return InneractiveAdManager.getVersion();
    }

    @Override
    public String getPartnerName() {
        return "fyber";
    }

    @Override
    public boolean initialize(Context context, AdPartner partner, OnInitializeListener listener) {
        // Only SUCCESSFULLY counts as success; every other status reports false to the listener,
        // which may be null.
        InneractiveAdManager.initialize(context, partner.appId, new OnFyberMarketplaceInitializedListener() {
            @Override
            public void onFyberMarketplaceInitialized(FyberInitStatus status) {
                if (listener != null) {
                    listener.onInitialized(status == FyberInitStatus.SUCCESSFULLY);
                }
            }
        });
        // Runs right after the init request returns, without waiting for the callback: outside
        // production this selects VERBOSE, in production ERROR.
        setVerboseLoggingEnabled(!AdManager.isProduction());
        return true;
    }

    @Override
    public void setVerboseLoggingEnabled(boolean isEnable) {
        if (isEnable) {
            InneractiveAdManager.setLogLevel(Log.VERBOSE);
        } else {
            InneractiveAdManager.setLogLevel(Log.ERROR);
        }
    }

    @Override
    public void setUserConsentAccepted(String type) {
        // A null type is ignored; matching is exact and case-sensitive, and any type other than
        // "gdpr" or "ccpa" changes nothing.
        if (type == null) return;
        if (type.equals("gdpr")) {
            InneractiveAdManager.setGdprConsent(true);
        }
        if (type.equals("ccpa")) {
            // This fixed string is passed as the US privacy string only for the "ccpa" type.
            InneractiveAdManager.setUSPrivacyString("1YNN");
        }
    }

    @Override
    public AdInstance createInterstitial(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup) {
        // Calls equals on adunit.partner itself, so that field must be non-null; a partner other
        // than "fyber" yields null.
        if (adunit.partner.equals("fyber")) {
            return new FyberInterInstance(adunit, listener, adunitGroup);
        }
        return null;
    }

    @Override
    public AdInstance createRewardedVideo(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup) {
        // Same check as createInterstitial, building a rewarded-video instance.
        if (adunit.partner.equals("fyber")) {
            return new FyberRVInstance(adunit, listener, adunitGroup);
        }
        return null;
    }
}
