/*
 * Exposes the tracking features as static methods that take plain strings and numbers, forwarding
 * user and device identifiers to ZenRuntimeProperties and everything else to the TKManager
 * singleton. Event parameters arrive as JSON text and are turned into a JsonObject by
 * getJsonObjectParam before forwarding, so a malformed parameter string still lets the event be
 * tracked.
 */
package com.velsavan.tracking.wrapper;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velsavan.core.ZenRuntimeProperties;
import com.velsavan.tracking.manager.TKManager;

import java.util.List;

public class TKWrapper {

    /**
     * Stores the id in the shared runtime properties, which getUserId reads back.
     */
    public static void setUserId(String userId) {
        ZenRuntimeProperties.setUserId(userId);
    }

    public static String getUserId() {
        return ZenRuntimeProperties.getUserId();
    }

    public static String getAdjustId() {
        return ZenRuntimeProperties.getAdjustId();
    }

    public static String getGpsAdid() {
        return ZenRuntimeProperties.getGpsAdid();
    }

    public static void showDebugView(Activity activity) {
        TKManager.getInstance().showDebugView(activity);
    }

    /**
     * Uses the id passed in and does not read the one stored by setUserId.
     */
    public static void sendUserActEventsByUserId(String userId) {
        TKManager.getInstance().sendUserActEventsByUserId(userId);
    }

    // Parses the given string as a JSON object; on failure wraps the raw string under "paramInvalidJson"
    private static JsonObject getJsonObjectParam(String jsonStr) {
        JsonObject param;
        try {
            // Valid JSON that is not an object, e.g. "[1,2]", also fails at getAsJsonObject and
            // lands in the catch, giving {"paramInvalidJson":"[1,2]"}.
            param = JsonParser.parseString(jsonStr).getAsJsonObject();
        } catch (Exception e) {
            // The exception is printed and not rethrown, so callers never see the parse failure.
            e.printStackTrace();
            param = new JsonObject();
            param.addProperty("paramInvalidJson", jsonStr);
        }
        return param;
    }

    /**
     * Like the other track methods below, it performs no checks of its own; price, currency and
     * the parsed parameters go straight to the manager.
     */
    public static void trackStandardPurchase(float price, String currency, String param) {
        TKManager.getInstance().trackStandardPurchase(price, currency, getJsonObjectParam(param));
    }

    public static void trackStandardLevelAchieved(int level, String param) {
        TKManager.getInstance().trackStandardLevelAchieved(level, getJsonObjectParam(param));
    }

    public static void trackStandardAdImpression(String adType, String param) {
        TKManager.getInstance().trackStandardAdImpression(adType, getJsonObjectParam(param));
    }

    public static void trackStandardAdClick(String adType, String param) {
        TKManager.getInstance().trackStandardAdClick(adType, getJsonObjectParam(param));
    }

    public static void trackStandardTutorialBegin(String tutorialId, String param) {
        TKManager.getInstance().trackStandardTutorialBegin(tutorialId, getJsonObjectParam(param));
    }

    public static void trackStandardTutorialComplete(String tutorialId, String param) {
        TKManager.getInstance().trackStandardTutorialComplete(tutorialId, getJsonObjectParam(param));
    }

    public static void trackStandardUnlockAchievement(String achievementId, String param) {
        TKManager.getInstance().trackStandardUnlockAchievement(achievementId, getJsonObjectParam(param));
    }

    public static void trackEvent(String eventName, String param) {
        TKManager.getInstance().trackEvent(eventName, getJsonObjectParam(param));
    }


    public static void trackOnlyOnceEvent(String eventName, String param) {
        TKManager.getInstance().trackOnlyOnceEvent(eventName, getJsonObjectParam(param));
    }

    public static List<String> getAllRegisteredEventNames() {
        return TKManager.getInstance().getAllRegisteredEventNames();
    }

    public static boolean hasRegisteredEventName(String eventName) {
        return TKManager.getInstance().hasRegisteredEventName(eventName);
    }
}
