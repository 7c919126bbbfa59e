/*
 * Abstract base for tracking providers that fills in part of ITrackingProvider with methods that
 * only log. Each one logs the concrete class name followed directly by the method name under the
 * tag "zentracking" through ZenLog and ignores its arguments. There is no separator, so a class
 * com.example.Foo logs "com.example.Foocreated" from onCreate. Subclasses override the events they
 * report and must implement the remaining interface methods, such as onDestroy and
 * onEventPurchase, themselves.
 */
package com.brilano.tracking;

import android.os.Bundle;

import com.brilano.tortanix.ZenLog;

public abstract class ZenTrackingProviderBase implements ITrackingProvider {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Logs "created" rather than the method name, unlike the other methods here.
		ZenLog.print("zentracking", getClass().getName() + "created");
	}

	@Override
	public void logAdImpressionEvent(String network) {
		// The network argument is not logged, so the output does not show which network fired.
		ZenLog.print("zentracking", getClass().getName() + "logAdImpressionEvent");
	}

	@Override
	public void logAdClickEvent(String network) {
		ZenLog.print("zentracking", getClass().getName() + "logAdClickEvent");
	}

	@Override
	public void logCompleteTutorialEvent(String activityName,
			String relatedInfo, boolean flag) {
		ZenLog.print("zentracking", getClass().getName() + "logCompleteTutorialEvent");
	}

	@Override
	public void logRateEvent(String type, String displayName,
			String relatedInfo, int rateFrom, float value) {
		ZenLog.print("zentracking", getClass().getName() + "logRateEvent");
	}

	@Override
	public void logSpendCreditsEvent(String itemId, String currency,
			String cost, float price) {
		ZenLog.print("zentracking", getClass().getName() + "logSpendCreditsEvent");
	}

	@Override
	public void logStartTrialEvent(String type, String itemId, float price) {
		ZenLog.print("zentracking", getClass().getName() + "logStartTrialEvent");
	}

	@Override
	public void logSubscribeEvent(String type, String itemId, float price) {
		ZenLog.print("zentracking", getClass().getName() + "logSubscribeEvent");
	}

	@Override
	public void logUnlockAchievementEvent(String achievement) {
		ZenLog.print("zentracking", getClass().getName() + "logUnlockAchievementEvent");
	}

	@Override
	public void logContactEvent() {
		ZenLog.print("zentracking", getClass().getName() + "logContactEvent");
	}
}
