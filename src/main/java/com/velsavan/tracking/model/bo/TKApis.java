/*
 * Every call takes the TKEventRecorderModel that says how this provider records the event. A
 * generic event comes either as a TKEvent or as a name plus parameters. The standard events are
 * purchase, ad impression and click, level, tutorial begin and end, achievement and registration,
 * and each takes its key value (price and currency, ad source, level, tutorial name, achievement,
 * registration provider) as its own argument beside the optional JsonObject parameters.
 */
package com.velsavan.tracking.model.bo;

import com.google.gson.JsonObject;
import com.velsavan.tracking.model.po.TKEvent;
import com.velsavan.tracking.model.po.TKEventRecorderModel;

/**
 * What a tracking provider records. Each answers whether it sent the event.
 */
public interface TKApis {
    boolean trackEvent(TKEventRecorderModel model, TKEvent event);

    boolean trackEvent(TKEventRecorderModel model, String name, JsonObject parameters);

    boolean trackStandardPurchase(TKEventRecorderModel model, float price, String currency, JsonObject parameters);

    boolean trackStandardAdImpression(TKEventRecorderModel model, String adSource, JsonObject parameters);

    boolean trackStandardAdClick(TKEventRecorderModel model, String adSource, JsonObject parameters);

    boolean trackStandardLevelAchieved(TKEventRecorderModel model, int level, JsonObject parameters);

    boolean trackStandardTutorialBegin(TKEventRecorderModel model, String tutorialName, JsonObject parameters);

    boolean trackStandardTutorialComplete(TKEventRecorderModel model, String tutorialName, JsonObject parameters);

    boolean trackStandardUnlockAchievement(TKEventRecorderModel model, String achievement, JsonObject parameters);

    boolean trackStandardCompleteRegistration(TKEventRecorderModel model, String provider, JsonObject parameters);
}
