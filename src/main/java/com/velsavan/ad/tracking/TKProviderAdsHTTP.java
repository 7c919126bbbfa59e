/*
 * Tracking provider named "adsHTTP" built on TKProviderHTTP. It adds the ad config's adgroup id
 * and A/B test version to the superclass's common parameters, and it can build its own default
 * endpoint model.
 */
package com.velsavan.ad.tracking;

import android.content.Context;

import com.google.gson.JsonObject;
import com.velsavan.ad.manager.AdConfigManager;
import com.velsavan.core.ZenApp;
import com.velsavan.core.config.ServerInfo;
import com.velsavan.tracking.model.po.TKProviderModel;
import com.velsavan.tracking.provider.http.TKProviderHTTP;

public class TKProviderAdsHTTP extends TKProviderHTTP {
    public static final String ZENTRACKING_PROVIDER_ADSHTTP = "adsHTTP";

    @Override
    public JsonObject getCommonParams() {
        JsonObject params = super.getCommonParams();
        params.addProperty("adgroupId", AdConfigManager.getInstance().getAdgroupId());
        params.addProperty("abtestVersion", AdConfigManager.getInstance().getAbtestVersion());
        return params;
    }

    @Override
    public String getSDKVersion() {
        return ZenApp.getSdkVersion();
    }

    @Override
    public boolean initWithModel(Context context, TKProviderModel model) {
        // With no model supplied, a default is built. Its beta and production URLs are the ad BI
        // config server for each environment, picked by the CN flag, with "/ads" appended.
        if (model == null) {
            model = new TKProviderModel();
            model.provider = ZENTRACKING_PROVIDER_ADSHTTP;
            model.betaUrl = ServerInfo.Servers.getServerInfo(false, ZenApp.INSTANCE.isCN()).getAdBiConfigServerUrl() + "/ads";
            model.prodUrl = ServerInfo.Servers.getServerInfo(true, ZenApp.INSTANCE.isCN()).getAdBiConfigServerUrl() + "/ads";
        }
        super.initWithModel(context, model);
        // Returns true whatever the superclass init returns.
        return true;
    }

    @Override
    public String getProviderName() {
        return ZENTRACKING_PROVIDER_ADSHTTP;
    }
}
