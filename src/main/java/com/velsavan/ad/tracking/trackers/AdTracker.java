/*
 * Builds a JSON property bag for one ad event through chainable setters, then sends it under its
 * event name to each tracking provider listed in the ad config. The setters copy fields from ad
 * instances, ad units, show info, mediation info and a daily revenue recorder. A later write to
 * the same key replaces the earlier one, so call order decides which value is kept.
 */
package com.velsavan.ad.tracking.trackers;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velsavan.ad.common.AdConstant;
import com.velsavan.ad.common.LogTool;
import com.velsavan.ad.manager.AdConfigManager;
import com.velsavan.ad.model.ZMediationInfo;
import com.velsavan.ad.model.bo.AdInstance;
import com.velsavan.ad.model.bo.AdShowInfo;
import com.velsavan.ad.model.po.Adunit;
import com.velsavan.ad.tracking.recorder.AdRevenueTimeRecorder;
import com.velsavan.tracking.manager.TKManager;
import com.velsavan.tracking.model.po.TKEvent;

public class AdTracker {
    public String eventName;
    /**
     * Written directly by subclasses as well as through the addProperty overloads.
     */
    public JsonObject properties;

    public AdTracker(String eventName) {
        this.eventName = eventName;
        properties = new JsonObject();
    }

    public AdTracker setAdInstance(AdInstance instance) {
        if (instance == null){
            return this;
        }

        // Mediation info is attached only for mediation instances.
        if (instance.isMediationInstance()) {
            setAdMediationInfo(instance.getMediationInfo());
        }
        setAdUnit(instance.adunit);
        addShowInfo(instance.adShowInfo);
        // A nonzero instance ecpm replaces the unit ecpm that setAdUnit has just written; a zero
        // leaves the unit's value in place.
        if (instance.getEcpm() != 0) {
            addProperty("ecpm", instance.getEcpm());
        }
        return this;
    }

    public AdTracker setAdRevenueDailyRecord(AdRevenueTimeRecorder recorder) {
        if (recorder == null) {
            LogTool.e("tortanix", "setAdRevenueDailyRecord failed, invalid parameter");
            return this;
        }

        // Only ad types with positive daily revenue are listed; if none has any, an empty object
        // is still added under "dailyRevenueMap".
        JsonObject jsonDailyRevenue = new JsonObject();
        for (String type : AdConstant.getAllAdTypes()) {
            double revenue = recorder.getDailyRevenueForType(type);
            if (revenue > 0) {
                jsonDailyRevenue.addProperty(type, revenue);
            }
        }
        properties.add("dailyRevenueMap", jsonDailyRevenue);
        return this;
    }

    public AdTracker setAdUnit(Adunit adunit) {
        if (adunit == null) {
            LogTool.e("tortanix", "setAdUnit failed, adunit is null");
            return this;
        }

        try {
            addProperty("partner", adunit.partner);
            addProperty("adunit", adunit.id);
            addProperty("isBidding", adunit.isBidding);
            addProperty("ecpm", adunit.ecpm);
            addProperty("isSmartSeg", adunit.isSmartSeg);
        } catch (Exception e) {
            LogTool.e("tortanix", e.getMessage());
        }

        return this;
    }

    public AdTracker setAdMediationInfo(ZMediationInfo mediationInfo) {
        if (mediationInfo == null) {
            return this;
        }

        // If toJson throws, the error is logged and no mediationInfo key is added.
        try {
            properties.add("mediationInfo", mediationInfo.toJson());
        } catch (Exception e) {
            LogTool.e("tortanix", e.getLocalizedMessage());
        }
        return this;
    }

    public AdTracker addShowInfo(AdShowInfo instShowInfo) {
        if (instShowInfo == null) {
            return this;
        }

        try {
            addProperty("slot", instShowInfo.slot);
            addProperty("customParams", instShowInfo.customParams);
            addProperty("showTime", instShowInfo.showTime);
        } catch (Exception e) {
            LogTool.e("tortanix", e.getLocalizedMessage());
        }

        return this;
    }

    public AdTracker addProperty(String key, boolean value) {
        properties.addProperty(key, value);
        return this;
    }

    public AdTracker addProperty(String key, int value) {
        properties.addProperty(key, value);
        return this;
    }

    public AdTracker addProperty(String key, long value) {
        properties.addProperty(key, value);
        return this;
    }

    public AdTracker addProperty(String key, float value) {
        properties.addProperty(key, value);
        return this;
    }

    public AdTracker addProperty(String key, double value) {
        properties.addProperty(key, value);
        return this;
    }

    /**
     * Null or empty strings are dropped, so the key is not written and any earlier value under it
     * stays.
     */
    public AdTracker addProperty(String key, String value) {
        try {
            if (value != null && value.length() > 0) {
                properties.addProperty(key, value);
            }
        } catch (Exception e) {
            LogTool.e("tortanix", e.getMessage());
        }
        return this;
    }

    public AdTracker addProperty(String key, String[] value) {
        // The array is serialized by Gson into a JSON array of its strings.
        properties.add(key, new Gson().toJsonTree(value));
        return this;
    }

    public AdTracker addProperty(String key, JsonArray value) {
        properties.add(key, value);
        return this;
    }

    public AdTracker addProperty(String key, JsonObject value) {
        properties.add(key, value);
        return this;
    }

    /**
     * Entries are keyed "index_0", "index_1" and so on in array order. A null array, element or
     * adunit throws inside the try, which logs it and adds nothing under the key, because the
     * object is attached only after the loop finishes.
     */
    public AdTracker addProperty(String key, AdInstance[] insts) {
        try {
            JsonObject jsonInsts = new JsonObject();
            for (int i = 0; i < insts.length; i++) {
                Adunit unit = insts[i].adunit;
                JsonObject jsonUnit = new JsonObject();
                jsonUnit.addProperty("partner", unit.partner);
                jsonUnit.addProperty("adunit", unit.id);
                jsonUnit.addProperty("isBidding", unit.isBidding);
                jsonUnit.addProperty("ecpm", unit.ecpm);
                jsonInsts.add("index_" + i, jsonUnit);
            }
            properties.add(key, jsonInsts);
        } catch (Exception e) {
            LogTool.e("tortanix", e.getMessage());
        }
        return this;
    }

    /**
     * Each provider gets its own TKEvent built from the same name and properties; with no
     * providers configured, nothing is sent.
     */
    public void send() {
        for(String trackingProvider : AdConfigManager.getInstance().getTrackingProviders()) {
            TKManager.getInstance().trackEventByProvider(trackingProvider, new TKEvent(eventName, properties));
            com.velsavan.core.LogTool.d("tortanix", "track event: %s by provider: %s", eventName, trackingProvider);
        }
    }
}
