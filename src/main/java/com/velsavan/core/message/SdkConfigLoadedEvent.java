package com.velsavan.core.message;

import com.google.gson.JsonObject;

/**
 * Posted sticky after each SDK config request; the config is null when the request failed.
 */
public class SdkConfigLoadedEvent {
    private final JsonObject sdkConfig;

    public SdkConfigLoadedEvent(JsonObject sdkConfig) {
        this.sdkConfig = sdkConfig;
    }

    public JsonObject getSdkConfig() {
        return sdkConfig;
    }
}
