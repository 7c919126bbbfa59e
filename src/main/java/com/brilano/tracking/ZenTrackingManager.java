/*
 * Combines every registered tracking provider behind one ITrackingProvider. Each lifecycle call
 * and analytics event reaching the lazily created singleton is forwarded unchanged to each
 * provider in registration order. An indexed loop reads the list size on every pass, so a provider
 * registered during a forwarded call is also called in that same pass. An exception from a
 * provider stops the loop and skips the providers after it. onDestroy forwards first and then
 * drops the static instance, so the next getInstance starts with no providers, and they must be
 * registered again.
 */
package com.brilano.tracking;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ZenTrackingManager implements ITrackingProvider {
	private static ZenTrackingManager mInstance = null;
	/**
	 * Registration order is call order, and a duplicate registration gets each call twice.
	 */
	private List<ITrackingProvider> mTrackingInstances = new ArrayList<ITrackingProvider>();

	private ZenTrackingManager() {
		
	}
	
	public static ZenTrackingManager getInstance() {
		if (mInstance == null)
			mInstance = new ZenTrackingManager();

		return mInstance;
	}
	
	public void RegisterTrackingProvider(ITrackingProvider tracker) {
		mTrackingInstances.add(tracker);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Indexed rather than for-each, so adding a provider mid-loop does not throw.
		for (int i = 0; i < mTrackingInstances.size(); ++i) {
			mTrackingInstances.get(i).onCreate(savedInstanceState);
		}
	}

	@Override
	public void onDestroy() {
		for (int i = 0; i < mTrackingInstances.size(); ++i) {
			mTrackingInstances.get(i).onDestroy();
		}
		
		// The list goes with the dropped instance, so later registrations go to a new manager.
		mInstance = null;
	}

	@Override
	public void onPause() {
		for (int i = 0; i < mTrackingInstances.size(); ++i) {
			mTrackingInstances.get(i).onPause();
		}
	}

	@Override
	public void onResume() {
		for (int i = 0; i < mTrackingInstances.size(); ++i) {
			mTrackingInstances.get(i).onResume();
		}
	}

	@Override
	public void setExistingUser(boolean isExistingUser) {
		for (int i = 0; i < mTrackingInstances.size(); ++i) {
			mTrackingInstances.get(i).setExistingUser(isExistingUser);
		}
	}

	@Override
	public void onEventSocialLogin(String channelId, String status) {
		for (int i = 0; i < mTrackingInstances.size(); ++i) {
			mTrackingInstances.get(i).onEventSocialLogin(channelId, status);
		}
	}

	@Override
	public void onEventPurchase(String productId, String transactionId,
			float priceOrigin, String currency, String channelId, String status) {
		// Price, currency and status reach every provider unchanged; no conversion happens here.
		for (int i = 0; i < mTrackingInstances.size(); ++i) {
			mTrackingInstances.get(i).onEventPurchase(productId, transactionId, priceOrigin, currency, channelId, status);
		}
	}

	@Override
	public void logLevelAchieveEvent(String level, String method,
			String information) {
		for (int i = 0; i < mTrackingInstances.size(); ++i) {
			mTrackingInstances.get(i).logLevelAchieveEvent(level, method, information);
		}
	}

	@Override
	public void logAdImpressionEvent(String network) {
		for (int i = 0; i < mTrackingInstances.size(); ++i) {
			mTrackingInstances.get(i).logAdImpressionEvent(network);
		}
	}

	@Override
	public void logAdClickEvent(String network) {
		for (int i = 0; i < mTrackingInstances.size(); ++i) {
			mTrackingInstances.get(i).logAdClickEvent(network);
		}
	}

	@Override
	public void logCompleteTutorialEvent(String activityName, String relatedInfo, boolean flag) {
		for (int i = 0; i < mTrackingInstances.size(); ++i) {
			mTrackingInstances.get(i).logCompleteTutorialEvent(activityName, relatedInfo, flag);
		}
	}

	@Override
	public void logRateEvent(String type, String displayName, String relatedInfo, int rateFrom, float value) {
		for (int i = 0; i < mTrackingInstances.size(); ++i) {
			mTrackingInstances.get(i).logRateEvent(type, displayName, relatedInfo, rateFrom, value);
		}
	}

	@Override
	public void logSpendCreditsEvent(String itemId, String currency, String cost, float price) {
		for (int i = 0; i < mTrackingInstances.size(); ++i) {
			mTrackingInstances.get(i).logSpendCreditsEvent(itemId, currency, cost, price);
		}
	}

	@Override
	public void logStartTrialEvent(String type, String itemId, float price) {
		for (int i = 0; i < mTrackingInstances.size(); ++i) {
			mTrackingInstances.get(i).logStartTrialEvent(type, itemId, price);
		}
	}

	@Override
	public void logSubscribeEvent(String type, String itemId, float price) {
		for (int i = 0; i < mTrackingInstances.size(); ++i) {
			mTrackingInstances.get(i).logSubscribeEvent(type, itemId, price);
		}
	}

	@Override
	public void logUnlockAchievementEvent(String achievement) {
		for (int i = 0; i < mTrackingInstances.size(); ++i) {
			mTrackingInstances.get(i).logUnlockAchievementEvent(achievement);
		}
	}

	@Override
	public void logContactEvent() {
		for (int i = 0; i < mTrackingInstances.size(); ++i) {
			mTrackingInstances.get(i).logContactEvent();
		}
	}
	
	@Override
	public void setUserProperty(String name, String value){
		for (int i = 0; i < mTrackingInstances.size(); ++i) {
			mTrackingInstances.get(i).setUserProperty(name, value);
		}
	}
	
	@Override
	public void onEventCommon(String eventName, HashMap<String, String> map){
		// Every provider gets the same map object, so a provider that changes it alters what later
		// providers see.
		for (int i = 0; i < mTrackingInstances.size(); ++i) {
			mTrackingInstances.get(i).onEventCommon(eventName, map);
		}
	}

	@Override
	public void onStart() {
		// Forwarded like the other lifecycle calls, so providers expect onStart and onStop as the
		// activity receives them.
		for (int i = 0; i < mTrackingInstances.size(); ++i) {
			mTrackingInstances.get(i).onStart();
		}
	}

	@Override
	public void onStop() {
		for (int i = 0; i < mTrackingInstances.size(); ++i) {
			mTrackingInstances.get(i).onStop();
		}
	}
}
