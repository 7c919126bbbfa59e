/*
 * Posts a request's JSON params to one config server on the SDK's executor and reports the outcome
 * once to a listener. loadConfig sends no extra headers and treats a missing result, a non-200
 * code or an empty decrypted config as an error. Otherwise it hands the body to
 * ZenConfigManager.decryptConfig.
 */
package com.velsavan.core.config.loader;

import com.google.gson.JsonObject;
import com.velsavan.core.LogTool;
import com.velsavan.core.ZenApp;
import com.velsavan.core.config.ZenConfigManager;
import com.velsavan.core.network.HTTPResult;
import com.velsavan.core.network.ZenHTTP;

/**
 * Fetches a config by posting the request's params as JSON to a config server. The reply is the
 * config, plain or as an encrypted envelope.
 */
public class ZenConfigLoaderBase {
    private static final String TAG = "tortanix";

    public interface OnConfigLoadedListener {
        void onConfigLoaded(boolean success, JsonObject config, String msg);
    }

    protected final String url;

    public ZenConfigLoaderBase(String url) {
        this.url = url;
    }

    /**
     * Runs on the SDK's executor; the listener is called there, once.
     */
    public void loadConfig(JsonObject params, OnConfigLoadedListener listener) {
        ZenApp.INSTANCE.getExecutorService().submit(() -> {
            JsonObject config = null;
            String error = null;
            try {
                HTTPResult result = ZenHTTP.INSTANCE.postJsonToUrlWithHTTPResultSync(null, params.toString(), url);
                // A null result means no reply came back; any code but 200, even another 2xx, is a
                // failure.
                if (result == null) {
                    error = "request to " + url + " failed";
                } else if (result.getRespCode() != 200) {
                    error = "request to " + url + " answered " + result.getRespCode();
                } else {
                    config = ZenConfigManager.decryptConfig(result.getBody());
                    // A reply that decrypts to {} is reported as an empty config, not as a
                    // success.
                    if (config == null || config.size() == 0) {
                        config = null;
                        error = "empty config from " + url;
                    }
                }
            } catch (Exception e) {
                // Any exception from the request or from decryption lands here with config still
                // null.
                error = "invalid config from " + url + ": " + e.getMessage();
            }
            LogTool.d(TAG, "config loader %s: %s", url, error == null ? "loaded" : error);
            // Success is exactly config != null, so the listener gets either a config with a null
            // msg, or a null config with the error.
            listener.onConfigLoaded(config != null, config, error);
        });
    }
}
