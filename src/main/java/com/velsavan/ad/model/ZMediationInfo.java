package com.velsavan.ad.model;

import com.google.gson.JsonObject;

/**
 * What a mediation SDK tells about the ad it served.
 */
public interface ZMediationInfo {
    String getNetworkName();

    String getNetworkPlacementId();

    String getCreativeId();

    String getAdReviewCreativeId();

    String getAdFormat();

    String getWaterfallName();

    String getProvider();

    double getRevenue();

    /**
     * The platform that served the ad, as ad revenue reports name it: the mediation provider.
     */
    default String getAdPlatform() {
        return getProvider();
    }

    default JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("provider", getProvider());
        json.addProperty("adPlatform", getAdPlatform());
        json.addProperty("networkName", getNetworkName());
        json.addProperty("networkPlacementId", getNetworkPlacementId());
        json.addProperty("creativeId", getCreativeId());
        json.addProperty("adReviewCreativeId", getAdReviewCreativeId());
        json.addProperty("adFormat", getAdFormat());
        json.addProperty("waterfallName", getWaterfallName());
        json.addProperty("revenue", getRevenue());
        return json;
    }
}
