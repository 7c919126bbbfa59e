/*
 * Turns the game's tracking calls into events of the TKManager tracking module. The lifecycle
 * callbacks and setExistingUser only write a line to the zentracking log. Each event builds a Gson
 * JsonObject of params and hands it to the TKManager singleton, either as a standard event
 * (purchase, level, ad impression, ad click, tutorial, achievement) or as a named event (login,
 * user_property, or any common event name). Calls this class does not override fall to
 * ZenTrackingProviderBase.
 */
package com.tortanix.connect;

import com.brilano.tortanix.ZenLog;
import com.brilano.tracking.ZenTrackingProviderBase;
import com.google.gson.JsonObject;
import com.velsavan.tracking.manager.TKManager;
import com.velsavan.tracking.wrapper.TKWrapper;

import java.util.HashMap;
import java.util.Map;

/**
 * The game's tracking calls (through ZenTrackingManager), handed to the tracking module.
 */
public class TrackingWrapper extends ZenTrackingProviderBase {
	private static final String TAG = "zentracking";

	@Override
	public void onDestroy() {
		ZenLog.print(TAG, "TrackingWrapper onDestroy");
	}

	@Override
	public void onPause() {
		ZenLog.print(TAG, "TrackingWrapper onPause");
	}

	@Override
	public void onResume() {
		ZenLog.print(TAG, "TrackingWrapper onResume");
	}

	@Override
	public void onStart() {
		ZenLog.print(TAG, "TrackingWrapper onStart");
	}

	@Override
	public void onStop() {
		ZenLog.print(TAG, "TrackingWrapper onStop");
	}

	@Override
	public void setExistingUser(boolean isExistingUser) {
		ZenLog.print(TAG, "TrackingWrapper setExistingUser " + isExistingUser);
	}

	/**
	 * The game's user id becomes the SDK's user id.
	 */
	@Override
	public void onEventSocialLogin(String userId, String androidId) {
		// The user id is handed to TKWrapper before the login event is tracked; the Android id
		// goes only into the event's params.
		TKWrapper.setUserId(userId);
		JsonObject params = new JsonObject();
		params.addProperty("userId", userId);
		params.addProperty("androidId", androidId);
		TKManager.getInstance().trackEvent("login", params);
	}

	@Override
	public void onEventPurchase(String productId, String transactionId, float priceOrigin, String currency, String userId, String androidId) {
		JsonObject params = new JsonObject();
		params.addProperty("productId", productId);
		params.addProperty("orderId", transactionId);
		params.addProperty("userId", userId);
		// Price and currency are the standard purchase's own arguments, while the product id, the
		// order id (the transaction id) and the user id travel as extra params.
		TKManager.getInstance().trackStandardPurchase(priceOrigin, currency, params);
	}

	@Override
	public void logLevelAchieveEvent(String level, String userId, String androidId) {
		try {
			// The level must parse as an integer once trimmed, e.g. " 12 " gives 12. Text such as
			// "12a" is only logged and no event is sent.
			TKManager.getInstance().trackStandardLevelAchieved(Integer.parseInt(level.trim()), new JsonObject());
		} catch (NumberFormatException e) {
			ZenLog.print(TAG, "TrackingWrapper level is not a number: " + level);
		}
	}

	@Override
	public void logAdImpressionEvent(String network) {
		TKManager.getInstance().trackStandardAdImpression(network, new JsonObject());
	}

	@Override
	public void logAdClickEvent(String network) {
		TKManager.getInstance().trackStandardAdClick(network, new JsonObject());
	}

	@Override
	public void logCompleteTutorialEvent(String activityName, String relatedInfo, boolean flag) {
		TKManager.getInstance().trackStandardTutorialComplete(activityName, new JsonObject());
	}

	@Override
	public void logUnlockAchievementEvent(String achievement) {
		TKManager.getInstance().trackStandardUnlockAchievement(achievement, new JsonObject());
	}

	@Override
	public void setUserProperty(String name, String value) {
		JsonObject params = new JsonObject();
		// Each property becomes its own user_property event, whose one param is keyed by the
		// property name.
		params.addProperty(name, value);
		TKManager.getInstance().trackEvent("user_property", params);
	}

	@Override
	public void onEventCommon(String eventName, HashMap<String, String> map) {
		JsonObject params = new JsonObject();
		// A null map still sends the event, with empty params; otherwise each entry becomes one
		// string property.
		if (map != null) {
			for (Map.Entry<String, String> entry : map.entrySet()) {
				params.addProperty(entry.getKey(), entry.getValue());
			}
		}
		TKManager.getInstance().trackEvent(eventName, params);
	}
}
