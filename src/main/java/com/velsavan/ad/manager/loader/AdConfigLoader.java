/*
 * Hands the server URL to ZenConfigLoaderBase and adds a param builder whose overridden setters
 * return this subclass. That lets setAdjustId be chained after the inherited setters.
 */
package com.velsavan.ad.manager.loader;

import android.content.Context;

import com.velsavan.core.config.loader.SdkConfigLoader;
import com.velsavan.core.config.loader.ZenConfigLoaderBase;

/**
 * Fetches this device's ad config from the ad config server.
 */
public class AdConfigLoader extends ZenConfigLoaderBase {
    public AdConfigLoader(String url) {
        super(url);
    }

    /**
     * The SDK config request's params and the Adjust id.
     */
    public static class AdConfigParamBuilder extends SdkConfigLoader.ParamBuilder {
        public AdConfigParamBuilder(Context context) {
            super(context);
        }

        /**
         * The override only narrows the return type, as do the two below, so a chain can still
         * reach setAdjustId.
         */
        @Override
        public AdConfigParamBuilder setChannel(String channel) {
            super.setChannel(channel);
            return this;
        }

        @Override
        public AdConfigParamBuilder setAdvertisingId(String advertisingId) {
            super.setAdvertisingId(advertisingId);
            return this;
        }

        @Override
        public AdConfigParamBuilder setUserId(String userId) {
            super.setUserId(userId);
            return this;
        }

        public AdConfigParamBuilder setAdjustId(String adjustId) {
            // Writes into the params JSON inherited from SdkConfigLoader.ParamBuilder under the
            // key "adjustId".
            params.addProperty("adjustId", adjustId);
            return this;
        }
    }
}
