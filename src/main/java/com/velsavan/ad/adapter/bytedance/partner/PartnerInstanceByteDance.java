/*
 * Adapts the PAG SDK to the PartnerInstance contract under the partner key "bytedance". It reports
 * a fixed priority and the SDK's own version string, starts the SDK from the partner's appId, and
 * builds interstitial and rewarded-video ad instances. The same "bytedance" key that
 * getPartnerName returns is the one the create methods compare against Adunit.partner. Banners are
 * not offered, and createBanner returns null.
 */
package com.velsavan.ad.adapter.bytedance.partner;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.bytedance.sdk.openadsdk.api.init.PAGConfig;
import com.bytedance.sdk.openadsdk.api.init.PAGSdk;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.adapter.bytedance.interstitial.BDGlobalInterInstance;
import com.velsavan.ad.adapter.bytedance.rewardedvideo.BDGlobalRVInstance;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.po.AdPartner;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;
import com.velsavan.ad.partner.PartnerInstance;

public class PartnerInstanceByteDance extends PartnerInstance {
    @Override
    public int getPriority() {
        return 3;
    }

    @Override
    public String getSDKVersion() {
        return PAGSdk.getSDKVersion();
    }

    @Override
    public String getPartnerName() {
        return "bytedance";
    }

    /**
     * Uses the label string resource when labelRes is non-zero, otherwise the plain
     * nonLocalizedLabel text of the application.
     */
    private static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId != 0 ? context.getString(stringId) : applicationInfo.nonLocalizedLabel.toString();
    }

    @Override
    public boolean initialize(Context context, AdPartner partner, OnInitializeListener listener) {
        // A null partner or missing appId fails fast with false and never calls the listener, so
        // callers must treat the return value itself as the failed start.
        if (partner == null || partner.appId == null) {
            LogTool.e("tortanix", "ByteDancePartner initialize failed, invalid param.");
            return false;
        }

        // Debug logging is on only when AdManager reports a non-production build, and the package
        // name comes from the context passed in.
        PAGSdk.init(context, new PAGConfig
                        .Builder()
                        .appId(partner.appId)
                        .useTextureView(false)
                        .setPackageName(context.getPackageName())
                        .titleBarTheme(1)
                        .debugLog(!AdManager.isProduction())
                        .supportMultiProcess(false)
                        .setChildDirected(0)
                        .setGDPRConsent(0)
                        .build()
                ,
                new PAGSdk.PAGInitCallback() {
                    @Override
                    public void success() {
                        // The listener is optional; success and fail each report through it once,
                        // with a boolean for the result.
                        if (listener != null) {
                            listener.onInitialized(true);
                        }
                    }

                    @Override
                    public void fail(int code, String msg) {
                        LogTool.e("tortanix", "Failed to init TTAdSdk for %d %s", code, msg);
                        if (listener != null) {
                            listener.onInitialized(false);
                        }
                    }
                }
                );

        // True here means only that the init was requested; the real outcome reaches the listener
        // later through PAGInitCallback.
        return true;
    }

    @Override
    public AdInstance createBanner(Adunit adunit, AdInstanceListener listener) {
        return null;
    }

    @Override
    public AdInstance createInterstitial(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup) {
        // A null adunit or listener, or a unit whose partner is not exactly "bytedance", yields
        // null instead of an instance; for example, partner "ByteDance" is rejected because equals
        // is case-sensitive.
        if (adunit == null
                || listener == null
                || !"bytedance".equals(adunit.partner)) {
            return null;
        }
        return new BDGlobalInterInstance(adunit, listener, adunitGroup);
    }

    @Override
    public AdInstance createRewardedVideo(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup) {
        // Same guard as createInterstitial, but it builds a rewarded-video instance.
        if (adunit == null
                || listener == null
                || !"bytedance".equals(adunit.partner)) {
            return null;
        }
        return new BDGlobalRVInstance(adunit, listener, adunitGroup);
    }
}
