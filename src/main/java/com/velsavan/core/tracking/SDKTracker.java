package com.velsavan.core.tracking;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velsavan.core.LogTool;

import org.greenrobot.eventbus.EventBus;

/**
 * An event of the SDK itself. send() posts it on the EventBus, where the tracking module, when it
 * is in the build, picks it up and sends it through its SDK HTTP provider.
 */
public class SDKTracker {
    private final String name;
    private final JsonObject properties = new JsonObject();

    public SDKTracker(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public JsonObject getProperties() {
        return properties;
    }

    public SDKTracker addProperty(String key, String value) {
        properties.addProperty(key, value);
        return this;
    }

    public SDKTracker addProperty(String key, Boolean value) {
        properties.addProperty(key, value);
        return this;
    }

    public SDKTracker addProperty(String key, Number value) {
        properties.addProperty(key, value);
        return this;
    }

    public SDKTracker addProperty(String key, JsonElement value) {
        properties.add(key, value);
        return this;
    }

    public void send() {
        LogTool.d("tortanix", "SDKTracker send %s: %s", name, properties);
        EventBus.getDefault().post(this);
    }
}
