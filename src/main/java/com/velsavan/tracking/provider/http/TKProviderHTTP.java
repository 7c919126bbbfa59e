/*
 * Each standard call copies its parameters, adds its key value under a standard parameter name and
 * funnels into trackEvent with a standard event name. trackEvent builds one JSON pack per event
 * from a copy of the common params plus log id, name, params and time, and hands it to the
 * TKHTTPQueue made in initWithModel. Until initWithModel succeeds, queue is null and the track
 * calls here return false.
 */
package com.velsavan.tracking.provider.http;

import android.content.Context;

import com.google.gson.JsonObject;
import com.velsavan.core.LogTool;
import com.velsavan.core.ZenApp;
import com.velsavan.tracking.TKConstants;
import com.velsavan.tracking.model.bo.TKProvider;
import com.velsavan.tracking.model.po.TKEventRecorderModel;
import com.velsavan.tracking.model.po.TKProviderModel;
import com.velsavan.tracking.serializable.TKPackage;

/**
 * Posts each event, with the common params and a log id, to the model's tracking URL (prodUrl in
 * production, else betaUrl) through a batching HTTP queue.
 */
public class TKProviderHTTP extends TKProvider {
    private static final String TAG = "tortanix";

    private String url;
    private TKHTTPQueue queue;

    @Override
    public boolean initWithModel(Context context, TKProviderModel model) {
        // A null model leaves url and queue unset, so every later trackEvent returns false.
        if (model == null) {
            LogTool.e(TAG, "%s initWithModel failed, no model.", getProviderName());
            return false;
        }
        super.initWithModel(context, model);
        // The URL is picked once here, so every package of this instance goes to the same URL
        // until initWithModel runs again.
        url = isProduction() ? model.prodUrl : model.betaUrl;
        queue = new TKHTTPQueue();
        queue.initWithQueue(getProviderName());
        return true;
    }

    /**
     * Synchronized: the game's thread and the SDK's threads track at once, while getCommonParams
     * fills its cached object in place and the log id counts up, neither of them safe to share
     * between threads.
     */
    @Override
    public synchronized boolean trackEvent(TKEventRecorderModel model, String name, JsonObject parameters) {
        // The event is dropped, and false tells the caller it was not sent.
        if (queue == null) {
            return false;
        }
        // deepCopy is needed because getCommonParams hands back its cached object; adding logId
        // and the rest to it would carry them into every later event.
        JsonObject pack = getCommonParams().deepCopy();
        pack.addProperty("logId", generateNewLogId());
        pack.addProperty("eventName", name);
        // The caller's parameters are added as they are, not copied. The standard calls below pass
        // their own copies, so only direct callers share their object with the queued pack.
        pack.add("eventParams", parameters == null ? new JsonObject() : parameters);
        // Time is taken in epoch milliseconds when the event is tracked, so batching and retry
        // delays do not shift it.
        pack.addProperty("eventTime", System.currentTimeMillis());
        queue.addPackage(new TKPackage(url, pack));
        return true;
    }

    /**
     * Gives each standard call its own parameters object, so adding the standard keys never
     * changes the caller's JsonObject.
     */
    private static JsonObject copy(JsonObject parameters) {
        return parameters == null ? new JsonObject() : parameters.deepCopy();
    }

    @Override
    public boolean trackStandardPurchase(TKEventRecorderModel model, float price, String currency, JsonObject parameters) {
        JsonObject params = copy(parameters);
        // Standard keys go in after the caller's keys and overwrite any of the same name: a caller
        // revenue of 5 with price 9.99 sends 9.99.
        params.addProperty(TKConstants.ZENTRACKING_EVENT_STANDARD_PARAM_REVENUE, price);
        params.addProperty(TKConstants.ZENTRACKING_EVENT_STANDARD_PARAM_CURRENCY, currency);
        return trackEvent(model, TKConstants.ZENTRACKING_EVENT_STANDARD_PURCHASE, params);
    }

    @Override
    public boolean trackStandardAdImpression(TKEventRecorderModel model, String adSource, JsonObject parameters) {
        JsonObject params = copy(parameters);
        params.addProperty(TKConstants.ZENTRACKING_EVENT_STANDARD_PARAM_ADTYPE, adSource);
        return trackEvent(model, TKConstants.ZENTRACKING_EVENT_STANDARD_AD_IMPRESSION, params);
    }

    @Override
    public boolean trackStandardAdClick(TKEventRecorderModel model, String adSource, JsonObject parameters) {
        JsonObject params = copy(parameters);
        params.addProperty(TKConstants.ZENTRACKING_EVENT_STANDARD_PARAM_ADTYPE, adSource);
        return trackEvent(model, TKConstants.ZENTRACKING_EVENT_STANDARD_AD_CLICK, params);
    }

    @Override
    public boolean trackStandardLevelAchieved(TKEventRecorderModel model, int level, JsonObject parameters) {
        JsonObject params = copy(parameters);
        params.addProperty(TKConstants.ZENTRACKING_EVENT_STANDARD_PARAM_LEVEL, level);
        return trackEvent(model, TKConstants.ZENTRACKING_EVENT_STANDARD_LEVEL_ACHIEVED, params);
    }

    @Override
    public boolean trackStandardTutorialBegin(TKEventRecorderModel model, String tutorialName, JsonObject parameters) {
        JsonObject params = copy(parameters);
        params.addProperty(TKConstants.ZENTRACKING_EVENT_STANDARD_PARAM_CONTENTID, tutorialName);
        return trackEvent(model, TKConstants.ZENTRACKING_EVENT_STANDARD_TUTORIAL_BEGIN, params);
    }

    @Override
    public boolean trackStandardTutorialComplete(TKEventRecorderModel model, String tutorialName, JsonObject parameters) {
        JsonObject params = copy(parameters);
        params.addProperty(TKConstants.ZENTRACKING_EVENT_STANDARD_PARAM_CONTENTID, tutorialName);
        return trackEvent(model, TKConstants.ZENTRACKING_EVENT_STANDARD_TUTORIAL_COMPLETE, params);
    }

    @Override
    public boolean trackStandardUnlockAchievement(TKEventRecorderModel model, String achievement, JsonObject parameters) {
        JsonObject params = copy(parameters);
        params.addProperty(TKConstants.ZENTRACKING_EVENT_STANDARD_PARAM_ACHIEVEMENTID, achievement);
        return trackEvent(model, TKConstants.ZENTRACKING_EVENT_STANDARD_UNLOCK_ACHIEVEMENT, params);
    }

    @Override
    public boolean trackStandardCompleteRegistration(TKEventRecorderModel model, String provider, JsonObject parameters) {
        JsonObject params = copy(parameters);
        params.addProperty(TKConstants.ZENTRACKING_EVENT_STANDARD_PARAM_REGISTRATION_METHOD, provider);
        return trackEvent(model, TKConstants.ZENTRACKING_EVENT_STANDARD_COMPLETE_REGISTRATION, params);
    }

    @Override
    public String getProviderName() {
        // This name is also handed to the queue in initWithModel and used in the failure log.
        return TKConstants.ZENTRACKING_PROVIDER_SDK_HTTP;
    }

    @Override
    public String getSDKVersion() {
        return ZenApp.getSdkVersion();
    }
}
