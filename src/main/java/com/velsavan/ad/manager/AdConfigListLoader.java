/*
 * Fetches the ad config server's list of configs on the given executor. It posts the app's package
 * name and platform to the list endpoint, parses the reply with Gson as a JSON array of
 * ConfigInfo, and hands either the list or an error to the listener. The listener is called on the
 * executor's thread, not the caller's. A ConfigInfo picked from the list then builds the params to
 * request exactly that config.
 */
package com.velsavan.ad.manager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.velsavan.ad.common.Configs;
import com.velsavan.core.ZenApp;
import com.velsavan.core.network.ZenHTTP;

import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * The list of ad configs on the ad config server (its experiments and ad groups), for picking one
 * by hand in the debug view.
 */
public class AdConfigListLoader {
    public interface OnConfigListLoadedListener {
        void onConfigListLoaded(List<ConfigInfo> list);

        void onError(String message);
    }

    public static class ConfigInfo {
        /**
         * The field names match the JSON keys, because Gson maps fields by name.
         */
        public String experiment_name;
        public String adgroup_name;
        public int adgroup_id;
        public int version;

        /**
         * The params of an ad config request for this config (AdConfigLoaderByInfo).
         */
        public JsonObject buildParams() {
            JsonObject params = new JsonObject();
            params.addProperty("packageName", ZenApp.INSTANCE.getApplication().getPackageName());
            params.addProperty("platform", "android");
            // adgroup_id and version pick the exact config, while the package and platform match
            // those of the list request.
            params.addProperty("adgroup_id", adgroup_id);
            params.addProperty("version", version);
            return params;
        }
    }

    private final ExecutorService executorService;

    public AdConfigListLoader(ExecutorService executorService) {
        this.executorService = executorService;
    }

    public void loadAdminConfigList(OnConfigListLoadedListener listener) {
        executorService.submit(() -> {
            JsonObject params = new JsonObject();
            params.addProperty("packageName", ZenApp.INSTANCE.getApplication().getPackageName());
            params.addProperty("platform", "android");
            // This is a blocking request, so it runs inside the submitted task and not on the
            // caller's thread.
            String response = ZenHTTP.INSTANCE.postJsonToUrlWithResultSync(null, params.toString(), Configs.INSTANCE.getAdConfigListApiUrl());
            List<ConfigInfo> list = null;
            try {
                // A reply that is not a JSON list either throws or gives null (as an empty reply
                // does), and both cases end in onError with the raw response.
                list = new Gson().fromJson(response, new TypeToken<List<ConfigInfo>>() {}.getType());
            } catch (Exception e) {
                // reported below
            }
            if (list == null) {
                listener.onError("Failed to load the ad config list: " + response);
            } else {
                listener.onConfigListLoaded(list);
            }
        });
    }
}
