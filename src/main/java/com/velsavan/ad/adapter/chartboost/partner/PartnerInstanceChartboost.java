/*
 * Connects the Chartboost SDK to the PartnerInstance contract under the partner key "chartboost".
 * It starts the SDK with an app id and signature and creates interstitial and rewarded-video
 * instances for matching ad units. Startup is asynchronous: initialize returns true once the start
 * is requested, and StartCallback later passes the result to the listener.
 */
package com.velsavan.ad.adapter.chartboost.partner;

import android.app.Application;
import android.content.Context;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.LoggingLevel;
import com.chartboost.sdk.callbacks.StartCallback;
import com.chartboost.sdk.events.StartError;
import com.velsavan.ad.adapter.chartboost.interstitial.ChartboostInterInstance;
import com.velsavan.ad.adapter.chartboost.rewardedvideo.ChartboostRVInstance;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.po.AdPartner;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;
import com.velsavan.ad.partner.PartnerInstance;
import com.velsavan.core.ZenApp;

public class PartnerInstanceChartboost extends PartnerInstance {
    @Override
    public int getPriority() {
        return 9;
    }

    @Override
    public String getSDKVersion() {
        return Chartboost.getSDKVersion();
    }

    @Override
    public String getPartnerName() {
        return "chartboost";
    }

    @Override
    public boolean initialize(Context context, AdPartner partner, OnInitializeListener listener) {
        // startWithAppId needs both appId and appSignature; if either of them or the partner
        // itself is null, initialize returns false without touching the listener.
        if (partner == null
                || partner.appId == null
                || partner.appSignature == null) {
            LogTool.e("tortanix", "ChartboostPartner invalid partner config.");
            return false;
        }
        Chartboost.startWithAppId(context, partner.appId, partner.appSignature, new StartCallback() {
            @Override
            public void onStartCompleted(StartError startError) {
                // Any non-null StartError counts as failure, and only a null error reports
                // success.
                if (startError != null) {
                    listener.onInitialized(false);
                    return;
                }
                listener.onInitialized(true);
            }
        });
        // Full logging is set after the start call, and only when ZenApp reports a non-production
        // build; in production the level is left unchanged here.
        if (!ZenApp.INSTANCE.isProduction()) {
            Chartboost.setLoggingLevel(LoggingLevel.ALL);
        }
        return true;
    }

    @Override
    public Application.ActivityLifecycleCallbacks getActivityLifecycleCallback() {
        return null;
    }

    @Override
    public AdInstance createInterstitial(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup) {
        // Ad units whose partner is not exactly "chartboost" yield null; matching units get an
        // instance bound to the given listener and group.
        if (!"chartboost".equals(adunit.partner)) {
            return null;
        }
        return new ChartboostInterInstance(adunit, listener, adunitGroup);
    }

    @Override
    public AdInstance createRewardedVideo(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup) {
        // Same partner check as createInterstitial, creating a rewarded-video instance.
        if (!"chartboost".equals(adunit.partner)) {
            return null;
        }
        return new ChartboostRVInstance(adunit, listener, adunitGroup);
    }
}
