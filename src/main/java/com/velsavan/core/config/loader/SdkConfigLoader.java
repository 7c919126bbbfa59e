/*
 * Builds the SDK agent's config request and fetches it through the inherited loadConfig, which
 * posts the params as JSON to the URL given at construction. ParamBuilder fills the device and app
 * fields when it is created, and its chained setters add the channel, advertising id and user id.
 */
package com.velsavan.core.config.loader;

import android.content.Context;
import android.os.Build;

import com.google.gson.JsonObject;
import com.velsavan.core.ZenApp;
import com.velsavan.core.util.DeviceTool;

import java.util.Locale;

/**
 * Fetches the SDK config from the SDK agent server.
 */
public class SdkConfigLoader extends ZenConfigLoaderBase {
    public SdkConfigLoader(String url) {
        super(url);
    }

    /**
     * The request's params: the given ids and what the device and the app tell.
     */
    public static class ParamBuilder {
        /**
         * Gson's addProperty replaces an earlier value under the same key, so calling a setter
         * twice keeps only the last value.
         */
        protected final JsonObject params = new JsonObject();

        public ParamBuilder(Context context) {
            params.addProperty("packageName", context.getPackageName());
            params.addProperty("platform", "android");
            params.addProperty("osVersion", Build.VERSION.RELEASE);
            params.addProperty("appVersion", ZenApp.INSTANCE.getAppVersion());
            params.addProperty("sdkVersion", ZenApp.getSdkVersion());
            params.addProperty("country", DeviceTool.getCountryCode(context));
            // The default locale's language code, such as "en", without the region.
            params.addProperty("language", Locale.getDefault().getLanguage());
        }

        public ParamBuilder setChannel(String channel) {
            params.addProperty("channel", channel);
            return this;
        }

        public ParamBuilder setAdvertisingId(String advertisingId) {
            params.addProperty("advertisingId", advertisingId);
            return this;
        }

        public ParamBuilder setUserId(String userId) {
            params.addProperty("userId", userId);
            return this;
        }

        /**
         * Answers the builder's own object, not a copy, so a setter called after build() changes
         * the built params too.
         */
        public JsonObject build() {
            return params;
        }
    }
}
