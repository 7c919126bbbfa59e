/*
 * Declares the callbacks a tracking destination receives. These cover the activity lifecycle
 * (create, start, resume, pause, stop, destroy), whether the user is an existing one, and game
 * events such as login, purchase, level, ad impression and click, tutorial, rating, spending,
 * trials, subscriptions, achievements, contact, user properties and named custom events. Each
 * implementation decides which of them to act on.
 */
package com.brilano.tracking;

import android.os.Bundle;

import java.util.HashMap;

/**
 * A tracking destination of the game's calls; ZenTrackingManager forwards each call to all of them.
 */
public interface ITrackingProvider {
	void onCreate(Bundle savedInstanceState);

	void onDestroy();

	void onPause();

	void onResume();

	void onStart();

	void onStop();

	void setExistingUser(boolean isExistingUser);

	void onEventSocialLogin(String channelId, String status);

	void onEventPurchase(String productId, String transactionId, float priceOrigin, String currency, String channelId, String status);

	void logLevelAchieveEvent(String level, String method, String information);

	void logAdImpressionEvent(String network);

	void logAdClickEvent(String network);

	void logCompleteTutorialEvent(String activityName, String relatedInfo, boolean flag);

	void logRateEvent(String type, String displayName, String relatedInfo, int rateFrom, float value);

	void logSpendCreditsEvent(String itemId, String currency, String cost, float price);

	void logStartTrialEvent(String type, String itemId, float price);

	void logSubscribeEvent(String type, String itemId, float price);

	void logUnlockAchievementEvent(String achievement);

	void logContactEvent();

	void setUserProperty(String name, String value);

	/**
	 * The map carries the event's string params; TrackingWrapper treats a null map as an event
	 * with no params.
	 */
	void onEventCommon(String eventName, HashMap<String, String> map);
}
