/*
 * Pairs a Gson JsonObject tracking record with the URL it is posted to; isUrlValid checks the
 * URL's scheme, and getJson serializes the record anew on each call.
 */
package com.velsavan.tracking.serializable;

import com.google.gson.JsonObject;

/**
 * One tracking record and the URL it is posted to.
 */
public class TKPackage {
    private final String url;
    private final JsonObject jsonObject;

    public TKPackage(String url, JsonObject jsonObject) {
        this.url = url;
        this.jsonObject = jsonObject;
    }

    public boolean isUrlValid() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public String getUrl() {
        return url;
    }

    public JsonObject getJsonObject() {
        return jsonObject;
    }

    public String getJson() {
        return jsonObject.toString();
    }
}
