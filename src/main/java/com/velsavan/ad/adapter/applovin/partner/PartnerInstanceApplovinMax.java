/*
 * Acts as the AppLovin MAX mediation partner: it builds app-open, interstitial, rewarded-video and
 * banner ad instances for adunits whose partner is "applovinMax", and reports the SDK version, the
 * adaptive banner height and the mediated networks. It holds no SDK object of its own. SDK access
 * goes through PartnerInstanceApplovin.getALSdk(), and debug-view calls go to the "applovin"
 * partner runtime. Per-format new-user protection flags are kept in userProtectStatusMap and
 * rebuilt into targeting keywords, which are pushed to the SDK on every flag change. The class
 * also serves as its own MediationProvider.
 */
package com.velsavan.ad.adapter.applovin.partner;

import android.content.Context;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxMediatedNetworkInfo;
import com.applovin.sdk.AppLovinSdk;
import com.google.gson.JsonObject;
import com.velsavan.ad.AdManager;
import com.velsavan.ad.adapter.applovin.max.ApplovinMaxAppOpenInstance;
import com.velsavan.ad.adapter.applovin.max.ApplovinMaxBannerInstance;
import com.velsavan.ad.adapter.applovin.max.ApplovinMaxInterInstance;
import com.velsavan.ad.adapter.applovin.max.ApplovinMaxRVInstance;
import com.velsavan.ad.model.AdInstanceListener;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.bo.MediationProvider;
import com.velsavan.ad.model.po.AdPartner;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.model.po.AdunitGroup;
import com.velsavan.ad.partner.PartnerInstance;
import com.velsavan.core.LogTool;
import com.velsavan.core.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PartnerInstanceApplovinMax extends PartnerInstance implements MediationProvider {

    private static final String TAG = "tortanix";

    /**
     * Links each format-type string to its new-user keyword; types missing from this map still get
     * stored as flags but never produce a keyword.
     */
    private final Map<String, TargetingKeyword> typeToKeyWordMap = new HashMap<String, TargetingKeyword>() {
        {
            put("interstitial",  TargetingKeyword.InterstitialNewUser);
            put("rewardedVideo", TargetingKeyword.RewardedVideoNewUser);
            put("appOpen", TargetingKeyword.AppOpenNewUser);
        }
    };

    /**
     * Latest enabled flag per format type, keyed by whatever string callers pass; a repeated call
     * for the same type overwrites the earlier value.
     */
    private final HashMap<String, Boolean> userProtectStatusMap = new HashMap<>();

    /**
     * Targeting keywords sent to the SDK; toString() returns the raw keyword text, which is what
     * ends up in the keyword list.
     */
    public enum TargetingKeyword {
        InterstitialNewUser("phase:iv_newuser"),
        RewardedVideoNewUser("phase:rv_newuser"),
        AppOpenNewUser("phase:ao_newuser");

        private final String keyword;

        TargetingKeyword(String keyword){
            this.keyword = keyword;
        }

        @Override
        public String toString() {
            return keyword;
        }
    }


    @Override
    public String getSDKVersion() {
        return AppLovinSdk.VERSION;
    }

    @Override
    public float getAdaptiveBannerHeight() {
        try {
            // Height comes from the SDK for the current activity; any exception during the lookup,
            // such as one from the activity lookup or the size call, makes the method return 0.
            return  MaxAdFormat.BANNER.getAdaptiveSize(AdManager.getInstance().getActivity()).getHeight();
        }catch (Exception e){
            return  0;
        }
    }

    @Override
    public void setNewUserProtectEnabled(String formatType, boolean enabled) {
        LogTool.i(TAG, "setNewUserProtectEnabled: " + formatType + " " + enabled);
        // The full keyword list is rebuilt from the whole map on each call. For example, enabling
        // "interstitial" and then "rewardedVideo" sends both phase keywords, while disabling both
        // afterwards sends null.
        userProtectStatusMap.put(formatType, enabled);
        List<String> keywords = generateKeywordsByProtectStatus();
        PartnerInstanceApplovin.getALSdk().getTargetingData().setKeywords(keywords);
        LogTool.i(TAG, "setNewUserProtectEnabled with keywords: " + StringUtil.join(", ", keywords));
    }

    // Keywords of all format types with new-user protection on; null when there are none.
    List<String> generateKeywordsByProtectStatus() {
        List<String> result = new ArrayList<>();
        // HashMap iteration order decides keyword order, so it need not match the order in which
        // flags were set.
        for (Map.Entry<String, Boolean> entry : userProtectStatusMap.entrySet()) {
            if (entry.getValue()) {
                TargetingKeyword keyword = typeToKeyWordMap.get(entry.getKey());
                if (keyword != null) {
                    result.add(keyword.toString());
                }
            }
        }
        return result.isEmpty() ? null : result;
    }


    @Override
    public String getPartnerName() {
        return "applovinMax";
    }

    @Override
    public boolean hasDebugView() {
        // Debug view is provided by the plain "applovin" partner runtime, so both partners share
        // one debug view.
        return AdManager.getInstance().getPartnerManager().getPartnerRuntime("applovin").hasDebugView();
    }

    @Override
    public void showDebugView() {
        AdManager.getInstance().getPartnerManager().getPartnerRuntime("applovin").showDebugView();
    }

    @Override
    public boolean initialize(Context context, AdPartner adPartner, OnInitializeListener onInitializeListener) {
        // No SDK setup happens here; the listener is told success at once, on the calling thread.
        if (onInitializeListener != null) {
            onInitializeListener.onInitialized(true);
        }
        return true;
    }

    @Override
    public AdInstance createAppOpen(Adunit adunit, AdInstanceListener listener, AdunitGroup adunitGroup) {
        // All four creators use the same guard: a null adunit, a null listener or a partner other
        // than "applovinMax" yields null.
        if (adunit != null
                && listener != null
                && "applovinMax".equals(adunit.partner)) {

            return new ApplovinMaxAppOpenInstance(adunit, listener, adunitGroup);
        }
        return null;
    }

    @Override
    public AdInstance createInterstitial(Adunit adunit,
                                         AdInstanceListener listener,
                                         AdunitGroup adunitGroup) {
        if (adunit != null
                && listener != null
                && "applovinMax".equals(adunit.partner)) {

            return new ApplovinMaxInterInstance(adunit, listener, adunitGroup);
        }
        return null;
    }

    @Override
    public AdInstance createRewardedVideo(Adunit adunit,
                                          AdInstanceListener listener,
                                          AdunitGroup adunitGroup) {
        if (adunit != null
                && listener != null
                && "applovinMax".equals(adunit.partner)) {

            return new ApplovinMaxRVInstance(adunit, listener, adunitGroup);
        }
        return null;
    }

    @Override
    public AdInstance createBanner(Adunit adunit,
                                   AdInstanceListener listener) {
        if (adunit != null
                && listener != null
                && "applovinMax".equals(adunit.partner)) {

            // Banner instances take no adunit group, unlike the other formats.
            return new ApplovinMaxBannerInstance(adunit, listener);
        }

        return null;
    }

    @Override
    public boolean isSupportAdaptiveBanner() {
        return true;
    }

    @Override
    public List<JsonObject> getMediatedNetworksInfo() {
        // The list is built up as it goes, so an exception logs the error and returns the entries
        // added so far, possibly none, never null.
        List<JsonObject> jAdapterList = new ArrayList<>();
        try {
            AppLovinSdk sdk = PartnerInstanceApplovin.getALSdk();
            List<MaxMediatedNetworkInfo> adapterList = sdk.getAvailableMediatedNetworks();

            for (MaxMediatedNetworkInfo info : adapterList) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("name", info.getName());
                jsonObject.addProperty("sdkVersion", info.getSdkVersion());
                jsonObject.addProperty("adapterVersion", info.getAdapterVersion());
                jAdapterList.add(jsonObject);
            }
        } catch (Exception e) {
            LogTool.e(TAG, e.getLocalizedMessage());
        }
        return jAdapterList;
    }

    @Override
    public String getMediationName() {
        return "max";
    }

    @Override
    public MediationProvider getMediationProvider() {
        // Returning itself makes getMediationName() report "max" for this partner.
        return this;
    }
}
